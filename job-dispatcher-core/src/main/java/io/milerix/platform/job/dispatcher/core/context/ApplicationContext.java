package io.milerix.platform.job.dispatcher.core.context;

/**
 * Base of the batch and interactive application contexts.
 */
public abstract class ApplicationContext {
}
