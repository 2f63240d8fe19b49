/*
 * Carries one role together with its total and active user counts, which Jackson serializes under
 * snake_case keys set by the annotated getters.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Any of the three values left null is left out of the JSON. A row with only user_role set
 * serializes to just that key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserTotalCountByRoleDTO extends ErrorDataDTO{
    private String userRole;
    private Integer totalUserCount;
    private Integer activeUserCount;


    @JsonProperty("user_role")
    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    @JsonProperty("total_user_count")
    public Integer getTotalUserCount() {
        return totalUserCount;
    }

    public void setTotalUserCount(Integer totalUserCount) {
        this.totalUserCount = totalUserCount;
    }

    @JsonProperty("active_user_count")
    public Integer getActiveUserCount() {
        return activeUserCount;
    }

    public void setActiveUserCount(Integer activeUserCount) {
        this.activeUserCount = activeUserCount;
    }
}
