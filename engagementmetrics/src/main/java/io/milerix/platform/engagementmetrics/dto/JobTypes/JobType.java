/*
 * Base counter for job types; its count starts at 0 and Jackson exposes it under the key "count".
 */
package io.milerix.platform.engagementmetrics.dto.JobTypes;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JobType {
    private Integer count = 0;

    @JsonProperty("count")
    public Integer getJobCount() {
        return count;
    }

    public void setJobCount(Integer count) {
        this.count = count;
    }
}
