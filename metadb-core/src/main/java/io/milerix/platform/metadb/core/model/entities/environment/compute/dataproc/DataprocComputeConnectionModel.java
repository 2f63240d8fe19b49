/*
 * Adds a region string to whatever the ServiceCredentials base holds. The snake_case naming and
 * null omission apply to region, and unknown keys are ignored when read.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.ServiceCredentials;

/**
 * Project, region and service account of a Dataproc compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataprocComputeConnectionModel extends ServiceCredentials {
    private String region;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
