/*
 * Unchecked exception offering three constructors: no detail, a message only, or a message plus
 * the underlying cause.
 */
package io.milerix.platform.engagementmetrics.exception;

public class EMValidationException extends RuntimeException {

  public EMValidationException() {
    super();
  }

  public EMValidationException(String message) {
    super(message);
  }

  public EMValidationException(String message, Throwable cause) {
    super(message, cause);
  }

}
