/*
 * Carries a single active-user count with the start and end interval values it covers. Jackson
 * writes the three as user_count, start_interval_value and end_interval_value, dropping any that
 * are null.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_NULL)

public class ActiveUsersCountDTO extends ErrorDataDTO {
  /**
   * Integer rather than int, so an unset count stays null and is omitted instead of appearing as
   * 0.
   */
  private Integer userCount;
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
  @JsonProperty("user_count")

  public Integer getUserCount() {
    return userCount;
  }

  public void setUserCount(Integer userCount) {
    this.userCount = userCount;
  }

}
