/*
 * Carries the workspace address and access token for a Databricks compute, named db_url and
 * db_token in JSON. Both are plain strings with no format check here. A null one is left out when
 * written, and unknown keys are ignored when read.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.databricks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Address and token of a Databricks workspace's REST API.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksComputeConnectionModel {
    private String dbUrl;
    private String dbToken;

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getDbToken() {
        return dbToken;
    }

    public void setDbToken(String dbToken) {
        this.dbToken = dbToken;
    }
}
