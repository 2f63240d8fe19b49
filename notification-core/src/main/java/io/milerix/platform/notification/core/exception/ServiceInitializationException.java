package io.milerix.platform.notification.core.exception;

/**
 * A service part (event producer or consumer) that could not be set up; unchecked, as it is thrown from handlers.
 */
public class ServiceInitializationException extends RuntimeException {

    public ServiceInitializationException(String message) {
        super(message);
    }
}
