// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.libraries;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * A library attached to a run.
 */
public class LibraryDTO extends JsonEntity {
    @JsonProperty("jar")
    public String Jar;
}
