/*
 * Holds an environment's cloud platform and its metastore settings, embedded in Job as
 * environment_model.
 */
package io.milerix.platform.metadb.core.model.entities.environment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreModel;

/**
 * An environment (collection environments): its cloud platform and metastore.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentModel {
    /**
     * Written by enum name, so the stored value is one of aws, azure or gcp.
     */
    private Platform platform;
    /**
     * Stored under the key metastore_model as a nested object; a null one is left out on write.
     */
    private MetastoreModel metastoreModel;

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public MetastoreModel getMetastoreModel() {
        return metastoreModel;
    }

    public void setMetastoreModel(MetastoreModel metastoreModel) {
        this.metastoreModel = metastoreModel;
    }
}
