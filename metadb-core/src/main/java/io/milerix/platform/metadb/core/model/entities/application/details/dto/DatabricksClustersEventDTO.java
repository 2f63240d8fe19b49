/*
 * Holds the Databricks variant of ClustersEventsDTO, chosen on read when events_type is
 * databricks, with its events kept in a list.
 */
package io.milerix.platform.metadb.core.model.entities.application.details.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Events of a Databricks cluster, oldest first.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksClustersEventDTO extends ClustersEventsDTO {
    /**
     * Written as cluster_events; nothing here sorts the list, so timestamp order depends on
     * whoever fills it, for example by sorting with DatabricksClusterEventDTO's compareTo.
     */
    private List<DatabricksClusterEventDTO> clusterEvents;

    public List<DatabricksClusterEventDTO> getClusterEvents() {
        return clusterEvents;
    }

    public void setClusterEvents(List<DatabricksClusterEventDTO> clusterEvents) {
        this.clusterEvents = clusterEvents;
    }
}
