/*
 * Places an EMR configuration on the shared ComputeEngineModel base for the job-cluster kind,
 * serialized as configuration_model. The field is dropped from output while null. Incoming JSON
 * with unknown keys still deserializes.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

/**
 * An EMR job-cluster compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMRComputeEngineModel extends ComputeEngineModel {
    private EMRComputeConfigurationModel configurationModel;

    public EMRComputeConfigurationModel getConfigurationModel() {
        return configurationModel;
    }

    public void setConfigurationModel(EMRComputeConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }
}
