/*
 * Unchecked exception for an unsupported consumer choice, with optional message and cause; being a
 * RuntimeException it needs no declaration.
 */
package io.milerix.platform.common.event.exception;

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
