/*
 * Unchecked exception signalling an unsupported broker, built with no details, a message, or a
 * message and cause.
 */
package io.milerix.platform.notification.core.exception;

public class UnSupportedBrokerException extends RuntimeException {

    public UnSupportedBrokerException() {
    }

    public UnSupportedBrokerException(String message) {
        super(message);
    }

    public UnSupportedBrokerException(String message, Throwable cause) {
        super(message, cause);
    }
}
