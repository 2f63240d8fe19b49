/*
 * Wraps a remote metadata service's HTTP API behind asynchronous Vert.x callbacks, sending each
 * operation as a JSON body (collection, query, and "set", "insert" or "options" as needed) with a
 * bearer token taken from the Authentication. Each reply body is mapped to ResponseContext, and
 * only a succeeded call with status 200 yields a result, converted to the type the method
 * promises; anything else becomes a MetaDBCommunicationException. find, findWithLimit and findOne
 * all go through findObjects and differ only in their request options and in how they unpack the
 * array. Every instance shares one Vertx, captured at construction, and one WebClient, released by
 * close.
 */
package io.milerix.platform.common.service;

import io.milerix.platform.common.exception.MetaDBCommunicationException;
import io.milerix.platform.common.model.ResponseContext;
import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.util.CommonsUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public operation builds its request on the caller's thread, then issues the HTTP call
 * inside vertx.executeBlocking and reports through the supplied handler.
 */
public class MetaDbServiceImpl implements MetaDbService {
    private final Logger LOGGER = LoggerFactory.getLogger(MetaDbServiceImpl.class);
    /**
     * Field initializers run before the constructor body, so vertx is already set when the
     * WebClient is created; this means the object must be built on a thread that has a current
     * Vert.x context.
     */
    private Vertx vertx = getVertx();
    /**
     * One client is shared by every request made by this instance and is closed by close().
     */
    private WebClient webClient;

    /**
     * Reads "host", "port" and an optional "client.properties" object from the metadata-service
     * section of the config; the properties seed WebClientOptions, and the explicit host and port
     * then override any defaults in them.
     */
    public MetaDbServiceImpl(JsonObject config) {
        JsonObject metaDbConfig = CommonsUtil.getMetaDBServiceConfig(config);
        String hostName = metaDbConfig.getString("host");
        // Port must be present, since a null Integer fails when it is unboxed for setDefaultPort.
        Integer port = metaDbConfig.getInteger("port");
        JsonObject webClientProperties = metaDbConfig.getJsonObject("client.properties", new JsonObject());

        WebClientOptions webClientOptions = new WebClientOptions(webClientProperties);
        webClientOptions.setDefaultHost(hostName);
        webClientOptions.setDefaultPort(port);

        webClient = WebClient.create(vertx, webClientOptions);
    }

    @Override
    public void update(Authentication authentication, JsonObject updateObj, JsonObject query, String collection, Handler<AsyncResult<JsonObject>> returnHandler) {
        // The service expects the new field values under "set" and the selector under "query".
        JsonObject requestBody = new JsonObject()
                .put("set", updateObj)
                .put("query", query)
                .put("collection", collection);

        LOGGER.debug("Update request: {}", requestBody);

        // The reply is passed to returnHandler directly from the HTTP callback rather than through
        // fut.
        vertx.<JsonObject>executeBlocking(fut -> {
            webClient
                    .put("/api/v1/metadata/update")
                    .putHeader("Authorization", String.format("%s %s", "Bearer", authentication.getDelegationToken()))
                    .sendJsonObject(requestBody, ar -> {
                        try{
                            // If the HTTP call itself failed, ar.result() is null and this line
                            // throws, which sends control to the catch block rather than the else
                            // branch.
                            ResponseContext response = ar.result().bodyAsJsonObject().mapTo(ResponseContext.class);
                            LOGGER.debug("Update response: \n{}", response);

                            // Both conditions are needed: a transport success with a service
                            // status such as 404 still takes the error path, with the service's
                            // errors placed in the message.
                            if (ar.succeeded() && response.getStatus() == 200) {
                                // The result arrives as a generic map after mapTo, so it is
                                // wrapped back into a JsonObject for the caller.
                                returnHandler.handle(Future.succeededFuture(new JsonObject((Map)response.getResult())));
                            } else {
                                String msg = String.format("Failed to create/update collection '%s', errors %s", collection, response.getErrors());
                                LOGGER.error(msg, ar.cause());
                                returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException(msg, ar.cause())));
                            }
                        } catch (Exception e){
                            LOGGER.error("Failed to update metadata", e);
                            returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to update metadata", ar.cause())));
                        }
                    });
        }, returnHandler);
    }

    @Override
    public void insert(Authentication authentication, JsonObject insertObj, String collection, Handler<AsyncResult<String>> returnHandler) {
        JsonObject requestBody = new JsonObject()
                .put("insert", insertObj)
                .put("collection", collection);

        LOGGER.debug("Insert request: {}", requestBody);

        // Like update, the reply goes to returnHandler from inside the response callback.
        vertx.<String>executeBlocking(fut -> {
            webClient
                    .post("/api/v1/metadata/insert")
                    .putHeader("Authorization", String.format("%s %s", "Bearer", authentication.getDelegationToken()))
                    .sendJsonObject(requestBody, ar -> {
                        try{
                            ResponseContext response = ar.result().bodyAsJsonObject().mapTo(ResponseContext.class);
                            LOGGER.debug("Insert response: \n{}", response);

                            if (ar.succeeded() && response.getStatus() == 200) {
                                // The result is returned as its string form, whatever type the
                                // service sent.
                                returnHandler.handle(Future.succeededFuture(response.getResult().toString()));
                            } else {
                                String msg = String.format("Failed to insert in collection '%s', errors %s", collection, response.getErrors());
                                LOGGER.error(msg, ar.cause());
                                returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException(msg, ar.cause())));
                            }
                        } catch (Exception e){
                            LOGGER.error("Failed to insert metadata", e);
                            returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to insert metadata", ar.cause())));
                        }
                    });
        }, returnHandler);
    }

    /**
     * Delegates the HTTP exchange to findObjects and only rewraps a failure in a find-specific
     * exception.
     */
    @Override
    public void find(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<JsonArray>> returnHandler) {
        JsonObject requestBody = new JsonObject()
                .put("query", query)
                .put("collection", collection);

        LOGGER.debug("Find request: {}", requestBody);

        findObjects(authentication, requestBody, collection, ar -> {
            if (ar.succeeded()) {
                returnHandler.handle(Future.succeededFuture(ar.result()));
            } else {
                String msg = String.format("Failed to find in collection '%s'", collection);
                LOGGER.error(msg, ar.cause());
                returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to find metadata", ar.cause())));
            }
        });
    }

    /**
     * Same as find but adds an "options.limit" entry, so the service caps the number of returned
     * documents.
     */
    @Override
    public void findWithLimit(Authentication authentication, JsonObject query, String collection, Long limit, Handler<AsyncResult<JsonArray>> returnHandler) {
        JsonObject requestBody = new JsonObject()
                .put("query", query)
                .put("collection", collection)
                .put("options", new JsonObject().put("limit", limit));

        findObjects(authentication, requestBody, collection, ar -> {
            if (ar.succeeded()) {
                returnHandler.handle(Future.succeededFuture(ar.result()));
            } else {
                String msg = String.format("Failed to find with limit in collection '%s'", collection);
                LOGGER.error(msg, ar.cause());
                returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to find metadata", ar.cause())));
            }
        });
    }

    /**
     * Shared search path for find, findWithLimit and findOne; unlike the other operations it
     * completes fut, and executeBlocking then delivers that result to returnHandler.
     */
    private void findObjects(Authentication authentication, JsonObject requestBody, String collection, Handler<AsyncResult<JsonArray>> returnHandler){
        LOGGER.debug("Find request: {}", requestBody);

        vertx.<JsonArray>executeBlocking(fut -> {
            webClient
                    .post("/api/v1/metadata/find")
                    .putHeader("Authorization", String.format("%s %s", "Bearer", authentication.getDelegationToken()))
                    .sendJsonObject(requestBody, ar -> {
                        try{
                            // Logged at trace level because search responses can carry many
                            // documents.
                            ResponseContext response = ar.result().bodyAsJsonObject().mapTo(ResponseContext.class);
                            LOGGER.trace("Find response: \n{}", response);

                            if (ar.succeeded() && response.getStatus() == 200) {
                                // The result is treated as a list of documents and wrapped in a
                                // JsonArray.
                                fut.handle(Future.succeededFuture(new JsonArray((List<JsonObject>)response.getResult())));
                            } else {
                                String msg = String.format("Failed to find in collection '%s', errors %s", collection, response.getErrors());
                                LOGGER.error(msg, ar.cause());
                                fut.handle(Future.failedFuture(new MetaDBCommunicationException(msg, ar.cause())));
                            }
                        } catch (Exception e){
                            LOGGER.error("Failed to find metadata", e);
                            // Uses the transport failure as the cause when the call failed,
                            // otherwise the exception from parsing or converting the body.
                            fut.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to find metadata", ar.failed() ? ar.cause() : e)));
                        }
                    });
        }, returnHandler);
    }

    /**
     * Asks the service for at most one document and unwraps it from the array.
     */
    @Override
    public void findOne(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<JsonObject>> returnHandler) {
        JsonObject requestBody = new JsonObject()
                .put("query", query)
                .put("collection", collection)
                .put("options", new JsonObject().put("limit", 1));
        findObjects(authentication, requestBody, collection, ar -> {
            if (ar.succeeded()) {
                // An empty match is a success with a null value: a result of [] gives null, while
                // [{"a":1}] gives {"a":1}.
                returnHandler.handle(Future.succeededFuture(ar.result().size() != 0 ? ar.result().getJsonObject(0) : null));
            } else {
                String msg = String.format("Failed to find with limit 1 collection '%s'", collection);
                LOGGER.error(msg, ar.cause());
                returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to find metadata", ar.cause())));
            }
        });
    }

    @Override
    public void count(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<Long>> returnHandler) {

    }

    /**
     * Sends the selector in the body of an HTTP DELETE and returns the service's result as a
     * string.
     */
    @Override
    public void delete(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<String>> returnHandler) {
        JsonObject requestBody = new JsonObject()
                .put("query", query)
                .put("collection", collection);

        LOGGER.debug("Delete request: {}", requestBody);

        vertx.executeBlocking(fut -> {
            webClient
                    .delete("/api/v1/metadata/delete")
                    .putHeader("Authorization", String.format("%s %s", "Bearer", authentication.getDelegationToken()))
                    .sendJsonObject(requestBody, ar -> {
                        try{
                            ResponseContext response = ar.result().bodyAsJsonObject().mapTo(ResponseContext.class);
                            LOGGER.debug("Delete response: \n{}", response);

                            if (ar.succeeded() && response.getStatus() == 200) {
                                // As with insert, the result is passed on only as its string form.
                                returnHandler.handle(Future.succeededFuture(response.getResult().toString()));
                            } else {
                                String msg = String.format("Failed to delete in collection '%s', errors %s", collection, response.getErrors());
                                LOGGER.error(msg, ar.cause());
                                returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException(msg, ar.cause())));
                            }
                        } catch (Exception e){
                            LOGGER.error("Failed to delete metadata", e);
                            // Keeps the transport cause when the request failed, otherwise reports
                            // the exception thrown while reading the reply.
                            returnHandler.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to delete metadata", ar.failed() ? ar.cause() : e)));
                        }
                    });
        }, returnHandler);
    }

    /**
     * Unlike the collection operations, the target comes from the URL path and the whole query
     * object is also sent as the body.
     */
    @Override
    public void getDependentEntities(Authentication authentication, JsonObject query, Handler<AsyncResult<JsonArray>> handler) {
        LOGGER.debug("Get dependents request: {}", query);
        vertx.<JsonArray>executeBlocking(fut -> {
            // Builds the path from the query, e.g. entity_type "dataset" and entity_id "42" give
            // /api/v1/metadata/dataset/42/dependents; a missing key is formatted as the text
            // "null".
            String url = String.format("/api/v1/metadata/%s/%s/dependents", query.getString("entity_type"), query.getString("entity_id"));
            webClient
                    .get(url)
                    .putHeader("Authorization", String.format("%s %s", "Bearer", authentication.getDelegationToken()))
                    .sendJsonObject(query, ar -> {
                        try{
                            ResponseContext response = ar.result().bodyAsJsonObject().mapTo(ResponseContext.class);
                            LOGGER.debug("Get dependents response: \n{}", response);

                            if (ar.succeeded() && response.getStatus() == 200) {
                                // The result is treated as a list and returned as a JsonArray.
                                handler.handle(Future.succeededFuture(new JsonArray((List)response.getResult())));
                            } else {
                                String msg = String.format("Failed to get dependent entities, errors %s", response.getErrors());
                                LOGGER.error(msg, ar.cause());
                                handler.handle(Future.failedFuture(new MetaDBCommunicationException(msg, ar.cause())));
                            }
                        } catch (Exception e){
                            LOGGER.error("Failed to get dependents entities", e);
                            handler.handle(Future.failedFuture(new MetaDBCommunicationException("Failed to get dependents entities", ar.failed() ? ar.cause() : e)));
                        }
                    });
        }, handler);
    }

    /**
     * Returns the Vertx that owns the calling thread's context; with no current context,
     * currentContext() returns null and this throws.
     */
    private Vertx getVertx(){
        return Vertx.currentContext().owner();
    }


    /**
     * Closes the shared WebClient, after which this instance can no longer send requests.
     */
    @Override
    public void close(){
        webClient.close();
    }
}
