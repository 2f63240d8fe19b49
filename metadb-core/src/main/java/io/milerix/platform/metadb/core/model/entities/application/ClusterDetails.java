/*
 * Holds the cluster fields shared by the Databricks, Dataproc and EMR detail classes, which add no
 * fields of their own. It declares no type property, so JSON can only be read into one of those
 * concrete subclasses when the caller names it.
 */
package io.milerix.platform.metadb.core.model.entities.application;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.application.details.dto.ClustersEventsDTO;

/**
 * The cluster an application ran on and its events.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ClusterDetails {
    private String clusterId;
    private String clusterName;
    /**
     * Written as clusters_events; the nested object's own events_type property picks the
     * DatabricksClustersEventDTO subtype on read.
     */
    private ClustersEventsDTO clustersEvents;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public ClustersEventsDTO getClustersEvents() {
        return clustersEvents;
    }

    public void setClustersEvents(ClustersEventsDTO clustersEvents) {
        this.clustersEvents = clustersEvents;
    }
}
