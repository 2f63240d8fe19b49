package io.milerix.platform.job.dispatcher.client.api;

/**
 * Told of a job's status changes and of its failure.
 */
public interface JobProgressListener<T> {

    void onStatusChange(T status);

    void onError(Throwable throwable);
}
