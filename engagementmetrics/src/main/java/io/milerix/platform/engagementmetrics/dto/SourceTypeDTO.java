/*
 * Wraps a Vert.x JsonObject of source type entries with the start and end interval values it
 * covers, leaving out null members.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.vertx.core.json.JsonObject;

@JsonInclude(Include.NON_NULL)

public class SourceTypeDTO {
  private Integer startIntervalValue;
  private Integer endIntervalValue;
  private JsonObject values;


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
   * Accessed as getSourceTypes and setSourceTypes but written under values, the same key
   * JobTypeDTO uses for its JsonArray. The two differ only in whether values is an object or an
   * array.
   */
  @JsonProperty("values")
  public JsonObject getSourceTypes() {
    return values;
  }

  public void setSourceTypes(JsonObject values) {
    this.values = values;
  }

}
