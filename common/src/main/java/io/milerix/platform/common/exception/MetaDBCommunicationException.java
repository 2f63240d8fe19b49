package io.milerix.platform.common.exception;

/**
 * This exception is thrown in cases when there is any problem in communicating with MetaDB.
 */
public class MetaDBCommunicationException extends IWException {

  /**
   * Unchecked like IWException. This form leaves the message null.
   */
  public MetaDBCommunicationException() {
  }

  public MetaDBCommunicationException(String message) {
    super(message);
  }

  public MetaDBCommunicationException(String message, Throwable cause) {
    super(message, cause);
  }
}
