/*
 * Unchecked platform base exception whose constructors pass message and cause straight to
 * RuntimeException.
 */
package io.milerix.platform.common.exception;

public class IWException extends RuntimeException {

  public IWException() {
  }

  public IWException(String message) {
    super(message);
  }

  public IWException(String message, Throwable cause) {
    super(message, cause);
  }
}
