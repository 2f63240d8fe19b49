/*
 * IWException subtype built from a message alone, for authorization failures.
 */
package io.milerix.platform.common.exception;

public class AuthorizationException extends IWException {

  public AuthorizationException(String message) {
    super(message);
  }
}
