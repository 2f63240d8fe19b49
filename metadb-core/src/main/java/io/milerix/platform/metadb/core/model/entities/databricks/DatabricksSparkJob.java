/*
 * Describes one Spark job inside a Databricks run: its id, name, start and end times, status and
 * task counts. It is the element type of the jobs list in DatabricksRunDetails. Each field is
 * written under a snake_case key, so numCompletedTasks becomes num_completed_tasks, and null
 * fields are skipped. Setters return this, so a job entry is built by chaining calls.
 */
package io.milerix.platform.metadb.core.model.entities.databricks;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class DatabricksSparkJob {

    /**
     * The id is a String, unlike the numeric job and run ids in DatabricksRunProperties.
     */
    private String id;
    private String name;
    private Date startTime;
    private Date endTime;
    private String status;
    /**
     * The counts are boxed Integers, so an unreported count stays null and is omitted rather than
     * shown as 0. The class stores each count as given and does not check them against numTasks;
     * for example, 10 total with 7 completed, 2 skipped and 1 failed is kept exactly as set.
     */
    private Integer numTasks;
    private Integer numCompletedTasks;
    private Integer numSkippedTasks;
    private Integer numFailedTasks;
    private Integer numKilledTasks;

    public String getId() {
        return id;
    }

    public DatabricksSparkJob setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public DatabricksSparkJob setName(String name) {
        this.name = name;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public DatabricksSparkJob setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endTime;
    }

    public DatabricksSparkJob setEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public DatabricksSparkJob setStatus(String status) {
        this.status = status;
        return this;
    }

    public Integer getNumTasks() {
        return numTasks;
    }

    public DatabricksSparkJob setNumTasks(Integer numTasks) {
        this.numTasks = numTasks;
        return this;
    }

    public Integer getNumCompletedTasks() {
        return numCompletedTasks;
    }

    public DatabricksSparkJob setNumCompletedTasks(Integer numCompletedTasks) {
        this.numCompletedTasks = numCompletedTasks;
        return this;
    }

    public Integer getNumSkippedTasks() {
        return numSkippedTasks;
    }

    public DatabricksSparkJob setNumSkippedTasks(Integer numSkippedTasks) {
        this.numSkippedTasks = numSkippedTasks;
        return this;
    }

    public Integer getNumFailedTasks() {
        return numFailedTasks;
    }

    public DatabricksSparkJob setNumFailedTasks(Integer numFailedTasks) {
        this.numFailedTasks = numFailedTasks;
        return this;
    }

    public Integer getNumKilledTasks() {
        return numKilledTasks;
    }

    public DatabricksSparkJob setNumKilledTasks(Integer numKilledTasks) {
        this.numKilledTasks = numKilledTasks;
        return this;
    }
}
