/*
 * Collects timing figures for one Databricks run: the start time, the setup, execution, cleanup
 * and total durations, and a trigger string. It is nested in DatabricksRun as its metrics. The
 * setters do not keep the total in step; it is derived only when computeTotalDuration is called,
 * so that call must follow the last change to any part.
 */
package io.milerix.platform.metadb.core.model.entities.databricks;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class DatabricksRunMetrics {

    private Date startTime;
    /**
     * The duration parts start at 0L, so the sum works for phases that were never set and those
     * fields are still serialized.
     */
    private Long setupDuration = 0L;
    private Long executionDuration = 0L;
    private Long cleanupDuration = 0L;
    private Long totalDuration = 0L;
    private String trigger;

    public DatabricksRunMetrics computeTotalDuration() {
        // For example, 1200 + 45000 + 300 gives 46500. A part set to null makes the unboxing throw
        // NullPointerException.
        this.totalDuration = this.setupDuration + this.executionDuration + this.cleanupDuration;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public DatabricksRunMetrics setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Long getSetupDuration() {
        return setupDuration;
    }

    public DatabricksRunMetrics setSetupDuration(Long setupDuration) {
        this.setupDuration = setupDuration;
        return this;
    }

    public Long getExecutionDuration() {
        return executionDuration;
    }

    public DatabricksRunMetrics setExecutionDuration(Long executionDuration) {
        this.executionDuration = executionDuration;
        return this;
    }

    public Long getCleanupDuration() {
        return cleanupDuration;
    }

    public DatabricksRunMetrics setCleanupDuration(Long cleanupDuration) {
        this.cleanupDuration = cleanupDuration;
        return this;
    }

    public Long getTotalDuration() {
        return totalDuration;
    }

    public DatabricksRunMetrics setTotalDuration(Long totalDuration) {
        this.totalDuration = totalDuration;
        return this;
    }

    public String getTrigger() {
        return trigger;
    }

    public DatabricksRunMetrics setTrigger(String trigger) {
        this.trigger = trigger;
        return this;
    }
}
