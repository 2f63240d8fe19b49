package io.milerix.platform.metadb.core.model.entities.application.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;
import io.milerix.platform.metadb.core.repository.ExtendedJson;

import java.util.Date;

/**
 * Durations (milliseconds), trigger and start of a Databricks run.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksApplicationMetrics extends ApplicationMetrics {
    private Long setupDuration;
    private Long executionDuration;
    private Long cleanupDuration;
    private Long totalDuration;
    private String triggerType;
    @JsonSerialize(using = ExtendedJson.DateSerializer.class)
    @JsonDeserialize(using = ExtendedJson.DateDeserializer.class)
    private Date startTime;

    public Long getSetupDuration() {
        return setupDuration;
    }

    public void setSetupDuration(Long setupDuration) {
        this.setupDuration = setupDuration;
    }

    public Long getExecutionDuration() {
        return executionDuration;
    }

    public void setExecutionDuration(Long executionDuration) {
        this.executionDuration = executionDuration;
    }

    public Long getCleanupDuration() {
        return cleanupDuration;
    }

    public void setCleanupDuration(Long cleanupDuration) {
        this.cleanupDuration = cleanupDuration;
    }

    public Long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(Long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
