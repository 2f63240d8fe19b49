/*
 * Base class of AggregateDataApiResponseDTO and AggregateUserApiResponseDTO, holding what both
 * share. That covers when data was last updated, the interval type labels, a duration, a generic
 * result or error, and a set of totals. Unlike those subclasses it declares no class-wide include
 * rule, so each field states its own. The first three fields have none and follow the mapper's
 * default handling of nulls.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CommonDataDTO {
  private Long lastUpdatedAt;
  private String intervalType;
  private String intervalTypeUser;
  /**
   * NON_DEFAULT on an Integer field leaves out both null and 0, so a duration of 0 never appears
   * in the JSON, while 7 is written as duration 7.
   */
  @JsonInclude(Include.NON_DEFAULT)
  private Integer duration;
  /**
   * result and error carry no JsonProperty, so they are written as result and error; each is
   * omitted when null, letting a response carry one without the other.
   */
  @JsonInclude(Include.NON_NULL)

  private Object result;
  @JsonInclude(Include.NON_NULL)

  private ErrorDTO error;
  /**
   * The seven totals below are each written under a total_ key and left out while null, so a
   * response shows only the totals that were filled.
   */
  @JsonInclude(Include.NON_NULL)

  private Integer totalDataModelCount;
  @JsonInclude(Include.NON_NULL)

  private Integer totalJobsExecutedCount;
  @JsonInclude(Include.NON_NULL)

  private Integer totalTableCount;
  @JsonInclude(Include.NON_NULL)
  private Integer totalDataSources;

  @JsonInclude(Include.NON_NULL)
  private Integer totalPipelines;

  @JsonInclude(Include.NON_NULL)
  private Integer totalWorkflows;
  @JsonInclude(Include.NON_NULL)
  private Integer totalCubes;
  @JsonProperty("last_updated_at")

  public Long getLastUpdatedAt() {
    return lastUpdatedAt;
  }

  public void setLastUpdatedAt(Long lastUpdatedAt) {
    this.lastUpdatedAt = lastUpdatedAt;
  }

  @JsonProperty("interval_type")
  public String getIntervalType() {
    return intervalType;
  }

  public void setIntervalType(String intervalType) {
    this.intervalType = intervalType;
  }


  @JsonProperty("interval_type_user")
  public String getIntervalTypeUser() {
    return intervalTypeUser;
  }

  public void setIntervalTypeUser(String intervalTypeUser) {
    this.intervalTypeUser = intervalTypeUser;
  }

  public Integer getDuration() {
    return duration;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }
  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }

  public ErrorDTO getError() {
    return error;
  }

  public void setError(ErrorDTO error) {
    this.error = error;
  }
  /**
   * Same key as getTotalDataModelCount in TotalCountOfDataJobsTableDetails; the jobs and table
   * totals below likewise share their keys with that class.
   */
  @JsonProperty("total_data_model_count")

  public Integer getTotalDataModelCount() {
    return totalDataModelCount;
  }

  public void setTotalDataModelCount(Integer totalDataModelCount) {
    this.totalDataModelCount = totalDataModelCount;
  }

  @JsonProperty("total_jobs_executed_count")

  public Integer getTotalJobsExecutedCount() {
    return totalJobsExecutedCount;
  }

  public void setTotalJobsExecutedCount(Integer totalJobsExecutedCount) {
    this.totalJobsExecutedCount = totalJobsExecutedCount;
  }

  @JsonProperty("total_table_count")

  public Integer getTotalTableCount() {
    return totalTableCount;
  }

  public void setTotalTableCount(Integer totalTableCount) {
    this.totalTableCount = totalTableCount;
  }

  @JsonProperty("total_data_sources")
  public Integer getTotalDataSources() {
    return totalDataSources;
  }

  public void setTotalDataSources(Integer totalDataSources) {
    this.totalDataSources = totalDataSources;
  }

  @JsonProperty("total_pipelines")
  public Integer getTotalPipelines() {
    return totalPipelines;
  }

  public void setTotalPipelines(Integer totalPipelines) {
    this.totalPipelines = totalPipelines;
  }

  @JsonProperty("total_workflows")
  public Integer getTotalWorkflows() {
    return totalWorkflows;
  }

  public void setTotalWorkflows(Integer totalWorkflows) {
    this.totalWorkflows = totalWorkflows;
  }
  @JsonProperty("total_cubes")
  public Integer getTotalCubes() {
    return totalCubes;
  }

  public void setTotalCubes(Integer totalCubes) {
    this.totalCubes = totalCubes;
  }
}
