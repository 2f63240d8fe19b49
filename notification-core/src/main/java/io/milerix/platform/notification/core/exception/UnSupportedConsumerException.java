/*
 * Unchecked exception signalling an unsupported consumer, built with no details, a message, or a
 * message and cause.
 */
package io.milerix.platform.notification.core.exception;

public class UnSupportedConsumerException extends RuntimeException {

    public UnSupportedConsumerException() {
    }

    public UnSupportedConsumerException(String message) {
        super(message);
    }

    public UnSupportedConsumerException(String message, Throwable cause) {
        super(message, cause);
    }
}
