/*
 * Collects timing figures of a Databricks run as an ApplicationMetrics: setup, execution and
 * cleanup durations, a total, the trigger type and the start time.
 */
package io.milerix.platform.metadb.core.model.entities.application.metrics;

import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;

import java.util.Date;

/**
 * Durations (milliseconds), trigger and start of a Databricks run.
 */
public class DatabricksApplicationMetrics extends ApplicationMetrics {
    /**
     * Only setters are exposed and no code here reads the fields back; totalDuration is set on its
     * own, not computed from the three stage durations.
     */
    private Long setupDuration;
    private Long executionDuration;
    private Long cleanupDuration;
    private Long totalDuration;
    private String triggerType;
    private Date startTime;

    public void setSetupDuration(Long setupDuration) {
        this.setupDuration = setupDuration;
    }

    public void setExecutionDuration(Long executionDuration) {
        this.executionDuration = executionDuration;
    }

    public void setCleanupDuration(Long cleanupDuration) {
        this.cleanupDuration = cleanupDuration;
    }

    public void setTotalDuration(Long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
