/*
 * Carries a workflow count for one interval between a start value and an end value. Jackson
 * serializes the three values as start_interval_value, end_interval_value and count through the
 * annotated getters.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WorkflowDTO {
    private Integer startIntervalValue;
    private Integer endIntervalValue;
    /**
     * This field has package-private access with no annotation, so it reaches JSON only through
     * the getter's "count" key.
     */
    Integer workflow_count;

    @JsonProperty("start_interval_value")
    public Integer getStartIntervalValue() {
        return startIntervalValue;
    }

    public void setStartIntervalValue(Integer startIntervalValue) {
        this.startIntervalValue = startIntervalValue;
    }

    @JsonProperty("end_interval_value")
    public Integer getEndIntervalValue() {
        return endIntervalValue;
    }

    public void setEndIntervalValue(Integer endIntervalValue) {
        this.endIntervalValue = endIntervalValue;
    }

    @JsonProperty("count")
    public Integer getWorkflowCount() {
        return workflow_count;
    }

    public void setWorkflowCount(Integer workflow_count) {
        this.workflow_count = workflow_count;
    }
}
