/*
 * Mutable holder for a ConnectionProperties, which stays null until setConnectionProperties is
 * called.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api;

public class Connection {
    private ConnectionProperties connectionProperties;
    public void setConnectionProperties(ConnectionProperties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }
    public ConnectionProperties getConnectionProperties() {
        return this.connectionProperties;
    }
}
