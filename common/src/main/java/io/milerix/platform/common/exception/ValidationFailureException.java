/*
 * IWException subtype built from a message alone, for failed validations.
 */
package io.milerix.platform.common.exception;

public class ValidationFailureException extends IWException {

  public ValidationFailureException(String message) {
    super(message);
  }
}
