/*
 * Serves HTTP handlers for DBFS file copies, a billing refresh and a Prometheus metrics scrape.
 * Each DBFS handler first authenticates through ApiUtil.doAuthentication with the shared
 * AuthenticationService and answers 401 on failure. It then runs the copy inside executeBlocking
 * on a newly created Vertx instance, mapping success to 200 and any failure message to 500.
 * refreshBilling runs a shell script inside a blocking task and replies from that task.
 * metricsHandler concatenates two Prometheus text exports into one response.
 */
package io.milerix.platform.server.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.cli.CopyFilesResponse;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.cli.DBFSCLI;
import io.milerix.platform.notification.server.controller.NotificationController;
import io.milerix.platform.server.domain.DbfsFilesRequest;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;
import io.vertx.micrometer.backends.BackendRegistries;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformController {

  /**
   * Built once in the constructor and shared by both DBFS handlers.
   */
  AuthenticationService authService;
  private final Logger LOGGER = LoggerFactory.getLogger(NotificationController.class);

  public PlatformController(JsonObject platformConfigs) {
    authService = new AuthenticationServiceImpl(new ServiceContext(), platformConfigs);
  }

  /**
   * Builds the request from query parameters: source_path, target_path, dbfs_host, dbfs_token,
   * overwrite and recursive.
   */
  public void copyFilesFromDbfs(RoutingContext routingContext) {
    LOGGER.debug("In copyFilesFromDbfs function");
    ApiUtil.doAuthentication(routingContext, authService, auth -> {
      if (auth.succeeded()) {
        // Vertx.vertx() makes a separate instance on each call; the copy runs on its worker pool,
        // and the second lambda gets the outcome.
        Vertx.vertx().executeBlocking(
            future -> {
              try {
                DbfsFilesRequest request = new DbfsFilesRequest();
                request.setSourcePath(routingContext.request().getParam("source_path"));
                request.setTargetPath(routingContext.request().getParam("target_path"));
                request.setDbfsHost(routingContext.request().getParam("dbfs_host"));
                request.setDbfsToken(routingContext.request().getParam("dbfs_token"));

                // Any present value other than "false" (any case) means true, so "no" gives true
                // and "FALSE" gives false; an absent parameter leaves the request's own default.
                String overwrite = routingContext.request().getParam("overwrite");
                if (overwrite != null) {
                  request.setOverwrite(!overwrite.equalsIgnoreCase("false"));
                }
                String recursive = routingContext.request().getParam("recursive");
                if (recursive != null) {
                  request.setRecursive(!recursive.equalsIgnoreCase("false"));
                }

                // All validation messages are joined with commas into one exception, which the
                // catch turns into the 500 response body.
                ValidationContext vc = request.validate();
                if (vc.hasErrors()) {
                  throw new RuntimeException(
                      vc.getErrorList().stream()
                          .map(v -> v.getMessage())
                          .collect(Collectors.joining(",")));
                }
                DBFSCLI dbfsUtil = new DBFSCLI(request.getDbfsHost(), request.getDbfsToken());
                CopyFilesResponse copyFilesResponse = dbfsUtil.copyFilesFromDbfs(request.getSourcePath(), request.getTargetPath());
                // The CopyFilesResponse object becomes the 200 payload through sendResult.
                future.handle(Future.succeededFuture(copyFilesResponse));
              } catch (Exception e) {
                LOGGER.error(e.getMessage());
                future.handle(Future.failedFuture(e));
              }
            },
            asyncResult -> {
              if (asyncResult.succeeded()) {
                ApiUtil.sendResult(routingContext, HttpURLConnection.HTTP_OK, asyncResult.result());
              } else {
                ApiUtil.sendError(routingContext, HttpURLConnection.HTTP_INTERNAL_ERROR,
                    asyncResult.cause().getMessage());
              }
            });
      } else {
        // The authentication failure's cause message is returned with 401.
        ApiUtil.sendError(routingContext, HttpURLConnection.HTTP_UNAUTHORIZED, auth.cause().getMessage());
      }
    });
  }

  public void copyFilesToDbfs(RoutingContext routingContext) {
    LOGGER.debug("In copyFilesToDbfs function");
    ApiUtil.doAuthentication(routingContext, authService, auth -> {
      if (auth.succeeded()) {
        Vertx.vertx().executeBlocking(
            future -> {
              try {
                // The whole JSON body is mapped onto DbfsFilesRequest, so the field names must
                // match its properties. A missing or non-mapping body throws, and the catch turns
                // that into a 500 response.
                DbfsFilesRequest request = routingContext.getBodyAsJson().mapTo(DbfsFilesRequest.class);
                ValidationContext vc = request.validate();
                if (vc.hasErrors()) {
                  throw new RuntimeException(
                      vc.getErrorList().stream().
                          map(v -> v.getMessage()).
                          collect(Collectors.joining(",")));

                } else {
                  DBFSCLI dbfsUtil = new DBFSCLI(request.getDbfsHost(), request.getDbfsToken());
                  dbfsUtil.copyFilesToDbfs(request.getSourcePath(), request.getTargetPath());
                  // Replies with a fixed message; copyFilesToDbfs's return value, if any, is not
                  // used.
                  future.handle(Future.succeededFuture("Successfully copied files from source to target"));
                }
              } catch (Exception e) {
                LOGGER.error(e.getMessage());
                future.handle(Future.failedFuture(e));
              }
            },
            asyncResult -> {
              if (asyncResult.succeeded()) {
                ApiUtil.sendResult(routingContext, HttpURLConnection.HTTP_OK, asyncResult.result());
              } else {
                ApiUtil.sendError(routingContext, HttpURLConnection.HTTP_INTERNAL_ERROR,
                    asyncResult.cause().getMessage());
              }
            });
      } else {
        ApiUtil.sendError(routingContext, HttpURLConnection.HTTP_UNAUTHORIZED, auth.cause().getMessage());
      }
    });

  }

  /**
   * Runs a script at getIWHome() + "/lib/metering/start.sh" through "bash -c". This method does no
   * authentication step, unlike the DBFS handlers.
   */
  public void refreshBilling(RoutingContext context) {
    Vertx.vertx().executeBlocking(
        future -> {
          try {
            String scriptPath = String.format("%s/%s", CommonsUtil.getIWHome(), "lib/metering/start.sh");
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", scriptPath);
            Process process = pb.start();

            BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(process.getInputStream()));

            BufferedReader stdError = new BufferedReader(new
                InputStreamReader(process.getErrorStream()));
            // read the output from the command
            LOGGER.info("Billing script out: ");

            String s = null;
            StringBuilder error = new StringBuilder();
            // Stdout is read to its end first and only logged; stderr is read next and also
            // collected as the possible error body.
            while ((s = stdInput.readLine()) != null) {
              LOGGER.info("stdInput:" + s);
            }

            LOGGER.info("Billing script error: ");
            while ((s = stdError.readLine()) != null) {
              error.append(s);
              LOGGER.info("stdInput:" + s);
            }
            // exitValue throws IllegalThreadStateException on a running process, so waitFor must
            // come first.
            process.waitFor();
            // Success needs both an empty stderr and exit code 0; for example, exit 0 with one
            // warning line on stderr still yields 500 carrying that line.
            if (error.toString().isEmpty() && process.exitValue() == 0) {
              ApiUtil.sendResult(context, HttpURLConnection.HTTP_OK, "Successfully refresh billing script");
            } else {
              ApiUtil.sendError(context, HttpURLConnection.HTTP_INTERNAL_ERROR, error.toString());
            }
          } catch (Exception e) {
            LOGGER.error("Failed to run billing script");
            // The response is sent from inside the blocking task, which is why the completion
            // handler below is empty.
            ApiUtil.sendError(context, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
          }
        },
        ar -> {
        }
    );
  }

  /**
   * Repeated name[] query parameters select metric families from the default CollectorRegistry,
   * where the JVM exports from ServerVerticle's static block live; with none given, the empty set
   * returns every family.
   */
  public void metricsHandler(RoutingContext context) {
    try {

      StringWriter writer = new StringWriter();
      TextFormat.write004(
          writer,
          CollectorRegistry.defaultRegistry.filteredMetricFamilySamples(
              new HashSet<>(context.request().params().getAll("name[]"))
          )
      );
      // This string holds the CollectorRegistry export; the name filter applies only to this part.
      String vertxMetrics = writer.getBuffer().toString();

      // The default Micrometer backend registry must be a PrometheusMeterRegistry; otherwise the
      // cast throws and the catch handles it.
      PrometheusMeterRegistry prometheusMeterRegistry = (PrometheusMeterRegistry) BackendRegistries.getDefaultNow();
      String promClientMetrics = prometheusMeterRegistry.scrape();
      context.response()
          .setStatusCode(HttpURLConnection.HTTP_OK)
          .putHeader("Content-Type", "text/plain; version=0.0.4; charset=utf-8")
          .end(String.format("%s%s", vertxMetrics, promClientMetrics));
    } catch (Exception e) {
      LOGGER.error("Failed to get metrics", e);
      // Any failure still answers 200 with an empty body, and the cause appears only in the log.
      context.response()
          .setStatusCode(HttpURLConnection.HTTP_OK)
          .putHeader("Content-Type", "text/plain; version=0.0.4; charset=utf-8")
          .end();
    }

  }
}
