/*
 * IWException subtype built from a message; thrown for unknown accounts.
 */
package io.milerix.platform.common.exception;

public class UnknownAccountException extends IWException {

  public UnknownAccountException(String message) {
    super(message);
  }
}
