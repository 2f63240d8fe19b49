package io.milerix.platform.job.dispatcher.client.api;

/**
 * A job that runs to its end. The dispatcher keys its running jobs by BatchJob, so implementations define equals and
 * hashCode.
 */
public interface BatchJob extends Job {

    /**
     * The job document of the metadata store.
     */
    io.milerix.platform.metadb.core.model.entities.Job getIWJob();

    /**
     * Whether a cancel is asked for by writing a cancel file (under getCancelFileBasePath) rather than through the
     * cluster's cancel call.
     */
    boolean isCancelJobUsingFileEnabled();

    String getCancelFileBasePath();
}
