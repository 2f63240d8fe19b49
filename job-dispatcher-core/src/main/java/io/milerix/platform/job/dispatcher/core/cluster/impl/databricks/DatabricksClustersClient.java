/*
 * Extends the Databricks client library's clusters client with calls to the clusters REST
 * endpoints: listing a cluster's events, editing a cluster, creating one, and reading one
 * cluster's description. Each method sends its request through the inherited session's request
 * builder and calls the inherited checkResponse before it reads the body. The body is then
 * converted into platform or library DTOs. Creation also records the workspace organisation id
 * from a response header.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.level11data.databricks.client.ClustersClient;
import com.level11data.databricks.client.HttpException;
import com.level11data.databricks.client.entities.clusters.ClusterInfoDTO;
import com.level11data.databricks.client.entities.clusters.CreateClusterResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.ClustersEventsDTO;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.DatabricksClusterEventDTO;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.DatabricksClustersEventDTO;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksClustersClient  extends ClustersClient {

    private final static Logger log = LoggerFactory.getLogger(DatabricksClustersClient.class);

    /**
     * Base path that getClustersEvents extends with /events; the other methods write their paths
     * out in full.
     */
    private final String ENDPOINT_TARGET = "/api/2.0/clusters";
    /**
     * Response header that createWithClusterDetails reads to fill the org id on the details it
     * returns.
     */
    private final String ORGANISATION_ID_KEY = "x-databricks-org-id";

    public DatabricksClustersClient(WorkspaceSession session) {
        super(session);
    }

    /**
     * Builds an events request from the cluster_id and timestamp keys of data, which become the
     * cluster id and start time. Each element of the response's events array is mapped to a
     * DatabricksClusterEventDTO, and the list is sorted by that type's natural ordering before it
     * is wrapped.
     */
    public ClustersEventsDTO getClustersEvents(JsonObject data) throws HttpException {
        String pathSuffix = ENDPOINT_TARGET + "/events";
        ClusterInfoDTO clusterInfoDTO = new ClusterInfoDTO();
        clusterInfoDTO.ClusterId = data.getString("cluster_id");
        clusterInfoDTO.StartTime = data.getLong("timestamp");
        Response response = Session.getRequestBuilder(pathSuffix).post(Entity.json(clusterInfoDTO));
        checkResponse(response);
        JsonObject responseJson = new JsonObject(response.readEntity(String.class));
        List<DatabricksClusterEventDTO> clusterEventsList = new ArrayList<>();
        // A response without an events array yields an empty list, not an error.
        for (Object clusterEventDTO : responseJson.getJsonArray("events", new JsonArray())) {
            clusterEventsList.add(((JsonObject) clusterEventDTO).mapTo(DatabricksClusterEventDTO.class));
        }
        Collections.sort(clusterEventsList);

        DatabricksClustersEventDTO clustersEvents = new DatabricksClustersEventDTO();
        clustersEvents.setClusterEvents(clusterEventsList);
        return clustersEvents;

    }

    /**
     * Posts the whole cluster description to the edit endpoint and returns the raw response body
     * unparsed.
     */
    public String edit(ClusterInfoDTO clusterInfoDTO) throws HttpException {
        String pathSuffix = "/api/2.0/clusters/edit";
        Response response = Session.getRequestBuilder(pathSuffix).post(Entity.json(clusterInfoDTO));
        checkResponse(response);
        return response.readEntity(String.class);
    }


    /**
     * The returned details hold only the new cluster id and the org id, with the cluster
     * description set to null.
     */
    public ClusterDetails createWithClusterDetails(ClusterInfoDTO clusterInfoDTO) throws HttpException {
        final String pathSuffix = "/api/2.0/clusters/create";
        Response response = Session.getRequestBuilder(pathSuffix).post(Entity.json(clusterInfoDTO));
        checkResponse(response);
        // Only the first value of the org id header is used, so the header must be present on the
        // create response.
        final String orgId = response.getHeaders().get(ORGANISATION_ID_KEY).get(0).toString().toString();
        DatabricksClusterDetails clusterDetails = DatabricksClusterDetails.builder()
                .clusterId(response.readEntity(CreateClusterResponseDTO.class).ClusterId)
                .clusterInfoDTO(null)
                .build();
        clusterDetails.setOrgId(orgId);
        return clusterDetails;
    }

    public ClusterInfoDTO getCluster(String clusterId) throws HttpException {
        final String pathSuffix = "api/2.0/clusters/get";
        final Response response = Session.getRequestBuilder(pathSuffix, "cluster_id", clusterId).get();
        checkResponse(response);

        // The entity is read as a raw stream and parsed by a new Jackson mapper; any parse
        // IOException is rethrown as IWException.
        InputStream is = (InputStream) response.getEntity();
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(is, ClusterInfoDTO.class);
        } catch (IOException e) {
            throw new IWException("Error while detemplatizing cluster", e);
        }
    }
}
