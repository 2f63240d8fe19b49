/*
 * Asks a lineage service to refresh lineage for one entity, in sync or async mode, through
 * JerseyClient. The constructor reads a LineageClientConfig once: it checks it, copies its
 * timeouts into a new JerseyClient, and fixes the base URL and optional bearer token. Both refresh
 * methods build the same JSON body, which differs only in request mode. They POST it to baseUrl
 * plus /api/v1/lineage/refresh and return the response text. Failures are logged and turned into a
 * null return rather than thrown.
 */
package io.milerix.platform.common.clients.lineage;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.platform.common.clients.JerseyClient;
import io.milerix.platform.common.core.LineageRefreshMode;
import io.milerix.platform.common.core.LineageRefreshOperation;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineageClient {

    private static Logger LOGGER = LoggerFactory.getLogger(LineageClient.class);
    private JerseyClient jerseyClient;
    private String baseUrl;
    private String authToken = null;
    private LineageClientConfig config;

    public LineageClient(LineageClientConfig config){
        this.config = config;
        init();
    }

    private void init() {
        Preconditions.checkNotNull(config.getHostName(),"Lineage server host name cannot be null");
        Preconditions.checkNotNull(config.getPort(),"Lineage server port name cannot be null");

        jerseyClient = new JerseyClient();
        jerseyClient.setReadTimeout(config.getReadTimeout());
        jerseyClient.setConnectTimeout(config.getConnectTimeout());
        if(config.getAuthToken()!=null){
            authToken = config.getAuthToken();
        }
        if(config.isSsl()){
            baseUrl = String.format("https://%s:%s",config.getHostName(),config.getPort());
        }else{
            baseUrl = String.format("http://%s:%s",config.getHostName(),config.getPort());
        }
    }

    private String getRefreshLineageRequestBody(String entityId, String entityType, LineageRefreshMode refreshMode,
                                              LineageRefreshOperation operation) {
        // For id "e1", type "table", mode SYNC and operation X, the body has entity_type "table",
        // entity_ids ["e1"], request_mode "SYNC" and operation "X". The enum constant names are
        // sent as they are, and entity_ids always holds exactly one id.
        JsonObject body = new JsonObject().put("entity_type", entityType).put("entity_ids",
                new JsonArray().add(entityId));
        body.put("request_mode",refreshMode.name());
        body.put("operation",operation.name());
        return body.toString();
    }

    public String refreshLineageSync(String entityId, String entityType, LineageRefreshOperation operation){
        try {
            LOGGER.info("Refreshing lineage(sync) for entity with id: {} and type: {}", entityId, entityType);
            String url = String.format("%s/api/v1/lineage/refresh",baseUrl);
            Map<String,String> headers = new HashMap<>();
            // The Authorization header is added only when a token was configured; otherwise an
            // empty map is passed and only JerseyClient's default headers are sent.
            if(authToken!=null){
                headers.put("Authorization","Bearer "+authToken);
            }
            return jerseyClient.executePostRequest(url,
                    getRefreshLineageRequestBody(entityId,entityType,LineageRefreshMode.SYNC,operation),headers);
        }catch (Exception e){
            LOGGER.error(Throwables.getStackTraceAsString(e));
            LOGGER.error("Failed to refresh lineage");
            return null;
        }
    }

    /**
     * Identical to refreshLineageSync except that request_mode is sent as ASYNC.
     */
    public String refreshLineageAsync(String entityId, String entityType, LineageRefreshOperation operation){
        try {
            LOGGER.info("Refreshing lineage(async) for entity with id: {} and type: {}", entityId, entityType);
            String url = String.format("%s/api/v1/lineage/refresh",baseUrl);
            Map<String,String> headers = new HashMap<>();
            if(authToken!=null){
                headers.put("Authorization","Bearer "+authToken);
            }
            return jerseyClient.executePostRequest(url,
                    getRefreshLineageRequestBody(entityId,entityType,LineageRefreshMode.ASYNC,operation),headers);
        }catch (Exception e){
            LOGGER.error(Throwables.getStackTraceAsString(e));
            LOGGER.error("Failed to refresh lineage");
            return null;
        }
    }
}
