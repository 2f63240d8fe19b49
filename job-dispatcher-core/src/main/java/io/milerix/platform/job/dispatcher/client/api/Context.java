package io.milerix.platform.job.dispatcher.client.api;

/**
 * What a job's execute(Context, IWConfiguration) gets on the cluster: the runtime context (cluster file system,
 * engine, data lake, metastore).
 */
public interface Context {
}
