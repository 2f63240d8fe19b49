/*
 * Holds one Databricks cluster event, its state and timestamp, and orders events by that
 * timestamp.
 */
package io.milerix.platform.metadb.core.model.entities.application.details.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;

/**
 * An event of a Databricks cluster (an entry of clusters/events: its type and timestamp). Events order by timestamp.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksClusterEventDTO implements Comparable<DatabricksClusterEventDTO> {
    /**
     * Read from and written to the key type rather than state; ClusterStatus.fromName turns any
     * name without a matching constant into IW_UNKNOWN instead of failing.
     */
    @JsonProperty("type")
    private ClusterStatus state;
    private Long timestamp;

    public ClusterStatus getState() {
        return state;
    }

    public void setState(ClusterStatus state) {
        this.state = state;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(DatabricksClusterEventDTO other) {
        // A null timestamp counts as 0, so it sorts before any positive one: timestamps null, 1700
        // and 1600 sort as null, 1600, 1700. Long.compare avoids the overflow a subtraction could
        // give, and a null other throws NullPointerException.
        return Long.compare(timestamp == null ? 0L : timestamp, other.timestamp == null ? 0L : other.timestamp);
    }
}
