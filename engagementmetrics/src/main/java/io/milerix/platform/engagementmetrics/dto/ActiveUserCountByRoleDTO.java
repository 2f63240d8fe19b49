/*
 * Holds one active-user-by-role result for an interval: a start and end interval value plus a list
 * of per-role entries. Jackson writes it with snake_case interval keys and leaves out null
 * members.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(Include.NON_NULL)
public class ActiveUserCountByRoleDTO extends ErrorDataDTO {
  private Integer startIntervalValue;
  private Integer endIntervalValue;
  /**
   * No JsonProperty is given, so Jackson writes this list under the key values; each element is an
   * ActiveUserCountByRoleSubDTO.
   */
  private List<ActiveUserCountByRoleSubDTO> values;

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

  public List<ActiveUserCountByRoleSubDTO> getValues() {
    return values;
  }

  public void setValues(
      List<ActiveUserCountByRoleSubDTO> values) {
    this.values = values;
  }

}
