// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.session;

import com.level11data.databricks.config.DatabricksClientConfiguration;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * An HTTP session with one workspace: every request goes to the configured address with the token as a Bearer
 * Authorization header and JSON bodies (Jersey client, Jackson).
 */
public class WorkspaceSession {
    private final DatabricksClientConfiguration configuration;
    private final Client client;
    private final WebTarget workspace;

    public WorkspaceSession(DatabricksClientConfiguration configuration) {
        this.configuration = configuration;
        this.client = ClientBuilder.newBuilder().register(JacksonFeature.class).build();
        this.workspace = client.target(configuration.getWorkspaceUrl());
    }

    public DatabricksClientConfiguration getConfiguration() {
        return configuration;
    }

    public Invocation.Builder getRequestBuilder(String path) {
        return builder(workspace.path(path));
    }

    /**
     * The request of path with one query parameter, e.g. ("api/2.0/clusters/get", "cluster_id", id).
     */
    public Invocation.Builder getRequestBuilder(String path, String key, Object value) {
        return builder(workspace.path(path).queryParam(key, value));
    }

    /**
     * The request of path with the given query parameters, in their order.
     */
    public Invocation.Builder getRequestBuilder(String path, Map<String, ?> query) {
        WebTarget target = workspace.path(path);
        for (Map.Entry<String, ?> parameter : query.entrySet()) {
            target = target.queryParam(parameter.getKey(), parameter.getValue());
        }
        return builder(target);
    }

    private Invocation.Builder builder(WebTarget target) {
        Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON_TYPE)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + configuration.getWorkspaceToken());
        if (configuration.getUserAgent() != null) {
            builder.header(HttpHeaders.USER_AGENT, configuration.getUserAgent());
        }
        return builder;
    }
}
