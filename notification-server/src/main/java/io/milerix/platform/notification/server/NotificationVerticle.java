/*
 * Serves the notification API over HTTP or HTTPS. start first calls init to load the deployment
 * configuration into the two fields, then builds a router with a root status page plus the API
 * routes from registerRoutes, and finally setServer binds the server and completes or fails the
 * start future. init has to run first because both registerRoutes and setServer read those fields.
 */
package io.milerix.platform.notification.server;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.notification.server.controller.NotificationController;
import io.milerix.platform.notification.server.util.ControllerUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationVerticle extends AbstractVerticle {
	private final Logger LOGGER = LoggerFactory.getLogger(NotificationVerticle.class);
	/**
	 * Whole deployment configuration; passed on to the controller and used to derive
	 * controllerConfigs.
	 */
	private JsonObject platformConfigs;
	/**
	 * Server section extracted by ControllerUtil; holds the ssl flag, keystore settings and ports
	 * that setServer reads.
	 */
	private JsonObject controllerConfigs;

	@Override
	public void start(Future<Void> fut) {
		LOGGER.info("Initializing notification controller  ...");
		init();
		Router router = Router.router(vertx);
		// The root path sits outside the API prefix, so it gets no body handler or JSON
		// restriction and just returns an HTML line stamped with the current time.
		router.route("/").handler(routingContext -> {
			HttpServerResponse response = routingContext.response();
			response.putHeader("content-type", "text/html")
					.end(String.format("<h1>Notification controller service - %s</h1>", LocalDateTime.now()));
		});

		registerRoutes(router, platformConfigs, vertx);
		setServer(fut, router);
	}

	private void setServer(Future<Void> fut, Router router) {
		// Shared by both branches. Completing or failing fut is what tells Vert.x whether this
		// verticle deployed, so a bind failure fails the deployment with its cause.
		Handler<AsyncResult<HttpServer>> serverHandler = res -> {
			if (res.succeeded()) {
				LOGGER.info("Notification controller server started");
				fut.complete();
			} else {
				LOGGER.error("Notification controller Server failed to start. {}", res.cause().getMessage());
				fut.fail(res.cause());
			}
		};

		// ssl defaults to false when the key is absent. When it is true, the keystore path and
		// password must both be present or checkNotNull throws out of start.
		if (controllerConfigs.getBoolean("ssl", false)) {
			Preconditions.checkNotNull(controllerConfigs.getString("ssl.keystore.path"),
					"Notification controller server keystore path not provided.");
			Preconditions.checkNotNull(controllerConfigs.getString("ssl.keystore.password"),
					"Notification controller server keystore password not provided.");
			// The keystore path goes through CommonsUtil.resolveEnvVariableInPath before use,
			// while the password is used as given.
			HttpServer server = vertx.createHttpServer(new HttpServerOptions().setSsl(true).setKeyStoreOptions(
					new JksOptions().setPath(CommonsUtil.resolveEnvVariableInPath(controllerConfigs.getString("ssl.keystore.path")))
							.setPassword(controllerConfigs.getString("ssl.keystore.password"))));
			// HTTPS reads ssl.port with default 4443, while the plain branch reads port with
			// default 8080, so each mode has its own key.
			server.requestHandler(router::accept).listen(controllerConfigs.getInteger("ssl.port", 4443), serverHandler);
		} else {
			HttpServer server = vertx.createHttpServer();
			server.requestHandler(router::accept).listen(controllerConfigs.getInteger("port", 8080), serverHandler);
		}
	}

	/**
	 * Static and driven only by its arguments, so it needs no verticle instance; one controller is
	 * created here and shared by all routes.
	 */
	public static void registerRoutes(Router router, JsonObject platformConfigs, Vertx vertx) {
		NotificationController notificationController = new NotificationController(platformConfigs);

		// Catch-all under the prefix, added before the specific routes so its BodyHandler buffers
		// the body that the controller later reads with getBodyAsString; it also limits these
		// routes to JSON content types.
		router.route(ControllerUtil.getControllerApiPrefix() + "/*").handler(BodyHandler.create()).consumes("application/json")
				.produces("application/json");
		router.get(String.format("%s%s", ControllerUtil.getControllerApiPrefix(), "/ping"))
				.handler(routingContext -> ApiUtil.ping(routingContext));
		router.post(String.format("%s%s", ControllerUtil.getControllerApiPrefix(), "/subscribe"))
				.handler(notificationController::subscribe);
		router.put(String.format("%s%s", ControllerUtil.getControllerApiPrefix(), "/unsubscribe"))
				.handler(notificationController::unsubscribe);
		// The path parameter names declared in these patterns are read by name in the controller
		// handlers.
		router.get(String.format("%s%s", ControllerUtil.getControllerApiPrefix(), "/:entityType/:entityId/subscribers"))
				.handler(notificationController::getEntitySubscribers);
		router.delete(String.format("%s%s", ControllerUtil.getControllerApiPrefix(), "/subscriber/:userType/:userId"))
				.handler(notificationController::deleteUserSubscription);
		router.post(String.format("%s%s", ControllerUtil.getControllerApiPrefix(), "/publish"))
				.handler(notificationController::publish);
	}

	private void init() {
		// If no configuration object is available, checkNotNull stops start with the shown message
		// before any route or server is set up.
		this.platformConfigs = vertx.getOrCreateContext().config();
		Preconditions.checkNotNull(platformConfigs,
				"Platform configurations are not provided. Please provide it using '-conf <file.json>' option.");
		this.controllerConfigs = ControllerUtil.getControllerConfig(platformConfigs);
	}
}
