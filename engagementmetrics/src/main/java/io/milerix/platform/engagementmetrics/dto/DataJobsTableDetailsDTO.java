/*
 * Describes one interval's table, data model and executed-job counts together with its start and
 * end interval values, all written with snake_case keys. The class has no include rule, so null
 * counts are not dropped by the class itself.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DataJobsTableDetailsDTO {
  /**
   * These three counts are package-private, unlike the private interval fields, so classes in the
   * same package can read or set them without the accessors.
   */
  Integer tableCount;
  Integer dataModelCount;
  Integer jobsExecutedCount;

  private Integer startIntervalValue;
  private Integer endIntervalValue;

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

  @JsonProperty("table_count")

  public Integer getTableCount() {
    return tableCount;
  }

  public void setTableCount(Integer tableCount) {
    this.tableCount = tableCount;
  }

  @JsonProperty("data_model_count")

  public Integer getDataModelCount() {
    return dataModelCount;
  }

  public void setDataModelCount(Integer dataModelCount) {
    this.dataModelCount = dataModelCount;
  }

  @JsonProperty("jobs_executed_count")

  public Integer getJobsExecutedCount() {
    return jobsExecutedCount;
  }

  public void setJobsExecutedCount(Integer jobsExecutedCount) {
    this.jobsExecutedCount = jobsExecutedCount;
  }
}
