/*
 * IWException subtype built from a message alone, for credential failures.
 */
package io.milerix.platform.common.exception;

public class InvalidCredentialException extends IWException {

  public InvalidCredentialException(String message) {
    super(message);
  }
}
