/*
 * Sends email and Slack messages by posting the Message as JSON to an HTTP messaging service,
 * forwarding the caller's delegation token as a bearer header. One WebClient is built from config
 * in the constructor and shared by both senders. Each send runs inside vertx.executeBlocking. The
 * response body is mapped to a ResponseContext, and its status field, not the HTTP status, decides
 * between success with the result text and a MessagingServiceException. The two senders differ
 * only in path and log wording.
 */
package io.milerix.platform.common.service;

import io.milerix.platform.common.exception.MessagingServiceException;
import io.milerix.platform.common.model.ResponseContext;
import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.model.messaging.Message;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingServiceImpl implements MessagingService {

    private final Logger LOGGER = LoggerFactory.getLogger(MessagingServiceImpl.class);
    private String hostName;
    private Integer port;
    private WebClient webClient;
    /**
     * Field initializers run before the constructor body, so the instance must be created on a
     * Vert.x thread; elsewhere Vertx.currentContext() returns null and owner() throws.
     */
    private Vertx vertx = getVertx();

    public MessagingServiceImpl(JsonObject messagingConfigs){
        this.hostName = messagingConfigs.getString("host", "localhost");
        this.port = messagingConfigs.getInteger("port", 3013);
        // Entries under client.properties configure the WebClientOptions first. The host and port
        // set next, defaulting to localhost and 3013, then override whatever those properties
        // held.
        JsonObject webClientProperties = messagingConfigs.getJsonObject("client.properties", new JsonObject());
        WebClientOptions webClientOptions = new WebClientOptions(webClientProperties);
        webClientOptions.setDefaultHost(hostName);
        webClientOptions.setDefaultPort(port);
        webClient = WebClient.create(vertx, webClientOptions);
    }

    @Override
    public void sendEmail(Authentication authentication, Message request, Handler<AsyncResult<String>> returnHandler) {

        LOGGER.debug("Email request : {}", request);
        vertx.executeBlocking(
                future -> {
                    webClient.post("/api/v1/message/email")
                            .putHeader("Authorization",
                                    String.format("%s %s", "Bearer", authentication.getDelegationToken()))
                            .sendJsonObject(new JsonObject(Json.encode(request)), ar -> {
                                try {
                                    // On a transport failure the response stays null. A body that
                                    // is not a JSON object mapping to ResponseContext throws into
                                    // the catch below.
                                    ResponseContext response = ar.failed() ? null : ar.result()
                                            .bodyAsJsonObject().mapTo(ResponseContext.class);
                                    LOGGER.trace("Send email response: {}", response);

                                    // A body status of 200 is the only success. The failure
                                    // message includes the body's errors when a body was read, and
                                    // the cause is non-null only for transport failures.
                                    if (ar.succeeded() && response.getStatus()  == 200) {
                                        returnHandler.handle(Future.succeededFuture(response.getResult().toString()));
                                    } else {
                                        String msg = String.format("Failed to send email, %s",
                                                response != null ? response.getErrors() : null);
                                        LOGGER.error(msg, ar.cause());
                                        returnHandler.handle(Future.failedFuture(new MessagingServiceException(msg, ar.cause())));
                                    }
                                } catch (Exception e) {
                                    LOGGER.error("Failed to send email", e);
                                    returnHandler.handle(Future.failedFuture(new MessagingServiceException("Failed to send email", e)));
                                }
                            });
                }, returnHandler);
    }

    @Override
    public void sendSlack(Authentication authentication, Message request, Handler<AsyncResult<String>> returnHandler) {

        LOGGER.debug("Slack request : {}", request);
        vertx.executeBlocking(
                future -> {
                    webClient.post("/api/v1/message/slack")
                            .putHeader("Authorization",
                                    String.format("%s %s", "Bearer", authentication.getDelegationToken()))
                            .sendJsonObject(new JsonObject(Json.encode(request)), ar -> {
                                try {
                                    ResponseContext response = ar.failed() ? null : ar.result()
                                            .bodyAsJsonObject().mapTo(ResponseContext.class);
                                    LOGGER.trace("Send slack response: {}", response);

                                    if (ar.succeeded() && response.getStatus() == 200) {
                                        returnHandler.handle(Future.succeededFuture(response.getResult().toString()));
                                    } else {
                                        String msg = String.format("Failed to send slack, %s",
                                                response != null ? response.getErrors() : null);
                                        LOGGER.error(msg, ar.cause());
                                        returnHandler.handle(Future.failedFuture(new MessagingServiceException(msg, ar.cause())));
                                    }
                                } catch (Exception e) {
                                    LOGGER.error("Failed to send slack", e);
                                    returnHandler.handle(Future.failedFuture(new MessagingServiceException("Failed to send slack", e)));
                                }
                            });
                }, returnHandler);
    }

    /**
     * Returns the Vert.x instance that owns the calling thread's context.
     */
    private Vertx getVertx() {
        return Vertx.currentContext().owner();
    }
}
