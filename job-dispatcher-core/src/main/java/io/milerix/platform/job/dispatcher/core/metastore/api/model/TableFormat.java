/*
 * Storage formats a table reports through TableProperties.getTableFormat.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

public enum TableFormat {
    JSON,
    DELTA,
    ORC,
    PARQUET
}
