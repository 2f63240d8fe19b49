package io.milerix.platform.metadb.core.model.entities.environment.compute.databricks;

/**
 * Databricks cluster mode; the defaults file has one block per mode.
 */
public enum ClusterMode {
    standard, high_concurrency
}
