/*
 * Carries one stage of a run as Application stores it in application_stages: which stage, its
 * status, and when it started and ended. Keys are snake_case, nulls are dropped and unknown keys
 * are ignored.
 */
package io.milerix.platform.metadb.core.model.entities.application;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A stage of an application with its status and times (epoch milliseconds).
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationStageDTO {
    /**
     * Stage and status are written by enum name, so stored values are the lowercase constants,
     * such as setup or running.
     */
    private ApplicationStage stage;
    private ApplicationStageStatus stageStatus;
    /**
     * Boxed Longs, so a stage that has not started or ended keeps null and leaves out start_time
     * or end_time.
     */
    private Long startTime;
    private Long endTime;

    public ApplicationStage getStage() {
        return stage;
    }

    public void setStage(ApplicationStage stage) {
        this.stage = stage;
    }

    public ApplicationStageStatus getStageStatus() {
        return stageStatus;
    }

    public void setStageStatus(ApplicationStageStatus stageStatus) {
        this.stageStatus = stageStatus;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
