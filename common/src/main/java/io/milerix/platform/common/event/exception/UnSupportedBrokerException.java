/*
 * Unchecked exception for an unsupported broker choice, with optional message and cause; being a
 * RuntimeException it needs no declaration.
 */
package io.milerix.platform.common.event.exception;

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
