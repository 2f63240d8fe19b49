/*
 * Implements the configuration HTTP handlers on Vert.x. The get, add, delete and update handlers
 * all follow the same path: resolve a file path from the request's config_type and component
 * through ConfigServiceUtil.getResourcePath, take the token from the Authorization header, obtain
 * a Parser for that path from ParserFactory and delegate to it. Whatever Response comes back, or
 * an error Response built in the catch block, is then written as chunked JSON. Merge first forces
 * the source path under Constants.IW_HOME and rejects anything that resolves outside it, then
 * hands the whole batch to ConfigServiceUtil.mergeValue. Health check and landing page return
 * fixed text.
 */
package io.milerix.platform.config.core.service;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.config.common.model.RequestType;
import io.milerix.platform.config.common.model.Status;
import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.MergeConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.milerix.platform.config.common.model.response.MergeResponse;
import io.milerix.platform.config.common.model.response.Response;
import io.milerix.platform.config.common.util.Constants;
import io.milerix.platform.config.core.parser.ParserFactory;
import io.milerix.platform.config.core.parser.api.Parser;
import io.milerix.platform.config.core.util.ConfigServiceUtil;
import io.milerix.platform.metadb.core.sync.service.MetaDBService;
import io.milerix.platform.metadb.core.sync.service.MetaDBServiceFactory;
import io.vertx.core.http.HttpHeaders;
import io.vertx.ext.web.RoutingContext;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServiceImpl implements ConfigService {

    private static final Logger logger = LoggerFactory.getLogger(ConfigServiceImpl.class);
    private static MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

    public ConfigServiceImpl() {
    }

    @Override
    public void discovery(final RoutingContext routingContext) {
        // The JSON write below runs only if the response has not already been ended, so whether
        // any "hello" body follows depends on what ApiUtil.sendError does with the response.
        ApiUtil.sendError(routingContext, 500, "Discovery api is not ready to be used.");
        if (!routingContext.response().ended()) {
            routingContext.response().setChunked(true).putHeader("content-type", "application/json").write("hello").end();
        }
    }

    @Override
    public void get(final RoutingContext routingContext, GetConfigRequest getConfigRequest) {
        logger.info("GET Request with Body: {}", getConfigRequest.toJsonObject().toString());

        Response response = new Response();

        // This runs outside the try block, so an exception here is not turned into an error
        // Response. It returns null when config_type has no entry in filePathMap, and that null is
        // then passed to ParserFactory.
        String resourcePath = ConfigServiceUtil.getResourcePath(getConfigRequest.toJsonObject());

        // Use parser based on resource type
        try {
            // A missing Authorization header makes getHeader return null, and the resulting
            // NullPointerException is caught below and reported as a failure. replace removes
            // every "Bearer " occurrence, so "Bearer abc" becomes "abc", while a header without
            // the prefix passes through unchanged.
            String authToken = routingContext.request().getHeader("Authorization").replace("Bearer ", "");
            Parser parser = new ParserFactory().getInstance(resourcePath, authToken);
            // The parser's Response replaces the empty one wholesale. If anything above throws,
            // the Response created earlier is the one that receives the error.
            response = parser.get(getConfigRequest);
        } catch (Exception e) {
            logger.error("error: ", e);

            io.milerix.platform.config.common.model.Error error = new io.milerix.platform.config.common.model.Error();
            // Only get includes the exception message in the error text; add, delete and update
            // report just the resource path.
            error.setError(String.format("Failed to get instance for resource: %s. \n " +
                    "Error Message: %s", resourcePath, e.getMessage()))
                    .setRequest(RequestType.GET)
                    .setKey(getConfigRequest.getKey());
            // A failure still ends with a normal JSON write below rather than an HTTP error
            // status, so clients must check the status field.
            response.addError(error);
            response.setStatus(Status.FAILURE);
        }

        // Send response
        routingContext.response().setChunked(true)
                .putHeader("content-type", "application/json")
                .write(response.toString())
                .end();
    }

    @Override
    public void add(final RoutingContext routingContext, AddConfigRequest addConfigRequest) {
        logger.info("ADD Request with Body: {}", addConfigRequest.toJsonObject().toString());

        Response response = new Response();

        String resourcePath = ConfigServiceUtil.getResourcePath(addConfigRequest.toJsonObject());

        // Use parser based on resource type
        try {
            // Same header handling as get: a missing header fails inside the try, and every
            // "Bearer " substring is stripped.
            String authToken = routingContext.request().getHeader("Authorization").replace("Bearer ", "");
            Parser parser = new ParserFactory().getInstance(resourcePath, authToken);
            response = parser.add(addConfigRequest);
        } catch (Exception e) {
            io.milerix.platform.config.common.model.Error error = new io.milerix.platform.config.common.model.Error();
            // The exception itself is dropped here: it is neither logged nor placed in the
            // message, so only the resource path reaches the client.
            error.setError(String.format("Failed to get instance for resource: %s.", resourcePath)).setRequest(RequestType.ADDITION);
            response.addError(error);
            response.setStatus(Status.FAILURE);
        }

        // Send response
        routingContext.response().setChunked(true)
                .putHeader("content-type", "application/json")
                .write(response.toJsonObject().toString())
                .end();
    }

    @Override
    public void delete(final RoutingContext routingContext, DeleteConfigRequest deleteConfigRequest) {
        logger.info("DELETE Request with Body: {}", deleteConfigRequest.toJsonObject().toString());

        Response response = new Response();

        String resourcePath = ConfigServiceUtil.getResourcePath(deleteConfigRequest.toJsonObject());

        // Use parser based on resource type
        try {
            String authToken = routingContext.request().getHeader("Authorization").replace("Bearer ", "");
            Parser parser = new ParserFactory().getInstance(resourcePath, authToken);
            response = parser.delete(deleteConfigRequest);
        } catch (Exception e) {
            io.milerix.platform.config.common.model.Error error = new io.milerix.platform.config.common.model.Error();
            error.setError(String.format("Failed to get instance for resource: %s.", resourcePath)).setRequest(RequestType.DELETE);
            response.addError(error);
            response.setStatus(Status.FAILURE);
        }

        // Send response
        routingContext.response().setChunked(true)
                .putHeader("content-type", "application/json")
                .write(response.toJsonObject().toString())
                .end();
    }

    @Override
    public void update(final RoutingContext routingContext, UpdateConfigRequest updateConfigRequest) {
        logger.info("UPDATE Request with Body: {}", updateConfigRequest.toJsonObject().toString());

        Response response = new Response();

        String resourcePath = ConfigServiceUtil.getResourcePath(updateConfigRequest.toJsonObject());

        // Use parser based on resource type
        try {
            String authToken = routingContext.request().getHeader("Authorization").replace("Bearer ", "");
            Parser parser = new ParserFactory().getInstance(resourcePath, authToken);
            response = parser.update(updateConfigRequest);
        } catch (Exception e) {
            io.milerix.platform.config.common.model.Error error = new io.milerix.platform.config.common.model.Error();
            error.setError(String.format("Failed to get instance for resource: %s.", resourcePath)).setRequest(RequestType.UPDATE);
            response.addError(error);
            response.setStatus(Status.FAILURE);
        }

        // Send response
        routingContext.response().setChunked(true)
                .putHeader("content-type", "application/json")
                .write(response.toJsonObject().toString())
                .end();
    }

    @Override
    public void merge(final RoutingContext routingContext, MergeConfigRequest mergeConfigRequest) {
        MergeResponse responseObject = new MergeResponse();
        // Every "$IW_HOME" occurrence is removed and the remainder is appended to
        // Constants.IW_HOME. "$IW_HOME/conf/a.json" becomes IW_HOME followed by "/conf/a.json",
        // and a bare "/conf/a.json" ends up at the same place.
        String sourcePath = Constants.IW_HOME + mergeConfigRequest.getSourcePath().replace("$IW_HOME", "");
        // Plain concatenation can still climb out through ".." segments, so the normalized result
        // is checked before any file is touched.
        if (!isInsideIwHome(sourcePath)) {
            ApiUtil.sendError(routingContext, 400, "Source path must be located inside IW_HOME.");
            return;
        }
        // mergeValue reads the source path from the request, so the rewritten path must be stored
        // back before that call.
        mergeConfigRequest.setSourcePath(sourcePath);

        // Call Service Layer Merge Operation
        try {
            // Individual item failures are collected inside mergeValue and do not throw. Only
            // exceptions that escape it, for example from parser creation or the final write,
            // produce the 500 below.
            responseObject = ConfigServiceUtil.mergeValue(mergeConfigRequest);
        } catch (Exception e) {
            ApiUtil.sendError(routingContext, 500, e.getMessage());
            return;
        }

        // Send response
        routingContext.response().setChunked(true)
                .putHeader("content-type", "application/json")
                .write(responseObject.toJsonObject().toString())
                .end();
    }

    /**
     * Both paths are made absolute and normalized lexically, and Path.startsWith compares whole
     * name elements. With base /x/home, "/x/home/../etc" normalizes to /x/etc and fails, and a
     * sibling /x/homeother also fails even though its string starts with the base string.
     */
    private static boolean isInsideIwHome(String sourcePath) {
        try {
            Path base = Paths.get(String.valueOf(Constants.IW_HOME)).toAbsolutePath().normalize();
            Path resolved = Paths.get(sourcePath).toAbsolutePath().normalize();
            return resolved.startsWith(base);
        } catch (InvalidPathException e) {
            // An unparseable path, for example one containing a NUL character, is treated as
            // outside, so merge answers 400.
            return false;
        }
    }

    @Override
    public void healthCheck(final RoutingContext routingContext) {
        // Not chunked: end("pong") sets the body and closes the response in one call.
        routingContext.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "text/html")
                .end("pong");
    }

    @Override
    public void landingPage(final RoutingContext routingContext) {
        // Static HTML greeting served without reading any request data.
        routingContext.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "text/html")
                .end("<h1>Welcome to Milerix Configuration Service</h1>");
    }

}
