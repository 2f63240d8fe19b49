/*
 * Unchecked exception that passes an optional message and cause straight to RuntimeException, so
 * throwers need no throws clause.
 */
package io.milerix.platform.metadb.core.exception;

public class UnsupportedDBException extends RuntimeException {
    public UnsupportedDBException() {
    }

    public UnsupportedDBException(String message) {
        super(message);
    }

    public UnsupportedDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
