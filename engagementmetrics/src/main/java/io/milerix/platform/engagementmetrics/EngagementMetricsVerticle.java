/*
 * A Vert.x verticle that serves the engagement metrics HTTP API. On start it loads the service's
 * section of the platform configuration and gets a Mongo client. It then builds a router with a
 * status page, CORS and JSON body handling, and GET and PUT routes that each hand off to a
 * controller method. Last, it starts a plain or TLS HTTP server and completes or fails the start
 * future. init must run before registerRoutes and setServer, because both read
 * engagementMetricsConfig. The static map is shared with the aggregate controller and is replaced
 * on each registerRoutes call.
 */
package io.milerix.platform.engagementmetrics;

import static com.google.common.base.Preconditions.checkNotNull;
import static io.milerix.platform.common.util.CommonsUtil.resolveEnvVariableInPath;
import static io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil.getApiPrefix;
import static io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil.getApiVersion;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.engagementmetrics.controller.EngagementMetricsAggregateAPIController;
import io.milerix.platform.engagementmetrics.controller.EngagementMetricsJobsController;
import io.milerix.platform.engagementmetrics.controller.EngagementMetricsSourceController;
import io.milerix.platform.engagementmetrics.controller.EngagementMetricsTableController;
import io.milerix.platform.engagementmetrics.controller.EngagementMetricsTimelineController;
import io.milerix.platform.engagementmetrics.controller.EngagementMetricsUserController;
import io.milerix.platform.engagementmetrics.dto.ServerAggregatedResponseDTO;
import io.milerix.platform.metadb.core.async.repository.MongoDBClient;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;

import java.time.LocalDateTime;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsVerticle extends AbstractVerticle {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsVerticle.class);
    private JsonObject platformConfigs;
    private JsonObject engagementMetricsConfig;
    private MongoClient mongoClient;
    /**
     * Static, and assigned only inside registerRoutes, so each call swaps in a new empty map. A
     * controller built by an earlier call keeps its own reference to the old map.
     */
    private static ConcurrentHashMap<String, ServerAggregatedResponseDTO> concurrentHashMap;

    @Override
    public void start(Future<Void> fut) {

        LOGGER.info("Initializing Engagement Metrics verticle  ...");
        // Called outside the try, so a NullPointerException from a failed checkNotNull leaves
        // start directly and reaches the deployer instead of the System.exit branch below.
        init();
        try {
            // Create a router object.
            Router router = Router.router(vertx);
            // Bind "/" to a simple status page.
            router.route("/").handler(routingContext -> {
                HttpServerResponse response = routingContext.response();
                response
                        .putHeader("content-type", "text/html")
                        .end(String.format("<h1>Engagement metrics controller - %s</h1>", LocalDateTime.now()));
            });

            // Register various routes based on the request
            registerRoutes(router, engagementMetricsConfig);
            // listen is asynchronous, so only errors thrown while building the server land in the
            // catch. A bind failure reaches fut through getServerHandler instead.
            setServer(fut, router);

        } catch (Exception ex) {
            LOGGER.error("Failed to initialize engagement metrics service", ex);
            // Any synchronous failure here, such as a missing keystore setting, ends the whole JVM
            // with status 1 rather than failing only this deployment.
            System.exit(1);
        }
    }

    /**
     * Chooses TLS when "ssl" is true, defaulting to false. The keys are flat strings containing
     * dots, read from the same config object, not nested objects. For example, {"ssl": true} with
     * no "ssl.keystore.path" makes checkNotNull throw, and start exits. TLS listens on "ssl.port"
     * (default 4443), plain HTTP on "port" (default 8080).
     */
    private void setServer(Future<Void> fut, Router router) {
        // Create the HTTP server and pass the "accept" method to the request handler.
        if (engagementMetricsConfig.getBoolean("ssl", false)) {
            checkNotNull(engagementMetricsConfig.getString("ssl.keystore.path"), "Engagement Metrics controller server keystore path not provided.");
            checkNotNull(engagementMetricsConfig.getString("ssl.keystore.password"), "Engagement Metrics controller server keystore password not provided.");

            // Only the keystore path goes through resolveEnvVariableInPath. The password is passed
            // exactly as configured.
            vertx
                    .createHttpServer(
                            new HttpServerOptions()
                                    .setSsl(true)
                                    .setKeyStoreOptions(
                                            new JksOptions()
                                                    .setPath(resolveEnvVariableInPath(engagementMetricsConfig.getString("ssl.keystore.path")))
                                                    .setPassword(engagementMetricsConfig.getString("ssl.keystore.password"))
                                    ))
                    .requestHandler(router::accept)
                    .listen(engagementMetricsConfig.getInteger("ssl.port", 4443), getServerHandler(fut));
        } else {
            vertx.createHttpServer()
                    .requestHandler(router::accept)
                    .listen(engagementMetricsConfig.getInteger("port", 8080), getServerHandler(fut));
        }
    }

    /**
     * Bridges the listen result to the start future. On failure the cause is both logged and
     * passed to fail, so the deployer sees the same exception.
     */
    private Handler<AsyncResult<HttpServer>> getServerHandler(Future<Void> fut) {

        return result -> {
            if (result.succeeded()) {
                LOGGER.info("Engagement metrics controller server started");
                fut.complete();
            } else {
                LOGGER.error("Engagement metrics controller Server failed to start. {}", result.cause().getMessage());
                fut.fail(result.cause());
            }
        };
    }


    /**
     * Registers the CORS and body handlers and all engagement metrics API routes on the given router.
     */
    public static void registerRoutes(Router router, JsonObject engagementMetricsConfig) {
        // Every controller receives the same config object. The aggregate controller also receives
        // the shared map.
        EngagementMetricsUserController userController = new EngagementMetricsUserController(engagementMetricsConfig);
        EngagementMetricsSourceController sourceController = new EngagementMetricsSourceController(engagementMetricsConfig);
        EngagementMetricsTableController tableController = new EngagementMetricsTableController(engagementMetricsConfig);
        EngagementMetricsJobsController jobsController = new EngagementMetricsJobsController(engagementMetricsConfig);
        // A fresh map on every call, so cached aggregate data never carries over from an earlier
        // router setup.
        concurrentHashMap=new ConcurrentHashMap<>();
        EngagementMetricsAggregateAPIController aggregatedController=new EngagementMetricsAggregateAPIController(engagementMetricsConfig,concurrentHashMap);
        EngagementMetricsTimelineController timelineController= new EngagementMetricsTimelineController(engagementMetricsConfig);

        // Apply CORS configuration
        router.route().handler(CorsHandler.create("*")
                .allowedMethod(HttpMethod.GET)
                .allowedMethod(HttpMethod.POST)
                .allowedMethod(HttpMethod.PUT)
                .allowedMethod(HttpMethod.OPTIONS)
                .allowedHeader("Access-Control-Allow-Method")
                .allowedHeader("Access-Control-Allow-Origin")
                .allowedHeader("Access-Control-Allow-Credentials")
                .allowedHeader("Authorization")
                .allowedHeader("Content-Type"));

        // Apply Content Type
        router.route(getApiVersion() + "/*")
                .handler(BodyHandler.create())
                .consumes("application/json")
                .produces("application/json");

        // Configure routes
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "ping"))
                .handler(ctx -> ApiUtil.ping(ctx));
        // Each path has the form getApiVersion()/getApiPrefix()/suffix. These routes are added
        // after the CORS and body routes, and Vert.x tries routes in the order they were added, so
        // those handlers run first and pass the request on.
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "timeline"))
                .handler(timelineController::getAllTimelineFaceValue);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "user/active"))
                .handler(userController::getActiveUsers);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "user/roles"))
                .handler(userController::getActiveUsersByRole);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "user/user-count"))
                .handler(userController::getTotalAndActiveUsersByRoleCount);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "trends/table-data-jobs-count"))
                .handler(tableController::getDataTableJobsCount);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "jobs/records"))
                .handler(jobsController::getRecords);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "jobs/jobStatus"))
                .handler(jobsController::getJobStatus);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "jobs/artifacts"))
                .handler(jobsController::getTopLevelArtifacts);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "jobs/workflows"))
                .handler(jobsController::getPopularWorkflows);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "jobs/active-domain/workflows"))
                .handler(jobsController::getActiveDomains);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "jobs/most-popular/pipeline"))
                .handler(jobsController::getMostPopularPipelines);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "source/popular"))
                .handler(sourceController::getPopularDataSources);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "data/source-subtype"))
                .handler(sourceController::getSourceSubtypes);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "data/job-type"))
                .handler(jobsController::getJobTypes);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "data/pipelines"))
                .handler(sourceController::getPipelines);
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "data/workflows"))
                .handler(sourceController::getWorkflows);
        // The aggregate response is served by the same controller that received the shared map.
        router.get(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "data/aggregate"))
                .handler(aggregatedController::getDataAggregatedResponse);
        // The only non-GET route. It goes to the same aggregate controller instance, so it works
        // on the same map that the data/aggregate route reads.
        router.put(String.format("%s/%s/%s", getApiVersion(), getApiPrefix(), "cache"))
                .handler(aggregatedController::updateConcurrentHashMap);
    }

    /**
     * Each step depends on the one before it: the platform config, then its
     * "engagement-metrics-service" object, then the Mongo client. Each null check throws a
     * NullPointerException carrying the given message.
     */
    private void init() {
        platformConfigs = CommonsUtil.getPlatformConfig();
        checkNotNull(platformConfigs, "Platform configurations are not provided. Please provide it using '-conf <file.json>' option.");

        engagementMetricsConfig = platformConfigs.getJsonObject("engagement-metrics-service");
        checkNotNull(engagementMetricsConfig, "Please provide engagement metrics configurations");

        // The client comes from the MongoDBClient singleton and is only checked for null here.
        mongoClient = MongoDBClient.getInstance();
        checkNotNull(mongoClient, "Mongo connection failed!!!");
        LOGGER.debug("initialization for mongoClient completed successfully");
    }

}
