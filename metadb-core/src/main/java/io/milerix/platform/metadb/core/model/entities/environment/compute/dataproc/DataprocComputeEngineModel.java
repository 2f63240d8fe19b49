/*
 * Attaches a Dataproc configuration to the shared ComputeEngineModel base for the job-cluster
 * kind, under the JSON name configuration_model. The field is omitted while null. Unknown keys in
 * incoming JSON are skipped rather than failing the read.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

/**
 * A Dataproc job-cluster compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataprocComputeEngineModel extends ComputeEngineModel {
    private DataprocComputeConfigurationModel configurationModel;

    public DataprocComputeConfigurationModel getConfigurationModel() {
        return configurationModel;
    }

    public void setConfigurationModel(DataprocComputeConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }
}
