/*
 * Handles the metadata API. Each public method is a route handler that first authenticates the
 * request through ApiUtil.doAuthentication. All but getCollections then parse the JSON body into a
 * query object, validate it and pass it to the shared MetaDBService. The service's answer goes
 * back through getQueryHandler as 200 with the result or 500 with the cause message. Problems
 * before the service call go through handleException, and a failed authentication is answered with
 * 401 and nothing else runs.
 */
package io.milerix.platform.metadb.server.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.metadb.core.async.model.query.CollectionQuery;
import io.milerix.platform.metadb.core.async.model.query.DeleteQuery;
import io.milerix.platform.metadb.core.async.model.query.FindQuery;
import io.milerix.platform.metadb.core.async.model.query.InsertQuery;
import io.milerix.platform.metadb.core.async.model.query.Query;
import io.milerix.platform.metadb.core.async.model.query.UpdateQuery;
import io.milerix.platform.metadb.core.async.service.MetaDBService;
import io.milerix.platform.metadb.core.async.service.MetaDBServiceImpl;
import io.milerix.platform.metadb.core.exception.InvalidQueryException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataController {

    private final Logger LOGGER = LoggerFactory.getLogger(MetadataController.class);
    /**
     * Built in the constructor from the settings handed in by the route setup; every handler
     * authenticates through it.
     */
    AuthenticationService authService;
    /**
     * A single service instance reused across all requests.
     */
    private MetaDBService metaDBService = new MetaDBServiceImpl();

    public MetadataController(JsonObject platformConfigs) {
        // A new ServiceContext is created here and given to the authentication service together
        // with the settings.
        authService = new AuthenticationServiceImpl(new ServiceContext(), platformConfigs);
    }

    public void find(RoutingContext context) {
        LOGGER.debug("In find metadata function");
        // The callback runs once authentication finishes, and auth.result() is attached to the
        // query built below.
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    LOGGER.debug("Received find metadata request with body: {}", context.getBodyAsString());
                    // new JsonObject throws DecodeException when the body is not a JSON object,
                    // and handleException turns that into a fixed message. find is the only
                    // handler that also copies the route's path parameters into the query.
                    Query query = new FindQuery().setBody(new JsonObject(context.getBodyAsString()))
                            .setParams(context.pathParams())
                            .setAuthentication(auth.result())
                            .build();

                    ValidationContext vc = query.validate();
                    if (vc.hasErrors()) {
                        // The errors are encoded as JSON array text so that handleException can
                        // parse them back into a JsonArray for the response body.
                        throw new InvalidQueryException(vc.getErrors().encodePrettily());
                    }

                    // From here the outcome is reported asynchronously by getQueryHandler; the
                    // catch below covers only the synchronous steps.
                    metaDBService.find(query, getQueryHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed find metadata request", e);
                    handleException(context, e);
                }
            } else {
                // Answers 401 with the authentication failure's message, and the body is never
                // read.
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    public void insert(RoutingContext context) {
        LOGGER.debug("In insert metadata function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    LOGGER.debug("Received insert metadata request with body: {}", context.getBodyAsString());
                    // Same flow as find without path parameters; the query comes from the body and
                    // the authentication result alone.
                    Query query = new InsertQuery().setBody(new JsonObject(context.getBodyAsString()))
                            .setAuthentication(auth.result())
                            .build();

                    ValidationContext vc = query.validate();
                    if (vc.hasErrors()) {
                        throw new InvalidQueryException(vc.getErrors().encodePrettily());
                    }

                    metaDBService.insert(query, getQueryHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed insert request", e);
                    handleException(context, e);
                }

            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    public void update(RoutingContext context) {
        LOGGER.debug("In update metadata function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    LOGGER.debug("Received update metadata request with body: {}", context.getBodyAsString());
                    // Served on PUT; the query is built from the body alone.
                    Query query = new UpdateQuery().setBody(new JsonObject(context.getBodyAsString()))
                            .setAuthentication(auth.result())
                            .build();

                    ValidationContext vc = query.validate();
                    if (vc.hasErrors()) {
                        throw new InvalidQueryException(vc.getErrors().encodePrettily());
                    }

                    metaDBService.update(query, getQueryHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed update request", e);
                    handleException(context, e);
                }

            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    public void remove(RoutingContext context) {
        LOGGER.debug("In remove metadata function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    LOGGER.debug("Received remove metadata request with body: {}", context.getBodyAsString());
                    // DeleteQuery backs the remove handler, which is served on DELETE and still
                    // expects a JSON body.
                    Query query = new DeleteQuery().setBody(new JsonObject(context.getBodyAsString()))
                            .setAuthentication(auth.result())
                            .build();

                    ValidationContext vc = query.validate();
                    if (vc.hasErrors()) {
                        throw new InvalidQueryException(vc.getErrors().encodePrettily());
                    }

                    metaDBService.remove(query, getQueryHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed remove request", e);
                    handleException(context, e);
                }
            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    public void getCollections(RoutingContext context) {
        LOGGER.debug("In get collections function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    // Takes no query and does no validation, so only authentication and service
                    // errors can reach the client.
                    metaDBService.getCollections(getQueryHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed get collection request", e);
                    handleException(context, e);
                }
            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    public void createCollection(RoutingContext context) {
        LOGGER.debug("In create collection function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    LOGGER.debug("Received create collection request with body: {}", context.getBodyAsString());
                    // createCollection and dropCollection build the same CollectionQuery from the
                    // body and differ only in which service call receives it.
                    Query query = new CollectionQuery().setBody(new JsonObject(context.getBodyAsString()))
                            .setAuthentication(auth.result())
                            .build();

                    ValidationContext vc = query.validate();
                    if (vc.hasErrors()) {
                        throw new InvalidQueryException(vc.getErrors().encodePrettily());
                    }

                    metaDBService.createCollection(query, getQueryHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed create collection", e);
                    handleException(context, e);
                }

            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    public void dropCollection(RoutingContext context) {
        LOGGER.debug("In drop collection function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    LOGGER.debug("Received drop collection request with body: {}", context.getBodyAsString());
                    Query query = new CollectionQuery().setBody(new JsonObject(context.getBodyAsString()))
                            .setAuthentication(auth.result())
                            .build();

                    ValidationContext vc = query.validate();
                    if (vc.hasErrors()) {
                        throw new InvalidQueryException(vc.getErrors().encodePrettily());
                    }

                    metaDBService.dropCollection(query, getQueryHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed drop collection", e);
                    handleException(context, e);
                }
            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    /**
     * Shared completion handler: a success sends the service result as-is with 200, and a failure
     * logs and sends 500 with the cause message, so service errors never produce a 4xx status.
     */
    private Handler<AsyncResult<Object>> getQueryHandler(RoutingContext context) {
        return handler -> {
            if (handler.succeeded()) {
                ApiUtil.sendResult(context, 200, handler.result());
            } else {
                LOGGER.error(handler.cause().getMessage());
                ApiUtil.sendError(context, 500, handler.cause().getMessage());
            }
        };
    }

    private void handleException(RoutingContext context, Exception e) {
        // Every branch answers 500 and only the body differs. An InvalidQueryException carries the
        // errors array text built by the handlers, which is decoded here so the client receives
        // the list as JSON rather than as a quoted string.
        if (e instanceof InvalidQueryException) {
            ApiUtil.sendError(context, 500, new JsonArray(e.getMessage()));
        } else if (e instanceof DecodeException) {
            // Body-parse errors replace the parser's details with a fixed message.
            ApiUtil.sendError(context, 500, "Failed to decode request body");
        } else {
            ApiUtil.sendError(context, 500, e.getMessage());
        }
    }
}
