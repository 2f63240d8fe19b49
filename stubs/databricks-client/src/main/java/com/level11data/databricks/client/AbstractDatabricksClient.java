// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client;

import com.level11data.databricks.session.WorkspaceSession;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Base of the REST API clients: one workspace session, requests with JSON bodies, and replies other than 2xx turned
 * into HttpException.
 */
public abstract class AbstractDatabricksClient {
    protected final WorkspaceSession Session;

    protected AbstractDatabricksClient(WorkspaceSession session) {
        this.Session = session;
    }

    /**
     * Throws HttpException for a reply that is not 2xx; its body is read into the message.
     */
    protected void checkResponse(Response response) throws HttpException {
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            String body = response.hasEntity() ? response.readEntity(String.class) : "";
            throw new HttpException(response.getStatus(), response.getStatusInfo().getReasonPhrase(), body);
        }
    }

    protected <T> T post(String path, Object body, Class<T> replyType) throws HttpException {
        Response response = call(() -> Session.getRequestBuilder(path).post(Entity.json(body)));
        return read(response, replyType);
    }

    protected <T> T get(String path, String key, Object value, Class<T> replyType) throws HttpException {
        Response response = call(() -> Session.getRequestBuilder(path, key, value).get());
        return read(response, replyType);
    }

    protected <T> T read(Response response, Class<T> replyType) throws HttpException {
        try {
            checkResponse(response);
            return replyType == null ? null : response.readEntity(replyType);
        } finally {
            response.close();
        }
    }

    /**
     * A connection failure becomes an HttpException too, so callers retry it like a refused request.
     */
    protected Response call(java.util.function.Supplier<Response> request) throws HttpException {
        try {
            return request.get();
        } catch (ProcessingException e) {
            throw new HttpException("Request to " + Session.getConfiguration().getWorkspaceUrl() + " failed: " + e.getMessage(), e);
        }
    }
}
