/*
 * Starts one HTTP server that hosts several platform services on a single Vert.x router. start
 * calls init to load the deployment config, builds a PlatformController, and walks the
 * "server.group" array so that each named service registers its routes. It then adds the ping and
 * metrics routes, plus DBFS and billing routes on SAAS platforms. setServer binds the router to a
 * plain or SSL listener and completes the start future from the listen result. The per-service
 * config helpers overwrite each service's "port" with the server's own "port" value.
 */
package io.milerix.platform.server;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.engagementmetrics.EngagementMetricsVerticle;
import io.milerix.platform.messaging.MessagingVerticle;
import io.milerix.platform.metadb.server.MetaDBVerticle;
import io.milerix.platform.notification.server.NotificationVerticle;
import io.milerix.platform.scheduler.SchedulerVerticle;
import io.milerix.platform.security.SecurityVerticle;
import io.milerix.platform.server.controller.PlatformController;
import io.milerix.platform.server.util.ServerUtil;
import io.prometheus.client.hotspot.DefaultExports;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.web.Router;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerVerticle extends AbstractVerticle {

  private final Logger LOGGER = LoggerFactory.getLogger(ServerVerticle.class);
  /**
   * Full deployment config taken from the verticle context by init, then handed to the controller
   * and the config helpers.
   */
  private JsonObject platformConfigs;
  /**
   * Server section of platformConfigs, read for the group list, SSL settings and port; like
   * platformConfigs it stays null until init runs.
   */
  private JsonObject ServerConfig;

  static {
    // Export Hotspot JVM metrics to Prometheus Client Registry
    DefaultExports.initialize();
  }

  /**
   * Any exception thrown inside the try fails the start future and then ends the process with
   * status 1.
   */
  @Override
  public void start(Future<Void> fut) {
    LOGGER.info("Initializing the server ...");
    // Runs outside the try, so a missing-config NullPointerException from init propagates out of
    // start instead of reaching the exit path below.
    init();

    try {
      PlatformController platformController = new PlatformController(platformConfigs);

      Router router = Router.router(vertx);
      // Root route answers with an HTML banner that shows the current local time on each request.
      router.route("/").handler(routingContext -> {
        HttpServerResponse response = routingContext.response();
        response
            .putHeader("content-type", "text/html")
            .end(String.format("<h1>Milerix Platform Server - %s</h1>", LocalDateTime.now()));
      });

      //Get list of server groups
      JsonArray serverGroups = ServerConfig.getJsonArray("server.group");
      // A missing "server.group" makes getJsonArray return null, so size() throws and the catch
      // exits the process; a repeated name calls that service's registerRoutes again.
      for (int i = 0; i < serverGroups.size(); i++) {

        String group = serverGroups.getString(i);
        LOGGER.info(serverGroups.getString(i));

        switch (group) {
          case "messaging-service":
            MessagingVerticle.registerRoutes(router, getMessagingConfig(platformConfigs), vertx);
            break;
          case "metadb-service":
            MetaDBVerticle.registerRoutes(router, getMetaDBConfig(platformConfigs), vertx);
            break;
          case "notification-service":
            // The adjusted notification config is discarded here, and NotificationVerticle
            // receives the whole platformConfigs instead.
            getNotificationConfig(platformConfigs);
            NotificationVerticle.registerRoutes(router, platformConfigs, vertx);
            break;
          case "auth-service":
            // The security and scheduler helpers below run only for their port side effect,
            // because these registerRoutes calls take just the router.
            getSecurityConfig(platformConfigs);
            SecurityVerticle.registerRoutes(router);
            break;
          case "scheduler-service":
            getSchedulerConfig(platformConfigs);
            SchedulerVerticle.registerRoutes(router);
            break;
          case "engagement-metrics-service":
            JsonObject engagementMetricsConfig = getEMConfig(platformConfigs);
            EngagementMetricsVerticle.registerRoutes(router, engagementMetricsConfig);
            break;
          default:
            LOGGER.info("Server group not defined");
        }
      }

      // With a version prefix such as "/v1", this yields "/v1/ping"; the route is added whatever
      // groups are configured.
      router.get(String.format("%s/%s", ServerUtil.getApiVersion(),"ping"))
          .handler(ctx -> {
            ApiUtil.ping(ctx);
          });

      // SAAS-only endpoints
      if (CommonsUtil.isSAASPlatform()) {
        // The GET copy reads query parameters, while the POST copy below reads a JSON body.
        router.get(String.format("%s/%s", ServerUtil.getApiVersion(), "databricks/files/get"))
            .handler(platformController::copyFilesFromDbfs);
        router.post(String.format("%s/%s", ServerUtil.getApiVersion(), "databricks/files/put"))
            .handler(platformController::copyFilesToDbfs);
        router.post(String.format("%s/%s", ServerUtil.getApiVersion(), "saas/billing/refresh"))
            .handler(platformController::refreshBilling);
      }
      // Metrics are exposed on every deployment, SAAS or not.
      router.get(String.format("%s/%s", ServerUtil.getApiVersion(),"metrics"))
          .handler(platformController::metricsHandler);
      // listen completes asynchronously, so start returns before the server is bound and fut is
      // settled later by setServer's handler.
      setServer(fut, router);
    } catch (Exception ex) {
      LOGGER.error("Failed to initialize platform server", ex);
      fut.handle(Future.failedFuture(ex));
      System.exit(1);
    }
  }

  /**
   * Must run before anything reads platformConfigs or ServerConfig; Preconditions throws
   * NullPointerException with the given message when either is absent.
   */
  private void init() {
    platformConfigs = vertx.getOrCreateContext().config();
    Preconditions.checkNotNull(platformConfigs, "Platform configurations are not provided. Please provide " +
        "it using '-conf <file.json>' option.");
    ServerConfig = CommonsUtil.getPlatformServerConfig(platformConfigs);
    Preconditions.checkNotNull(ServerConfig, "Platform server configurations are not provided. " +
        "Please check platform configurations file.");
  }

  /**
   * Completes at once, without closing the HTTP server in this method.
   */
  @Override
  public void stop(Future<Void> fut) {
    LOGGER.info("Stopping platform server ...");
    fut.handle(Future.succeededFuture());
  }

  private void setServer(Future<Void> fut, Router router) {

    // One result handler serves both branches, turning the listen outcome into completion or
    // failure of the start future.
    Handler<AsyncResult<HttpServer>> serverHandler = res -> {
      if (res.succeeded()) {
        LOGGER.info("Platform server started");
        fut.complete();
      } else {
        LOGGER.error("Platform Server failed to start. {}", res.cause().getMessage());
        fut.fail(res.cause());
      }
    };

    // "ssl" defaults to false. When true, a missing keystore path or password throws here, which
    // start's catch turns into a failed future and exit.
    if (ServerConfig.getBoolean("ssl", false)) {

      Preconditions.checkNotNull(ServerConfig.getString("ssl.keystore.path"),
          "Platform server keystore path not provided.");
      Preconditions.checkNotNull(ServerConfig.getString("ssl.keystore.password"),
          "Platform server keystore password not provided.");

      // The keystore path goes through resolveEnvVariableInPath before use. SSL listens on
      // "ssl.port" (default 4443), plain HTTP on "port" (default 8080), yet the service configs
      // are always given the "port" value.
      vertx.createHttpServer(new HttpServerOptions()
          .setSsl(true)
          .setKeyStoreOptions(new JksOptions()
              .setPath(CommonsUtil.resolveEnvVariableInPath(ServerConfig.getString("ssl.keystore.path")))
              .setPassword(ServerConfig.getString("ssl.keystore.password"))
          ))
          .requestHandler(router::accept)
          .listen(ServerConfig.getInteger("ssl.port", 4443), serverHandler);
    } else {
      vertx.createHttpServer()
          .requestHandler(router::accept)
          .listen(ServerConfig.getInteger("port", 8080), serverHandler);
    }
  }

  private JsonObject getMessagingConfig(JsonObject platformConfigs) {
    JsonObject messagingConfig = CommonsUtil.getMessagingServiceConfig(platformConfigs);
    changePort(messagingConfig);
    return messagingConfig;
  }

  private JsonObject getMetaDBConfig(JsonObject platformConfigs) {
    JsonObject metadbConfig = CommonsUtil.getMetaDBServiceConfig(platformConfigs);
    changePort(metadbConfig);
    return metadbConfig;
  }

  private JsonObject getNotificationConfig(JsonObject platformConfigs) {
    JsonObject notificationConfig = CommonsUtil.getNotificationServiceConfig(platformConfigs);
    // Notification needs the port both inside its "controller" object and at top level; a config
    // without "controller" makes getJsonObject return null and throws here.
    notificationConfig.getJsonObject("controller").put("port", ServerConfig.getValue("port"));
    notificationConfig.put("port", ServerConfig.getValue("port"));
    return notificationConfig;
  }

  private JsonObject getSecurityConfig(JsonObject platformConfigs) {
    JsonObject authServiceConfig = CommonsUtil.getAuthServiceConfig(platformConfigs);
    changePort(authServiceConfig);
    return authServiceConfig;
  }

  private JsonObject getSchedulerConfig(JsonObject platformConfigs) {
    JsonObject schedulerConfig = CommonsUtil.getSchedulerConfig(platformConfigs);
    changePort(schedulerConfig);
    return schedulerConfig;
  }

  /**
   * Copies ServerConfig's raw "port" value, so a config with no "port" stores null rather than the
   * 8080 listener default.
   */
  private void changePort(JsonObject selectedJsonObjectConfig){
    selectedJsonObjectConfig.put("port", ServerConfig.getValue("port"));
  }

  private JsonObject getEMConfig(JsonObject platformConfigs) {
    JsonObject emConfig = CommonsUtil.getEMConfig(platformConfigs);
    changePort(emConfig);
    return emConfig;
  }
}
