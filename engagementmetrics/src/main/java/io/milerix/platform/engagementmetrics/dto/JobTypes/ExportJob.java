/*
 * Holds a running count of export jobs and renders it as JSON in two ways: through Jackson via the
 * annotated getters, or as a Vert.x JsonObject from toJsonObject.
 */
package io.milerix.platform.engagementmetrics.dto.JobTypes;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.vertx.core.json.JsonObject;

public class ExportJob extends JobType {
    /**
     * The overrides below read and write this field, not the count declared in JobType.
     */
    private Integer count = 0;
    private String job_type = "export_job";

    @JsonProperty("job_type")
    public String getJobType() {
        return job_type;
    }

    @Override
    @JsonProperty("count")
    public Integer getJobCount() {
        return count;
    }

    @Override
    public void setJobCount(Integer count) {
        this.count = count;
    }

    public JsonObject toJsonObject() {
        // These keys match the JsonProperty names, so both JSON forms carry the same two keys.
        JsonObject object = new JsonObject().put("job_type", job_type).put("count", count);
        return object;
    }
}
