// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * State of a run.
 */
public class RunStateDTO extends JsonEntity {
    @JsonProperty("life_cycle_state")
    public String LifeCycleState;
    @JsonProperty("result_state")
    public String ResultState;
}
