/*
 * Unchecked exception for subscription processing failures, built with no details, a message, or a
 * message and its cause.
 */
package io.milerix.platform.notification.core.exception;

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
