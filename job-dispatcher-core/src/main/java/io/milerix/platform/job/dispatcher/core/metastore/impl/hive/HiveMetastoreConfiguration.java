/*
 * Marks a metastore configuration as the Hive type, and it is the type that HiveMetastore casts
 * its configuration to. The connection and connection-properties getters both return null, so
 * callers must not dereference their results.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.hive;

import io.milerix.platform.job.dispatcher.core.metastore.api.Connection;
import io.milerix.platform.job.dispatcher.core.metastore.api.ConnectionProperties;
import io.milerix.platform.job.dispatcher.core.metastore.api.MetastoreConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreType;

public class HiveMetastoreConfiguration extends MetastoreConfiguration {

    private Connection connection;
    private ConnectionProperties connectionProperties;

    public HiveMetastoreConfiguration(MetastoreModel metastoreModel) {
        // TODO get configuration from metastoreModel
        super(MetastoreType.hive);
    }

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public ConnectionProperties getConnectionProperties() {
        return null;
    }
}
