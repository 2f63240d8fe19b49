/*
 * A plain holder with no logic: the setters fill it, and the @JsonProperty on each getter gives
 * the snake-case JSON name. getStatus has no annotation and keeps the name status.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The status of one job: its entity, type, start and end (epoch seconds), who ran it and the name
 * of its entity.
 */
public class JobsStatusDTO {
  /**
   * The id is kept as text, and the recent-jobs test compares it as a string.
   */
  private String jobId;
  private String entityId;
  private String entityName;
  private String jobType;
  private String entityType;
  /**
   * startTime and endTime are boxed Longs, so a job without a time keeps null instead of zero.
   */
  private Long startTime;
  private Long endTime;
  private String executedBy;
  /**
   * Written as "status"; the recent-jobs test reads a value such as "failed" here.
   */
  private String status;

  @JsonProperty("job_id")
  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  @JsonProperty("entity_id")
  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  @JsonProperty("entity_name")
  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  @JsonProperty("job_type")
  public String getJobType() {
    return jobType;
  }

  public void setJobType(String jobType) {
    this.jobType = jobType;
  }

  @JsonProperty("entity_type")
  public String getEntityType() {
    return entityType;
  }

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  @JsonProperty("start_time")
  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  @JsonProperty("end_time")
  public Long getEndTime() {
    return endTime;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  @JsonProperty("executed_by")
  public String getExecutedBy() {
    return executedBy;
  }

  public void setExecutedBy(String executedBy) {
    this.executedBy = executedBy;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
