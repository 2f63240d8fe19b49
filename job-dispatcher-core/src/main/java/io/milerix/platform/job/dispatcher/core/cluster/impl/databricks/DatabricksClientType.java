package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

/**
 * Enum that tells which databricks client is to be used
 */
public enum DatabricksClientType {
    /**
     * Selects which client DatabricksClientFactory builds; each constant needs a branch there.
     */
    dbfs,
    job,
    cluster;
}
