package io.milerix.platform.common.clients;

/**
 * One attempt of a task that a retry loop repeats.
 */
@FunctionalInterface
public interface Retryable<I, O> {

    O runWithRetries(I args) throws Exception;
}
