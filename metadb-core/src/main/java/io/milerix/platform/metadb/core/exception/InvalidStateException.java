package io.milerix.platform.metadb.core.exception;

import io.milerix.platform.common.exception.IWException;

/**
 * A transaction is not in a state that allows the operation. Unchecked.
 */
public class InvalidStateException extends IWException {
    public InvalidStateException(String message) {
        super(message);
    }
}
