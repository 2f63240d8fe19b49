/*
 * Unchecked exception for failures while processing broker work, carrying an optional message and
 * cause.
 */
package io.milerix.platform.notification.core.exception;

public class BrokerProcessingException extends RuntimeException {

    public BrokerProcessingException() {
    }

    public BrokerProcessingException(String message) {
        super(message);
    }

    public BrokerProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
