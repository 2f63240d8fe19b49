package io.milerix.platform.job.dispatcher.core.datalake.api;

/**
 * Class representing the available access
 * points for underlying file system.
 */
public enum FSAccessPoint {
    CLUSTER,
    /**
     * For dbfs, DataLakeFactory picks the REST-based lake only for LOCAL.
     */
    LOCAL
}
