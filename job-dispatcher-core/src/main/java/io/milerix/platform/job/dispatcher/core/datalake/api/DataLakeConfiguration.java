/*
 * Base for storage-specific data lake settings; it stores the data lake type, and subclasses must
 * supply their own connection and connection properties.
 */
package io.milerix.platform.job.dispatcher.core.datalake.api;

import io.milerix.platform.metadb.core.model.entities.environment.datalake.DataLakeConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.datalake.DataLakeType;

public abstract class DataLakeConfiguration {
    private DataLakeType dataLakeType;

    /**
     * Copies the type from the model once, so later changes to the model are not seen here; only
     * setDataLakeType can change it.
     */
    protected DataLakeConfiguration(DataLakeConfigurationModel dataLakeConfigurationModel) {
        this.dataLakeType = dataLakeConfigurationModel.getDataLakeType();
    }

    protected abstract Connection getConnection();
    protected abstract ConnectionProperties getConnectionProperties();

    public DataLakeType getDataLakeType() {
        return dataLakeType;
    }

    public void setDataLakeType(DataLakeType dataLakeType) {
        this.dataLakeType = dataLakeType;
    }
}
