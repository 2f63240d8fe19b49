/*
 * Serves the job-related engagement metrics endpoints as Vert.x route handlers, each taking a
 * RoutingContext. Every handler first authenticates the caller through the shared authService and
 * answers 401 with the failure message if that fails. On success it copies the interval_type,
 * duration and timestamp query parameters, plus limit for some handlers, into a JsonObject and
 * maps that onto a request DTO. It then validates the DTO, sets its start date, passes it to the
 * shared jobs service, wraps the asynchronous result in a ServerAggregatedResponseDTO and sends it
 * with status 200. The records and job types handlers take their start date from
 * EngagementMetricsMinDateController and can rewrite an "all" interval; the others compute it with
 * EMCalenderUtil.getFromDate, and every failure is answered with status 500 through
 * EngagementMetricsUtil.sendErrorResponse.
 */
package io.milerix.platform.engagementmetrics.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.engagementmetrics.dto.CommonDataDTO;
import io.milerix.platform.engagementmetrics.dto.GetRecordsDTO;
import io.milerix.platform.engagementmetrics.dto.JobTypeDTO;
import io.milerix.platform.engagementmetrics.dto.JobsStatusDTO;
import io.milerix.platform.engagementmetrics.dto.MostFrequentlyUsedResourcesDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.ActiveDomainsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.JobStatusRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.JobTypeRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.MostPopularPipelinesRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PopularWorkflowsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.RecordsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.TopLevelArtifactsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.ServerAggregatedResponseDTO;
import io.milerix.platform.engagementmetrics.dto.TopLevelArtifactsDTO;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsJobsServiceImpl;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state in fields. Each request's parameters live only in the DTO built
 * inside its handler, so calls for different requests do not share request data through this
 * class.
 */
public class EngagementMetricsJobsController {

    private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsJobsController.class);
    /**
     * Constructed directly in the field initializer, so each controller instance owns one service
     * object that all seven handlers share.
     */
    private final EngagementMetricsJobsServiceImpl engagementMetricsJobsService = new EngagementMetricsJobsServiceImpl();
    /**
     * Built once from the engagement metrics configuration in the constructor and passed to
     * ApiUtil.doAuthentication at the start of every handler.
     */
    private final AuthenticationService authService;

    /**
     * The configuration is handed straight to AuthenticationServiceImpl together with a new
     * ServiceContext; the controller reads nothing from it itself.
     */
    public EngagementMetricsJobsController(JsonObject engagementMetricsConfig) {
        this.authService = new AuthenticationServiceImpl(new ServiceContext(), engagementMetricsConfig);
    }

    /**
     * Returns record data for a time window and answers with a list of GetRecordsDTO. The start
     * date comes asynchronously from EngagementMetricsMinDateController, and an "all" interval
     * type is replaced by one derived from that date before the service runs.
     */
    public void getRecords(RoutingContext context) {
        LOGGER.debug("In getRecords function inside jobs controller");
        // All work happens inside the authentication callback. Nothing is read, mapped or
        // validated unless authResult succeeded.
        ApiUtil.doAuthentication(context, authService, authResult -> {
            if (authResult.succeeded()) {
                // Query parameters are copied as strings under the JSON property names the DTO
                // maps. A missing parameter becomes a JSON null, so the matching DTO field is left
                // empty for validateRequest to see.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));

                // mapTo fills the DTO through Jackson from the JsonObject. It runs before the try
                // block, so an exception thrown while mapping is not handled by the catch below.
                RecordsRequestDTO recordsRequestDTO = requestParamObject.mapTo(RecordsRequestDTO.class);
                try {
                    LOGGER.debug("Received get records request");
                    LOGGER.info("Successfully authenticated for get records request");
                    // If validation throws, control jumps to the catch, which answers 500 with
                    // false as the last sendErrorResponse argument. Failures reported later
                    // through callbacks pass true instead.
                    recordsRequestDTO.validateRequest();
                    // Arguments go in the order timestamp, interval type, duration, which differs
                    // from getFromDate's interval type, duration, timestamp. The result arrives
                    // through the handler rather than as a return value.
                    EngagementMetricsMinDateController.minDateSource(recordsRequestDTO.getTimestamp(), recordsRequestDTO.getIntervaltype(), recordsRequestDTO.getDuration(), minDateHandler -> {
                        if (minDateHandler.failed()) {
                            LOGGER.error("Failed in get records request", minDateHandler.cause());
                            // The error response echoes the raw query parameters, not the DTO
                            // fields. The return that follows keeps the service call from running,
                            // so only this one response is sent.
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                            return;
                        }
                        // The start date is stored on the DTO before the service call, so the DTO
                        // handed to getRecords already carries it.
                        recordsRequestDTO.setFromDate((minDateHandler.result()));
                        // Only the literal "all" interval is rewritten. In that case
                        // getIntervalDifference derives a concrete interval type from the minimum
                        // date, and the service and the response both see that value instead of
                        // "all".
                        if (recordsRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())){
                            recordsRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                        }
                        // The service reports back through a handler. This callback is the only
                        // place that builds a success response for this request.
                        engagementMetricsJobsService.getRecords(recordsRequestDTO, res -> {
                            if (res.succeeded()) {
                                LOGGER.info("Successfully executed get records count");
                                List<GetRecordsDTO> recordsDtoList = res.result();
                                // The success payload is built from the DTO, not the query string.
                                // So for an "all" request it reports the derived interval type,
                                // alongside the duration and timestamp that passed validation.
                                ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(recordsRequestDTO.getIntervaltype(), recordsRequestDTO.getDuration(), recordsRequestDTO.getTimestamp(), "success", recordsDtoList);
                                EngagementMetricsUtil.response(context, 200, responseData);
                            } else {
                                LOGGER.error("Failed in  get records request", res.cause());
                                EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                        context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                            }
                        });
                    });
                } catch (Exception e) {
                    // This catch only sees exceptions thrown before minDateSource returns.
                    // Failures reported later come through the handlers above, which send their
                    // own 500 response.
                    LOGGER.error("Failed in get records request", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                // Authentication failure ends the request with 401 and the cause's message. No
                // metrics parameters are examined.
                ApiUtil.sendError(context, 401, authResult.cause().getMessage());
            }
        });
    }

    /**
     * Returns job status counts as a list of JobsStatusDTO. It follows the same steps as
     * getRecords, but the start date is computed synchronously and no "all" interval is rewritten.
     */
    public void getJobStatus(RoutingContext context) {
        LOGGER.debug("In getJobStatus function inside jobs controller");
        ApiUtil.doAuthentication(context, authService, authResult -> {
            if (authResult.succeeded()) {
                LOGGER.info("Successfully authenticated for get job status request");
                // The limit query parameter is stored under jobs_count_limit, the name
                // JobStatusRequestDTO maps. The active domains, pipelines and workflows handlers
                // store the same parameter under top_limit.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"))
                        .put("jobs_count_limit", context.request().getParam("limit"));

                JobStatusRequestDTO jobStatusRequestDTO = requestParamObject.mapTo(JobStatusRequestDTO.class);
                try {
                    LOGGER.debug("Received get job status request");
                    jobStatusRequestDTO.validateRequest();
                    // getFromDate computes the start date from interval type, duration and
                    // timestamp. It runs inside the try, so a throw here is answered by the catch
                    // with status 500 and the flag false.
                    jobStatusRequestDTO.setFromDate(EMCalenderUtil.getFromDate(jobStatusRequestDTO.getIntervaltype(), jobStatusRequestDTO.getDuration(), jobStatusRequestDTO.getTimestamp()));
                    // The callback is the single point where this request gets its success or
                    // service-failure response.
                    engagementMetricsJobsService.getJobStatus(jobStatusRequestDTO, res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Successfully executed get job status count");
                            List<JobsStatusDTO> jobStatusList = res.result();
                            // The interval type, duration and timestamp in the payload are the
                            // DTO's values, which here equal the validated request values because
                            // nothing rewrites them.
                            ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(jobStatusRequestDTO.getIntervaltype(), jobStatusRequestDTO.getDuration(), jobStatusRequestDTO.getTimestamp(), "success", jobStatusList);
                            EngagementMetricsUtil.response(context, 200, responseData);
                        } else {
                            LOGGER.error("Failed in get JobStatus", res.cause());
                            // Service failures echo the raw query parameters and pass true as the
                            // last argument, like the other asynchronous failure paths.
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                        }
                    });
                } catch (Exception e) {
                    // Catches validation and date computation errors, and anything else thrown
                    // synchronously before the service call returns.
                    LOGGER.error("Failed in get JobStatus", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, authResult.cause().getMessage());
            }
        });
    }

    /**
     * Returns a single TopLevelArtifactsDTO rather than a list, so its response is assembled
     * differently from the other handlers.
     */
    public void getTopLevelArtifacts(RoutingContext context) {
        LOGGER.debug("In getTopLevelArtifacts function inside jobs controller");
        ApiUtil.doAuthentication(context, authService, authResult -> {
            if (authResult.succeeded()) {
                LOGGER.info("Successfully authenticated for get top level arifacts request");
                // No limit is read here; only the three window parameters reach
                // TopLevelArtifactsRequestDTO.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));

                TopLevelArtifactsRequestDTO topLevelArtifactsRequestDTO = requestParamObject.mapTo(TopLevelArtifactsRequestDTO.class);
                try {
                    LOGGER.debug("Received get top level artifacts request");
                    topLevelArtifactsRequestDTO.validateRequest();
                    // As in the other synchronous handlers, the start date is set before the
                    // service call so the DTO passed on carries it.
                    topLevelArtifactsRequestDTO.setFromDate(EMCalenderUtil.getFromDate(topLevelArtifactsRequestDTO.getIntervaltype(), topLevelArtifactsRequestDTO.getDuration(), topLevelArtifactsRequestDTO.getTimestamp()));
                    engagementMetricsJobsService.getTopLevelArtifacts(topLevelArtifactsRequestDTO, res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Successfully executed top level artifacts");
                            TopLevelArtifactsDTO artifactsDto = res.result();
                            // The single result goes into a CommonDataDTO with an empty JsonArray
                            // beside it. The one-argument getResponseDto overload then wraps it,
                            // so no "success" status string is passed here, unlike the
                            // list-returning handlers.
                            CommonDataDTO commonDataDto = EngagementMetricsUtil.getCommonDto(topLevelArtifactsRequestDTO.getIntervaltype(), topLevelArtifactsRequestDTO.getDuration(), topLevelArtifactsRequestDTO.getTimestamp(), new JsonArray(), artifactsDto);
                            ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(commonDataDto);
                            EngagementMetricsUtil.response(context, 200, responseData);
                        } else {
                            LOGGER.error("Failed in get top level artifacts", res.cause());
                            // The failure path is the same as in the other handlers: status 500,
                            // raw query parameters echoed, flag true for an asynchronous failure.
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                        }
                    });
                } catch (Exception e) {
                    // Synchronous failures from validation or date computation land here with the
                    // flag false.
                    LOGGER.error("Failed in get top level artifacts", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, authResult.cause().getMessage());
            }
        });
    }

    /**
     * Returns the most active domains as a list of MostFrequentlyUsedResourcesDTO, limited by the
     * limit query parameter.
     */
    public void getActiveDomains(RoutingContext context) {
        LOGGER.debug("In getActiveDomains function  inside jobs controller");
        ApiUtil.doAuthentication(context, authService, authResult -> {
            if (authResult.succeeded()) {
                LOGGER.info("Successfully authenticated for get active domains request");
                // limit is stored under top_limit, the same key the pipelines and workflows
                // handlers use for their request DTOs.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"))
                        .put("top_limit", context.request().getParam("limit"));


                ActiveDomainsRequestDTO activeDomainsRequestDTO = requestParamObject.mapTo(ActiveDomainsRequestDTO.class);
                try {
                    LOGGER.debug("Received get active domain request");
                    activeDomainsRequestDTO.validateRequest();
                    // The start date is computed synchronously from the validated window; an "all"
                    // interval type is passed through unchanged.
                    activeDomainsRequestDTO.setFromDate(EMCalenderUtil.getFromDate(activeDomainsRequestDTO.getIntervaltype(), activeDomainsRequestDTO.getDuration(), activeDomainsRequestDTO.getTimestamp()));
                    engagementMetricsJobsService.getActiveDomains(activeDomainsRequestDTO, res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Successfully executed get active domains");
                            // The element type is shared with the pipelines and workflows results,
                            // so all three responses have the same list shape.
                            List<MostFrequentlyUsedResourcesDTO> activeDomainList = res.result();
                            ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(activeDomainsRequestDTO.getIntervaltype(), activeDomainsRequestDTO.getDuration(), activeDomainsRequestDTO.getTimestamp(), "success", activeDomainList);
                            EngagementMetricsUtil.response(context, 200, responseData);
                        } else {
                            LOGGER.error("Failed in get active domain request", res.cause());
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                        }
                    });
                } catch (Exception e) {
                    // Reached for validation or date errors before the service call returns;
                    // answered with status 500 and the flag false.
                    LOGGER.error("Failed in get active domain request", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, authResult.cause().getMessage());
            }
        });
    }

    /**
     * Returns the most used pipelines for the window as a list of MostFrequentlyUsedResourcesDTO,
     * limited by the limit query parameter.
     */
    public void getMostPopularPipelines(RoutingContext context) {
        LOGGER.debug("In getMostPopularPipelines function  inside jobs controller");
        ApiUtil.doAuthentication(context, authService, authResult -> {
            if (authResult.succeeded()) {
                LOGGER.info("Successfully authenticated for get most popular pipeline request");
                // limit goes under top_limit, matching the active domains and workflows handlers.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"))
                        .put("top_limit", context.request().getParam("limit"));

                MostPopularPipelinesRequestDTO mostPopularPipelinesRequestDTO = requestParamObject.mapTo(MostPopularPipelinesRequestDTO.class);
                try {
                    LOGGER.debug("Received get most popular pipelines request");
                    mostPopularPipelinesRequestDTO.validateRequest();
                    mostPopularPipelinesRequestDTO.setFromDate(EMCalenderUtil.getFromDate(mostPopularPipelinesRequestDTO.getIntervaltype(), mostPopularPipelinesRequestDTO.getDuration(), mostPopularPipelinesRequestDTO.getTimestamp()));
                    // The service method invoked is getMostPopularTransPipeline. Its list result
                    // is wrapped with the DTO's window values exactly as in the other list
                    // handlers.
                    engagementMetricsJobsService.getMostPopularTransPipeline(mostPopularPipelinesRequestDTO, res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Successfully executed get most popular pipeline");
                            List<MostFrequentlyUsedResourcesDTO> pipelineList = res.result();
                            ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(mostPopularPipelinesRequestDTO.getIntervaltype(), mostPopularPipelinesRequestDTO.getDuration(), mostPopularPipelinesRequestDTO.getTimestamp(), "success", pipelineList);
                            EngagementMetricsUtil.response(context, 200, responseData);
                        } else {
                            LOGGER.error("Failed in get most popular pipelines request", res.cause());
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                        }
                    });
                } catch (Exception e) {
                    // Synchronous failures are reported with status 500 and the flag false,
                    // echoing the raw query parameters.
                    LOGGER.error("Failed in get most popular pipelines request", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, authResult.cause().getMessage());
            }
        });
    }

    /**
     * Returns the most used workflows for the window as a list of MostFrequentlyUsedResourcesDTO,
     * limited by the limit query parameter.
     */
    public void getPopularWorkflows(RoutingContext context) {
        LOGGER.debug("In getPopularWorkflows function inside jobs controller");
        ApiUtil.doAuthentication(context, authService, authResult -> {
            if (authResult.succeeded()) {
                LOGGER.info("Successfully authenticated for get most popular workflow request");
                // limit goes under top_limit, the key PopularWorkflowsRequestDTO is mapped from.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"))
                        .put("top_limit", context.request().getParam("limit"));

                PopularWorkflowsRequestDTO popularWorkflowsRequestDTO = requestParamObject.mapTo(PopularWorkflowsRequestDTO.class);
                try {
                    LOGGER.debug("Received get most popular workflows request");
                    popularWorkflowsRequestDTO.validateRequest();
                    // The start date is set synchronously before the service call, and the
                    // interval type is not rewritten.
                    popularWorkflowsRequestDTO.setFromDate(EMCalenderUtil.getFromDate(popularWorkflowsRequestDTO.getIntervaltype(), popularWorkflowsRequestDTO.getDuration(), popularWorkflowsRequestDTO.getTimestamp()));
                    engagementMetricsJobsService.getPopularWorkflows(popularWorkflowsRequestDTO, res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Successfully executed get most popular workflows count");
                            // The list is passed unchanged into getResponseDto with the "success"
                            // status string.
                            List<MostFrequentlyUsedResourcesDTO> workflowList = res.result();
                            ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(popularWorkflowsRequestDTO.getIntervaltype(), popularWorkflowsRequestDTO.getDuration(), popularWorkflowsRequestDTO.getTimestamp(), "success", workflowList);
                            EngagementMetricsUtil.response(context, 200, responseData);
                        } else {
                            LOGGER.error("Failed in get most popular workflows request", res.cause());
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                        }
                    });
                } catch (Exception e) {
                    // Handles exceptions from validation or date computation; service failures are
                    // answered inside the callback above.
                    LOGGER.error("Failed in get most popular workflows request", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, authResult.cause().getMessage());
            }
        });
    }

    /**
     * Returns job type data as a list of JobTypeDTO. Like getRecords, it takes the start date from
     * EngagementMetricsMinDateController and rewrites an "all" interval type from that date.
     */
    public void getJobTypes(RoutingContext context) {
        LOGGER.debug("Executing get Job Types...");
        ApiUtil.doAuthentication(context, authService, authResult -> {
            if (authResult.succeeded()) {
                LOGGER.info("Successfully authenticated for get most job type request");
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));

                // Mapping runs before the try, as in the other handlers, so only exceptions from
                // the steps inside it reach the catch.
                JobTypeRequestDTO jobTypeRequestDTO = requestParamObject.mapTo(JobTypeRequestDTO.class);

                try {
                    LOGGER.debug("Received get job types request");
                    jobTypeRequestDTO.validateRequest();
                    // The minimum-date lookup must finish before the service call, because both
                    // the start date and a possibly rewritten interval type come from its result.
                    EngagementMetricsMinDateController.minDateSource(jobTypeRequestDTO.getTimestamp(), jobTypeRequestDTO.getIntervaltype(), jobTypeRequestDTO.getDuration(), minDateHandler -> {
                        if (minDateHandler.failed()) {
                            LOGGER.error("Failed in get job types request", minDateHandler.cause());
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                            // The return prevents the service call after a failed lookup, so only
                            // one response is sent for this request.
                            return;
                        }
                        jobTypeRequestDTO.setFromDate((minDateHandler.result()));
                        // For an "all" request the interval type becomes the value
                        // getIntervalDifference derives from the minimum date; any other interval
                        // type is kept as sent.
                        if (jobTypeRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())){
                            jobTypeRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                        }
                        engagementMetricsJobsService.getJobTypes(jobTypeRequestDTO, res -> {
                            if (res.succeeded()) {
                                LOGGER.info("Get job types executed successfully");
                                List<JobTypeDTO> jobTypeList = res.result();
                                // The payload reports the DTO's interval type, so an "all" request
                                // sees the derived interval in its response.
                                ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(jobTypeRequestDTO.getIntervaltype(), jobTypeRequestDTO.getDuration(), jobTypeRequestDTO.getTimestamp(), "success", jobTypeList);
                                EngagementMetricsUtil.response(context, 200, responseData);
                            } else {
                                LOGGER.error("Failed in get job types execution", res.cause());
                                // Service failures echo the original query parameters, including
                                // the "all" the client sent, not the rewritten interval type.
                                EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                        context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                            }
                        });
                    });
                } catch (Exception e) {
                    // Only exceptions thrown before minDateSource returns end up here; later
                    // failures are answered in the nested handlers.
                    LOGGER.error("Failed in get job types request", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                // Authentication failure gives 401 with the cause message, and the request
                // parameters are never examined.
                ApiUtil.sendError(context, 401, authResult.cause().getMessage());
            }
        });
    }
}
