/*
 * IWException subtype that keeps both a message and its underlying cause.
 */
package io.milerix.platform.common.exception;

public class MessagingServiceException extends IWException {

  public MessagingServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
