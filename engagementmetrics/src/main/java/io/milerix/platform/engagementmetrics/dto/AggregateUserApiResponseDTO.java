/*
 * Holds only the user-related sections of the aggregate response: active users, active users by
 * role and user counts by role. Each is an untyped Object written under its snake_case key,
 * alongside the shared CommonDataDTO fields, and null sections are omitted.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_NULL)
public class AggregateUserApiResponseDTO extends CommonDataDTO{
  /**
   * The three keys match those of the same-named getters in AggregateDataApiResponseDTO.
   */
  private Object activeUsers;
  private Object activeUsersByRole;
  private Object usersCountByRole;

  @JsonProperty("active_users")
  public Object getActiveUsers() {
    return activeUsers;
  }

  public void setActiveUsers(Object activeUsers) {
    this.activeUsers = activeUsers;
  }

  @JsonProperty("active_users_by_role")
  public Object getActiveUsersByRole() {
    return activeUsersByRole;
  }

  public void setActiveUsersByRole(Object activeUsersByRole) {
    this.activeUsersByRole = activeUsersByRole;
  }

  @JsonProperty("users_count_by_role")
  public Object getUsersCountByRole() {
    return usersCountByRole;
  }

  public void setUsersCountByRole(Object usersCountByRole) {
    this.usersCountByRole = usersCountByRole;
  }
}
