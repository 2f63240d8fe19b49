/*
 * Adds the Databricks configuration to the shared ComputeEngineModel base for the job-cluster
 * kind, under the JSON name configuration_model. This class's Jackson settings drop that field
 * from output while it is null. Incoming JSON with unknown keys still deserializes instead of
 * failing.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.databricks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

/**
 * A Databricks job-cluster compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksComputeEngineModel extends ComputeEngineModel {
    private DatabricksComputeConfigurationModel configurationModel;

    public DatabricksComputeConfigurationModel getConfigurationModel() {
        return configurationModel;
    }

    public void setConfigurationModel(DatabricksComputeConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }
}
