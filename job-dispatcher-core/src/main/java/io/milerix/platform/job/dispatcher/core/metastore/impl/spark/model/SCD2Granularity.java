package io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model;

/**
 * Granularity of a table's SCD type 2 history.
 */
public enum SCD2Granularity {
}
