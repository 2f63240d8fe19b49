/*
 * Carries the identifiers of one run on the Databricks side (the cluster id, the numeric job and
 * run ids, and the user) plus a description, and is nested in both DatabricksRun and
 * DatabricksRunDetails. All fields start as null and are left out of the JSON until set, under
 * keys such as cluster_id and run_id from the snake_case naming. Setters return this for chaining.
 */
package io.milerix.platform.metadb.core.model.entities.databricks;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class DatabricksRunProperties {

    private String clusterId;
    /**
     * This is a boxed Long, so an unset id stays null instead of reading as 0.
     */
    private Long jobId;
    private Long runId;
    private String description;
    private String user;

    public String getClusterId() {
        return clusterId;
    }

    public DatabricksRunProperties setClusterId(String clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public DatabricksRunProperties setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public Long getRunId() {
        return runId;
    }

    public DatabricksRunProperties setRunId(Long runId) {
        this.runId = runId;
        return this;
    }

    public String getUser() {
        return user;
    }

    public DatabricksRunProperties setUser(String user) {
        this.user = user;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public DatabricksRunProperties setDescription(String description) {
        this.description = description;
        return this;
    }
}
