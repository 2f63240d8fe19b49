/*
 * Unchecked exception for subscription processing failures, carrying an optional message and
 * cause; callers need no throws clause.
 */
package io.milerix.platform.common.event.exception;

public class SubscriptionProcessingException extends RuntimeException {

    public SubscriptionProcessingException() {
    }

    public SubscriptionProcessingException(String message) {
        super(message);
    }

    public SubscriptionProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
