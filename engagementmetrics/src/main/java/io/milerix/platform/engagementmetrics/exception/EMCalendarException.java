/*
 * Unchecked exception carrying no detail, a message, or a message with its cause, so callers need
 * not declare it.
 */
package io.milerix.platform.engagementmetrics.exception;

public class EMCalendarException extends RuntimeException {

  public EMCalendarException() {
    super();
  }

  public EMCalendarException(String message) {
    super(message);
  }

  public EMCalendarException(String message, Throwable cause) {
    super(message, cause);
  }

}
