/*
 * IWException subtype carrying just a message, signalling an application timeout.
 */
package io.milerix.platform.job.dispatcher.core.exception;

import io.milerix.platform.common.exception.IWException;

public class ApplicationTimedOutException extends IWException {
    public ApplicationTimedOutException(String message) {
        super(message);
    }
}
