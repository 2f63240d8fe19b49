/*
 * The subclass Jackson builds when metastore_type is "hive". It adds only a nested settings object
 * to the inherited type field.
 */
package io.milerix.platform.metadb.core.model.entities.environment.metastore.hive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreModel;

/**
 * A Hive metastore.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HiveMetastoreModel extends MetastoreModel {
    /**
     * Serialized under configuration_model. When it is null it is omitted, and the model then
     * carries only its metastore_type.
     */
    private HiveMetastoreConfigurationModel configurationModel;

    public HiveMetastoreConfigurationModel getConfigurationModel() {
        return configurationModel;
    }

    public void setConfigurationModel(HiveMetastoreConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }
}
