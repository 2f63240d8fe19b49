/*
 * Data holder that wraps a single ConnectionProperties value.
 */
package io.milerix.platform.job.dispatcher.core.datalake.api;

public class Connection {
    private ConnectionProperties connectionProperties;
}
