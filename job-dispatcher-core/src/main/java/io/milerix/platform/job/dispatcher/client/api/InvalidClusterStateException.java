package io.milerix.platform.job.dispatcher.client.api;

/**
 * The cluster a job needs is not in a state to run it (e.g. not created).
 */
public class InvalidClusterStateException extends RuntimeException {

    public InvalidClusterStateException(String message) {
        super(message);
    }

    public InvalidClusterStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
