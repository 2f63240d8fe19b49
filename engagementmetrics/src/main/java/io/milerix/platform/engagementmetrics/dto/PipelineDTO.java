/*
 * Holds a pipeline count for one interval between a start and an end interval value.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PipelineDTO {
  Integer pipeline_count;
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

  /**
   * The count is written under the plain key count. Because the field is not public, Jackson sees
   * only these renamed accessors, so pipeline_count does not appear in the JSON.
   */
  @JsonProperty("count")


  public Integer getPipelineCount() {
    return pipeline_count;
  }

  public void setPipelineCount(Integer pipeline_count) {
    this.pipeline_count = pipeline_count;
  }
}
