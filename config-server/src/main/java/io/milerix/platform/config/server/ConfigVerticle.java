/*
 * Starts the config service's HTTP server. It reads the deployment config, maps the ping path, the
 * root path and each /api/v1/conf endpoint to a ConfigController method, and then listens on the
 * configured port. start calls init first because the port comes from the field that init fills.
 * The start future completes or fails with the result of listen.
 */
package io.milerix.platform.config.server;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.config.server.controller.ConfigController;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigVerticle extends AbstractVerticle {
       
	private static final Logger logger = LoggerFactory.getLogger(ConfigVerticle.class);

	/**
	 * Filled by init from the deployment config; it is null until start runs.
	 */
	private JsonObject configServiceConfigs;

	public ConfigVerticle() {
	}

	private void setRouter(Router router) {
		final ConfigController handler = new ConfigController();
		router.route("/ping").handler(handler::healthCheck);
		// Registered before the per-endpoint routes because Vert.x tries routes in registration
		// order, so the body is read before a controller method maps it to JSON.
		router.route("/api/v1/conf/*").handler(BodyHandler.create()).consumes("application/json")
				.produces("application/json");
		router.route("/").handler(handler::landingPage);
		
		router.post("/api/v1/conf/merge").handler(handler::merge);
		
		router.post("/api/v1/conf/discovery").handler(handler::discovery);

		router.put("/api/v1/conf/add").handler(handler::add);

		router.post("/api/v1/conf/update").handler(handler::update);

		router.delete("/api/v1/conf/delete").handler(handler::delete);

		router.post("/api/v1/conf/get").handler(handler::get);

	}

	@Override
	public void start(Future<Void> fut) {
		init();
		Router router = Router.router(vertx);
		setRouter(router);
		HttpServer server = vertx.createHttpServer();
		// Falls back to port 3012 when the config has no "port" entry.
		server.requestHandler(router::accept).listen(configServiceConfigs.getInteger("port", 3012),
				result -> {
					if (result.succeeded()) {
						fut.complete();
					} else {
						fut.fail(result.cause());
					}
				});
	}

	/**
	 * Each checkNotNull throws NullPointerException with its message, so a missing config aborts
	 * start before any route or server is created.
	 */
	private void init() {
		JsonObject configServiceConfiguration = vertx.getOrCreateContext().config();
		Preconditions.checkNotNull(configServiceConfiguration, "Configuration file for config service is not provided. Please provide it using '-conf <file.json>' option.");
		configServiceConfigs = CommonsUtil.getConfigServiceConfig(configServiceConfiguration);
		Preconditions.checkNotNull(configServiceConfigs, "Unable to retrieve config service configurations. Please check config service configuration file.");
	}

	public void main(String[] args) {
	}
}
