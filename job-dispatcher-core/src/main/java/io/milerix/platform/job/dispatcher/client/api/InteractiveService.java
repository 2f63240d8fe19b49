package io.milerix.platform.job.dispatcher.client.api;

/**
 * An interactive job that keeps running as a service until it is terminated.
 */
public interface InteractiveService extends InteractiveJob {
}
