/*
 * Extends the ComputeEngineModel base with the same Databricks configuration as the job-cluster
 * model, plus three strings about an interactive cluster: its status, JDBC URL and org id. None of
 * the three is checked against a fixed set or format here, so callers compare them as text.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.databricks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

/**
 * A Databricks interactive-cluster compute, with the cluster's state, JDBC URL and workspace org id.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksInteractiveComputeEngineModel extends ComputeEngineModel {
    private DatabricksComputeConfigurationModel configurationModel;
    /**
     * Kept as a string, not an enum, so any status text the caller stores is kept as given;
     * written as cluster_status.
     */
    private String clusterStatus;
    /**
     * Written as jdbc_url, and orgId below as org_id; both are left out of the JSON while null.
     */
    private String jdbcUrl;
    private String orgId;

    public DatabricksComputeConfigurationModel getConfigurationModel() {
        return configurationModel;
    }

    public void setConfigurationModel(DatabricksComputeConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }

    public String getClusterStatus() {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
