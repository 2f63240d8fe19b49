/*
 * Holds the outcome of a run for Application's entity_run_details: a ResultState and, optionally,
 * an Error.
 */
package io.milerix.platform.metadb.core.model.entities.application;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.core.ResultState;

/**
 * Result of an application run.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {
    private ResultState entityRunStatus;
    /**
     * The package's own Error class, not java.lang.Error; it is written under the key error only
     * when set, so a run without an error has no such key.
     */
    private Error error;

    public ResultState getEntityRunStatus() {
        return entityRunStatus;
    }

    public void setEntityRunStatus(ResultState entityRunStatus) {
        this.entityRunStatus = entityRunStatus;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
