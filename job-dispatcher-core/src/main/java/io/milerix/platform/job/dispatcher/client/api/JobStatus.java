package io.milerix.platform.job.dispatcher.client.api;

/**
 * A status reported to a JobProgressListener.
 */
public interface JobStatus {
}
