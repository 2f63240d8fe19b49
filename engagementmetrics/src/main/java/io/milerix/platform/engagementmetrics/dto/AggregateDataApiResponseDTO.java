/*
 * Gathers the results of several metric queries into one response body, on top of the shared
 * fields of CommonDataDTO. Each section is held as a plain Object, so a caller can place any
 * serializable payload in it. Jackson writes that payload by its runtime type under the snake_case
 * key named on its getter. Null sections declared here are dropped from the output, so a response
 * carries only the sections a caller filled in.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_NULL)
public class AggregateDataApiResponseDTO extends CommonDataDTO{

  /**
   * Integer, like jobsCountLimit below; every other field in this class is an Object whose shape
   * is whatever the caller sets.
   */
  private Integer topLimit;
  private Integer jobsCountLimit;
  private Object topLevelArtifacts;
  private Object trends;
  private Object records;
  private Object recentJobs;
  private Object topDataSources;
  private Object topPipelines;
  private Object topWorkflows;
  private Object topActiveDomains;
  /**
   * Written under total_top_level_artifacts rather than a key derived from the field name, so the
   * JSON key and the Java name differ.
   */
  private Object topLevelArtifactsFromEpoch;
  private Object activeUsers;
  private Object activeUsersByRole;
  private Object usersCountByRole;
  private Object dataSources;
  private Object jobs;
  /**
   * pipelineCount and workflowCount are Objects, not numbers, so whatever the caller stores,
   * whether a DTO or a plain number, is written as is under pipeline_count or workflow_count.
   */
  private Object pipelineCount;
  private Object workflowCount;

  @JsonProperty("recent_jobs")
  public Object getRecentJobs() {
    return recentJobs;
  }

  public void setRecentJobs(Object recentJobs) {
    this.recentJobs = recentJobs;
  }

  @JsonProperty("data_sources")
  public Object getDataSources() {
    return dataSources;
  }

  public void setDataSources(Object dataSources) {
    this.dataSources = dataSources;
  }

  @JsonProperty("pipeline_count")
  public Object getPipelineCount() {
    return pipelineCount;
  }

  public void setPipelineCount(Object pipelineCount) {
    this.pipelineCount = pipelineCount;
  }


  @JsonProperty("workflow_count")
  public Object getWorkflowCount() {
    return workflowCount;
  }

  public void setWorkflowCount(Object workflowCount) {
    this.workflowCount = workflowCount;
  }



  @JsonProperty("top_limit")

  public Integer getTopLimit() {
    return topLimit;
  }

  public void setTopLimit(Integer topLimit) {
    this.topLimit = topLimit;
  }

  @JsonProperty("jobs_count_limit")
  public Integer getJobsCountLimit() {
    return jobsCountLimit;
  }

  public void setJobsCountLimit(Integer jobsCountLimit) {
    this.jobsCountLimit = jobsCountLimit;
  }

  @JsonProperty("top_level_artifacts")
  public Object getTopLevelArtifacts() {
    return topLevelArtifacts;
  }


  /**
   * The rename on this getter also names the property that setTopLevelArtifactsFromEpoch fills
   * when the class is read from JSON.
   */
  @JsonProperty("total_top_level_artifacts")
  public Object getTopLevelArtifactsFromEpoch() {
    return topLevelArtifactsFromEpoch;
  }

  public void setTopLevelArtifacts(Object topLevelArtifacts) {
    this.topLevelArtifacts = topLevelArtifacts;
  }

  public void setTopLevelArtifactsFromEpoch(Object topLevelArtifactsFromEpoch) {
    this.topLevelArtifactsFromEpoch = topLevelArtifactsFromEpoch;
  }

  @JsonProperty("trends")
  public Object getTrends() {
    return trends;
  }

  public void setTrends(Object trends) {
    this.trends = trends;
  }

  @JsonProperty("records")
  public Object getRecords() {
    return records;
  }

  public void setRecords(Object records) {
    this.records = records;
  }
  @JsonProperty("jobs")

  public Object getJobs() {
    return jobs;
  }

  public void setJobs(Object jobs) {
    this.jobs = jobs;
  }

  @JsonProperty("top_data_sources")
  public Object getTopDataSources() {
    return topDataSources;
  }

  public void setTopDataSources(Object topDataSources) {
    this.topDataSources = topDataSources;
  }

  @JsonProperty("top_pipelines")
  public Object getTopPipelines() {
    return topPipelines;
  }

  public void setTopPipelines(Object topPipelines) {
    this.topPipelines = topPipelines;
  }

  @JsonProperty("top_workflows")
  public Object getTopWorkflows() {
    return topWorkflows;
  }

  public void setTopWorkflows(Object topWorkflows) {
    this.topWorkflows = topWorkflows;
  }

  @JsonProperty("top_active_domains")
  public Object getTopActiveDomains() {
    return topActiveDomains;
  }

  public void setTopActiveDomains(Object topActiveDomains) {
    this.topActiveDomains = topActiveDomains;
  }

  /**
   * The three user sections use the same keys as the matching getters in
   * AggregateUserApiResponseDTO.
   */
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
