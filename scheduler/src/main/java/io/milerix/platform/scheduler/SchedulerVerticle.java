/*
 * Vert.x verticle that serves the scheduler's HTTP API. On start, init reads the platform
 * configuration, selects the scheduler section and creates the Quartz scheduler. Then a router is
 * built and an HTTP server listens on the configured port, default 8991. Deployment completes or
 * fails with the result of binding that port. Each home, submit, mongo-backup and mongo-restore
 * path is registered twice, once plain and once under "/scheduler", and both point to the same
 * SchedulerController handler.
 */
package io.milerix.platform.scheduler;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.server.controller.SchedulerController;
import io.milerix.platform.scheduler.service.SchedulerServiceUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

/**
 * This verticle handles requests for triggering scheduler.
 *
 */
public class SchedulerVerticle extends AbstractVerticle {

    static final Logger LOGGER = Logger.getLogger(SchedulerVerticle.class);

    private JsonObject platformConfigs;
    private JsonObject schedulerConfigs;

    /**
     * Initialization of the verticle -
     * 1. Register all routes with the router.
     */
    @Override
    public void start(final Future<Void> startFuture) throws Exception {

        // Initialize mandatory configurations
        init();

        Router router = Router.router(vertx);
        // Attached to every route, so the request body is read before handlers such as
        // handleSubmit run.
        router.route().handler(BodyHandler.create());
        registerRoutes(router);

        // startFuture is completed only in the listen callback, so the verticle counts as deployed
        // only once the port is bound; a bind error fails deployment with its cause.
        vertx.createHttpServer()
                .requestHandler(router::accept)
                .listen(schedulerConfigs.getInteger("port", 8991),
                        result -> {
                            if (result.succeeded()) {
                                startFuture.complete();
                            } else {
                                startFuture.fail(result.cause());
                            }
                        });
    }

    /**
     * Builds every path by putting getApiVersion() in front. If it returns "/v1", submit is served
     * at "/v1/submit" and at "/v1/scheduler/submit". Each call makes a new SchedulerController.
     */
    public static void registerRoutes(Router router) throws SchedulerException {
        final SchedulerController schedulerController = new SchedulerController();
        // Registered with route(), so any HTTP method on the version root reaches the home
        // handler.
        router.route(SchedulerServiceUtil.getApiVersion() + "/").handler(schedulerController::handleGetHome);

        // This wildcard route matches only requests under the version prefix whose content type is
        // application/json and which accept JSON. For those, it runs another BodyHandler before
        // the specific routes below.
        router.route(String.format("%s/%s", SchedulerServiceUtil.getApiVersion(), "*"))
                .handler(BodyHandler.create())
                .consumes("application/json")
                .produces("application/json");

        router.get(String.format("%s/%s", SchedulerServiceUtil.getApiVersion(), "ping"))
                .handler(ApiUtil::ping);
        router.get(SchedulerServiceUtil.getApiVersion() + Constants.API_HOME).handler(schedulerController::handleGetHome);
        router.post(SchedulerServiceUtil.getApiVersion() + Constants.API_SUBMIT).handler(schedulerController::handleSubmit);
        // Submit, backup and restore all use handleSubmit, so the path alone does not choose a
        // different handler.
        router.post(SchedulerServiceUtil.getApiVersion() + Constants.API_MONGO_BACKUP).handler(schedulerController::handleSubmit);
        router.post(SchedulerServiceUtil.getApiVersion() + Constants.API_MONGO_RESTORE).handler(schedulerController::handleSubmit);

        router.get(SchedulerServiceUtil.getApiVersion() + Constants.API_HOME_DUPLICATE).handler(schedulerController::handleGetHome);
        router.post(SchedulerServiceUtil.getApiVersion() + Constants.API_SUBMIT_DUPLICATE).handler(schedulerController::handleSubmit);
        router.post(SchedulerServiceUtil.getApiVersion() + Constants.API_MONGO_BACKUP_DUPLICATE).handler(schedulerController::handleSubmit);
        router.post(SchedulerServiceUtil.getApiVersion() + Constants.API_MONGO_RESTORE_DUPLICATE).handler(schedulerController::handleSubmit);

    }

    /**
     * Gets the mandatory configurations.
     */
    public void init() throws SchedulerException {
        // The config comes from the deployment context, so it is set only when the verticle is
        // deployed with configuration.
        this.platformConfigs = vertx.getOrCreateContext().config();
        Preconditions.checkNotNull(platformConfigs,
                "Platform configurations are not provided. Please provide it using '-conf <file.json>' option.");
        this.schedulerConfigs = CommonsUtil.getSchedulerServiceConfig(platformConfigs);
        Preconditions.checkNotNull(schedulerConfigs,
                "scheduler service configurations are not provided. Please check platform configurations file.");

        //create the Scheduler
        SchedulerServiceUtil.getScheduler();
    }
}
