// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client;

import com.level11data.databricks.client.entities.clusters.ClusterInfoDTO;
import com.level11data.databricks.client.entities.clusters.ClustersDTO;
import com.level11data.databricks.client.entities.clusters.CreateClusterResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

import javax.ws.rs.core.Response;

/**
 * Clusters API 2.0: create, delete (terminate), start, restart, list.
 */
public class ClustersClient extends AbstractDatabricksClient {
    private static final String CLUSTERS = "/api/2.0/clusters";

    public ClustersClient(WorkspaceSession session) {
        super(session);
    }

    /**
     * @return the id of the new cluster
     */
    public String create(ClusterInfoDTO clusterInfo) throws HttpException {
        return post(CLUSTERS + "/create", clusterInfo, CreateClusterResponseDTO.class).ClusterId;
    }

    public void delete(ClusterInfoDTO clusterInfo) throws HttpException {
        post(CLUSTERS + "/delete", idOf(clusterInfo), null);
    }

    public void start(ClusterInfoDTO clusterInfo) throws HttpException {
        post(CLUSTERS + "/start", idOf(clusterInfo), null);
    }

    public void reStart(ClusterInfoDTO clusterInfo) throws HttpException {
        post(CLUSTERS + "/restart", idOf(clusterInfo), null);
    }

    public ClustersDTO listClusters() throws HttpException {
        Response response = call(() -> Session.getRequestBuilder(CLUSTERS + "/list").get());
        return read(response, ClustersDTO.class);
    }

    /**
     * These calls take only the cluster's id.
     */
    private static ClusterInfoDTO idOf(ClusterInfoDTO clusterInfo) {
        ClusterInfoDTO id = new ClusterInfoDTO();
        id.ClusterId = clusterInfo.ClusterId;
        return id;
    }
}
