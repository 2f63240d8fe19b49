/*
 * A plain holder for one role's user count. Jackson writes its fields as user_role and user_count,
 * the names the role-breakdown tests read from each bucket's values.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The active user count of one role within an interval.
 */
public class ActiveUserCountByRoleSubDTO {
  private String userRole;
  private Integer userCount;

  @JsonProperty("user_role")
  public String getUserRole() {
    return userRole;
  }

  public void setUserRole(String userRole) {
    this.userRole = userRole;
  }

  @JsonProperty("user_count")
  public Integer getUserCount() {
    return userCount;
  }

  public void setUserCount(Integer userCount) {
    this.userCount = userCount;
  }
}
