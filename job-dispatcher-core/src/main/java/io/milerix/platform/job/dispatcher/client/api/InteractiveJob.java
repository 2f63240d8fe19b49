package io.milerix.platform.job.dispatcher.client.api;

/**
 * A job run on an interactive (long-running) cluster.
 */
public interface InteractiveJob extends Job {
}
