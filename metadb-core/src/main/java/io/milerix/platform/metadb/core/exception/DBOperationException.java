package io.milerix.platform.metadb.core.exception;

import io.milerix.platform.common.exception.IWException;

/**
 * A MetaDB store operation failed. Unchecked: it is thrown from constructors and methods that declare nothing.
 */
public class DBOperationException extends IWException {
    public DBOperationException(String message) {
        super(message);
    }

    public DBOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
