package io.milerix.platform.metadb.core.exception;

import io.milerix.platform.common.exception.IWException;

/**
 * A query failed validation; the message is the JSON array text of the validation errors. Unchecked.
 */
public class InvalidQueryException extends IWException {
    public InvalidQueryException(String message) {
        super(message);
    }
}
