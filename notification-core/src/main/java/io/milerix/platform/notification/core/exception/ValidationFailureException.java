package io.milerix.platform.notification.core.exception;

/**
 * A request or event that fails validation; unchecked, as it is thrown from handlers.
 */
public class ValidationFailureException extends RuntimeException {

    public ValidationFailureException(String message) {
        super(message);
    }
}
