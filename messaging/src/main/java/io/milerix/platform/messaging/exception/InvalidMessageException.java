package io.milerix.platform.messaging.exception;

/**
 * A message that failed validation; the message text is the JSON array of the validation errors.
 */
public class InvalidMessageException extends RuntimeException {

    public InvalidMessageException(String message) {
        super(message);
    }
}
