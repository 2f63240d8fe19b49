/*
 * Wraps a Vert.x JsonArray of job type entries with the start and end interval values it covers;
 * the array is exposed under the key values.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.vertx.core.json.JsonArray;

@JsonInclude(Include.NON_NULL)
public class JobTypeDTO {
  private Integer startIntervalValue;
  private Integer endIntervalValue;
  private JsonArray values;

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
   * The accessors are named getJobTypes and setJobTypes, but the rename makes the JSON key values,
   * not job_types.
   */
  @JsonProperty("values")
  public JsonArray getJobTypes() {
    return values;
  }

  public void setJobTypes(JsonArray values) {
    this.values = values;
  }

}
