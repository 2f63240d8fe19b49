/*
 * Immutable pairing of a severity level with a message; toString prints the level, then a colon
 * and a space, then the message.
 */
package io.milerix.platform.common.validation;

public class ValidationError {

  private final ValidationErrorLevel level;
  private final String message;

  public ValidationError(ValidationErrorLevel level, String message) {
    this.level = level;
    this.message = message;
  }

  public ValidationErrorLevel getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return level + ": " + message;
  }
}
