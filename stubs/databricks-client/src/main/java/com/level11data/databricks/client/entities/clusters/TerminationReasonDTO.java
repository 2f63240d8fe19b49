// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.clusters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Why a cluster terminated.
 */
public class TerminationReasonDTO extends JsonEntity {
    @JsonProperty("code")
    public String TerminationCode;
    @JsonProperty("parameters")
    public java.util.Map<String, String> Parameters;
}
