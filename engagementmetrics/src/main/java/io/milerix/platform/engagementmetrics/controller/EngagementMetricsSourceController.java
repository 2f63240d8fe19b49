/*
 * Serves four engagement-metrics endpoints as Vert.x RoutingContext handlers that share one
 * authentication service and one source service, both built in the constructor. Every handler
 * follows the same chain: ApiUtil.doAuthentication runs first, and only inside its success
 * callback are the interval_type, duration and timestamp query parameters copied into a JsonObject
 * and mapped onto a request DTO. After validateRequest, the DTO gets a from date, either from
 * EMCalenderUtil directly or from EngagementMetricsMinDateController.minDateSource, and is then
 * handed to the matching service method. That method's asynchronous result is wrapped by
 * EngagementMetricsUtil into the reply.
 */
package io.milerix.platform.engagementmetrics.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.engagementmetrics.dto.MostFrequentlyUsedResourcesDTO;
import io.milerix.platform.engagementmetrics.dto.PipelineDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PipelineRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PopularDataSourcesRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.SourceSubTypeRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.WorkflowRequestDTO;
import io.milerix.platform.engagementmetrics.dto.ServerAggregatedResponseDTO;
import io.milerix.platform.engagementmetrics.dto.SourceTypeDTO;
import io.milerix.platform.engagementmetrics.dto.WorkflowDTO;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsSourceServiceImpl;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handlers for source-related metrics. Each handler authenticates the request, maps the query
 * parameters into a request DTO, validates it, resolves the from date and calls the service. It
 * replies 200 with a ServerAggregatedResponseDTO, or 500 on failure.
 */
public class EngagementMetricsSourceController {

    /**
     * A non-static logger, so each controller instance holds its own reference; all four handlers
     * log through it.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsSourceController.class);

    /**
     * Created once in the constructor and shared by every request the four handlers serve; each
     * handler passes it a per-request DTO and a callback.
     */
    private final EngagementMetricsSourceServiceImpl engagementMetricsSourceService;
    /**
     * Used by ApiUtil.doAuthentication at the start of every handler; its outcome decides between
     * the 401 reply and the rest of the handler.
     */
    private final AuthenticationService authService;


    /**
     * Only the authentication service receives the engagement metrics config. The source service
     * is built without it.
     */
    public EngagementMetricsSourceController(JsonObject engagementMetricsConfig) {
        // A fresh ServiceContext is created here, so each controller instance authenticates with
        // its own context object.
        this.authService = new AuthenticationServiceImpl(new ServiceContext(), engagementMetricsConfig);
        this.engagementMetricsSourceService = new EngagementMetricsSourceServiceImpl();
    }

    /**
     * Answers with the most frequently used data sources. Unlike the other handlers, it also reads
     * the limit query parameter and never awaits a minimum-date lookup, so its only asynchronous
     * steps are authentication and the service call.
     */
    public void getPopularDataSources(RoutingContext context) {
        LOGGER.debug("In getPopularDataSources function inside source controller");
        // rawAuth is viewed as an untyped AsyncResult; only succeeded(), cause() and the cause's
        // message are used, so the authenticated value itself is not read here.
        ApiUtil.doAuthentication(context, authService, rawAuth -> {
            AsyncResult<?> auth = rawAuth;
            if (auth.succeeded()) {
                LOGGER.info("Successfully authenticated request for get popular data sources");

                //Extract   values form Request param
                JsonObject requestParamObject = new JsonObject().put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"))
                        .put("top_limit", context.request().getParam("limit"));
                // The keys must match the DTO's property names for mapTo to fill it. The "limit"
                // query parameter is exposed as top_limit. Absent parameters are put as null
                // values.
                final PopularDataSourcesRequestDTO popularDataSourcesRequestDTO = requestParamObject.mapTo(PopularDataSourcesRequestDTO.class);
                // Exceptions thrown synchronously from validation, from-date calculation or
                // starting the service call reach the catch below and are answered with 500 and a
                // false flag.
                try {
                    LOGGER.debug("Received get popular data sources request");
                    // An exception thrown here is answered by the catch with status 500, not with
                    // a 4xx code, and the service is never called.
                    popularDataSourcesRequestDTO.validateRequest();
                    // This endpoint takes the from date straight from the calendar utility. Unlike
                    // the others, it never queries the sources collection for a minimum date.
                    popularDataSourcesRequestDTO.setFromDate(EMCalenderUtil.getFromDate(popularDataSourcesRequestDTO.getIntervaltype(),
                            popularDataSourcesRequestDTO.getDuration(), popularDataSourcesRequestDTO.getTimestamp()));
                    // The response is written only inside this callback; the handler's own code
                    // ends right after starting the call.
                    engagementMetricsSourceService.getPopularDataSources(popularDataSourcesRequestDTO, serviceResult -> {
                        // Unchecked cast; the result list is taken as
                        // MostFrequentlyUsedResourcesDTO elements without a check at this point.
                        AsyncResult<List<MostFrequentlyUsedResourcesDTO>> res = (AsyncResult<List<MostFrequentlyUsedResourcesDTO>>) serviceResult;
                        if (res.succeeded()) {
                            LOGGER.info("Get count of popular data sources executed successfully");
                            List<MostFrequentlyUsedResourcesDTO> mostFrequentlyUsedResourcesDtoList = res.result();
                            // The response echoes the DTO's interval type, duration and timestamp;
                            // because this handler never rewrites the interval type, the client's
                            // own value, including "all", is what is reported.
                            ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(popularDataSourcesRequestDTO.getIntervaltype(),
                                    popularDataSourcesRequestDTO.getDuration(), popularDataSourcesRequestDTO.getTimestamp(), "success", mostFrequentlyUsedResourcesDtoList);
                            EngagementMetricsUtil.response(context, 200, responseData);
                        } else {
                            LOGGER.error("Failed in  get popular data sources request", res.cause());
                            // The error response echoes the raw query parameters, not the DTO. The
                            // final flag is true for service failures and false for exceptions
                            // thrown while preparing the request.
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                        }
                    });

                } catch (Exception e) {
                    LOGGER.error("Failed in  get popular data sources request", e);
                    // Same reply shape as the service-failure branch, but with the thrown
                    // exception's class name and message and the flag set to false.
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                // Nothing from the request is read before authentication succeeds. On failure the
                // reply is 401 with the authentication error's message.
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });

    }

    /**
     * Returns source subtype metrics over the requested interval. For "all", the interval runs
     * from the earliest source creation date.
     */
    public void getSourceSubtypes(RoutingContext context) {
        LOGGER.debug("Executing get source subTypes...");
        ApiUtil.doAuthentication(context, authService, rawAuth -> {
            AsyncResult<?> auth = rawAuth;
            if (auth.succeeded()) {
                LOGGER.info("Successfully authenticated request for get source subTypes");
                //Extract   values form Request param
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));

                // mapTo runs before the try, so an exception raised while mapping the parameters
                // is not handled by the catch below.
                final SourceSubTypeRequestDTO sourceSubTypeRequestDTO = requestParamObject.mapTo(SourceSubTypeRequestDTO.class);

                try {
                    LOGGER.debug("Received get source subtypes request");
                    // Validation precedes minDateSource, so an invalid request never triggers the
                    // minimum-date lookup.
                    sourceSubTypeRequestDTO.validateRequest();
                    // For "all", the helper always delivers a succeeded result, using the fallback
                    // date if the lookup failed, so result() carries a date. For other intervals
                    // the date is computed without a database query.
                    EngagementMetricsMinDateController.minDateSource(sourceSubTypeRequestDTO.getTimestamp(), sourceSubTypeRequestDTO.getIntervaltype(),
                            sourceSubTypeRequestDTO.getDuration(), minDateResult -> {
                                // Unchecked cast; the minimum date arrives as a String and is
                                // passed unchanged to both setFromDate and getIntervalDifference.
                                AsyncResult<String> minDateHandler = (AsyncResult<String>) minDateResult;
                                // The return stops the callback so the DTO is not completed and
                                // the service is not called after the 500 reply has been sent.
                                if (minDateHandler.failed()) {
                                    LOGGER.error("Failed in  get source subTypes request", minDateHandler.cause());
                                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                                    return;
                                }
                                // The resolved date becomes the DTO's from date for every interval
                                // type, not only for "all".
                                sourceSubTypeRequestDTO.setFromDate(minDateHandler.result());

                                // This must run after setFromDate and before the service call. It
                                // replaces "all" with an interval type derived from the resolved
                                // start date, and the response also reports that derived type
                                // rather than "all".
                                if(sourceSubTypeRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())){
                                    // For example, a request with interval_type=all gets an
                                    // interval type computed from the earliest creation date; any
                                    // other value passes through unchanged.
                                    sourceSubTypeRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                                }
                                // The DTO now carries both the from date and the final interval
                                // type, and the service reads them from it.
                                engagementMetricsSourceService.getSourceSubtypes(sourceSubTypeRequestDTO, serviceResult -> {
                                    AsyncResult<List<SourceTypeDTO>> res = (AsyncResult<List<SourceTypeDTO>>) serviceResult;
                                    if (res.succeeded()) {
                                        LOGGER.info("Get source subTypes executed successfully");
                                        List<SourceTypeDTO> sourceSubTypeList = res.result();
                                        ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(sourceSubTypeRequestDTO.getIntervaltype(),
                                                sourceSubTypeRequestDTO.getDuration(), sourceSubTypeRequestDTO.getTimestamp(), "success", sourceSubTypeList);
                                        EngagementMetricsUtil.response(context, 200, responseData);

                                    } else {
                                        LOGGER.error("Failed in  get source subTypes execution", res.cause());
                                        // The raw parameters are used here because the DTO's
                                        // interval type may already have been rewritten from
                                        // "all".
                                        EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                                    }
                                });
                            });
                } catch (Exception e) {
                    LOGGER.error("Failed in  get source subTypes request", e);
                    // Reached for exceptions thrown synchronously from validation or from starting
                    // minDateSource; failures reported later arrive through the failed branches of
                    // the callbacks above instead.
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });

    }

    /**
     * Returns pipeline metrics. The start for "all" is the earliest source creation date, not a
     * pipeline-specific date.
     */
    public void getPipelines(RoutingContext context) {
        LOGGER.debug("Executing get pipelines...");
        ApiUtil.doAuthentication(context, authService, rawAuth -> {
            AsyncResult<?> auth = rawAuth;
            if (auth.succeeded()) {
                LOGGER.info("Successfully authenticated request for get pipelines");
                // Only three parameters are copied here, with no limit for pipelines; absent ones
                // are stored as null values before mapping.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));
                // The DTO is captured by the nested callbacks, which mutate the object's from date
                // and interval type while the variable itself stays fixed.
                final PipelineRequestDTO pipelineRequestDTO = requestParamObject.mapTo(PipelineRequestDTO.class);
                try {
                    LOGGER.debug("Received get pipelines request");
                    pipelineRequestDTO.validateRequest();
                    EngagementMetricsMinDateController.minDateSource(pipelineRequestDTO.getTimestamp(), pipelineRequestDTO.getIntervaltype(),
                            pipelineRequestDTO.getDuration(), minDateResult -> {
                                AsyncResult<String> minDateHandler = (AsyncResult<String>) minDateResult;
                                // A failed lookup ends the request with 500 and the true flag
                                // before the DTO is changed.
                                if (minDateHandler.failed()) {
                                    LOGGER.error("Failed in  get pipelines request", minDateHandler.cause());
                                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                                    return;
                                }
                                pipelineRequestDTO.setFromDate(minDateHandler.result());

                                // The derived interval type replaces "all" before the service call
                                // and is what the response reports. Moving this after the call
                                // would change both.
                                if(pipelineRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())){
                                    pipelineRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                                }
                                // Pipelines are fetched with the DTO as changed above, and the
                                // same DTO supplies the echoed values in the success response.
                                engagementMetricsSourceService.getPipelines(pipelineRequestDTO, serviceResult -> {
                                    AsyncResult<List<PipelineDTO>> res = (AsyncResult<List<PipelineDTO>>) serviceResult;
                                    if (res.succeeded()) {
                                        LOGGER.info("Get pipelines executed successfully");
                                        List<PipelineDTO> pipelineDTOList = res.result();
                                        ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(pipelineRequestDTO.getIntervaltype(),
                                                pipelineRequestDTO.getDuration(), pipelineRequestDTO.getTimestamp(), "success", pipelineDTOList);
                                        EngagementMetricsUtil.response(context, 200, responseData);
                                    } else {
                                        LOGGER.error("Failed in  get pipelines execution", res.cause());
                                        // Error replies echo the raw query parameters, so a
                                        // request for "all" is reported as "all" even though the
                                        // service saw the derived interval type.
                                        EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                                    }
                                });
                            });
                }catch (Exception e) {
                    LOGGER.error("Failed in  get source subTypes request", e);
                    // Same catch-all as the other handlers: the thrown exception's class name and
                    // message are sent with the false flag.
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    /**
     * Returns workflow metrics, resolving the "all" interval from source creation dates in the
     * same way as getPipelines.
     */
    public void getWorkflows(RoutingContext context) {
        LOGGER.debug("Executing get workflows...");
        ApiUtil.doAuthentication(context, authService, rawAuth -> {
            AsyncResult<?> auth = rawAuth;
            if (auth.succeeded()) {
                LOGGER.info("Successfully authenticated request for get workflows");
                //Extract   values form Request param
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));

                // mapTo fills the WorkflowRequestDTO from the three JSON keys; parameters missing
                // from the query were put as null values.
                final WorkflowRequestDTO workflowRequestDTO = requestParamObject.mapTo(WorkflowRequestDTO.class);
                try {
                    LOGGER.debug("Received get workflows request");
                    workflowRequestDTO.validateRequest();
                    // minDateSource receives timestamp, interval type and duration in that order,
                    // unlike the interval, duration, timestamp order used for getResponseDto and
                    // the error replies.
                    EngagementMetricsMinDateController.minDateSource(workflowRequestDTO.getTimestamp(), workflowRequestDTO.getIntervaltype(),
                            workflowRequestDTO.getDuration(), minDateResult -> {
                                AsyncResult<String> minDateHandler = (AsyncResult<String>) minDateResult;
                                // Both failure paths in this handler reply through
                                // sendErrorResponse with the raw parameters; this one passes the
                                // lookup's cause and the true flag.
                                if (minDateHandler.failed()) {
                                    LOGGER.error("Failed in  get workflows request", minDateHandler.cause());
                                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                                    return;
                                }
                                // Set before the interval check below, which reads
                                // minDateHandler.result() again rather than the DTO's from date.
                                workflowRequestDTO.setFromDate(minDateHandler.result());

                                // The rewrite must precede the service call, which reads the
                                // interval type from the DTO. The response also carries the
                                // rewritten value.
                                if(workflowRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())){
                                    workflowRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                                }
                                // The success reply for this handler is written only inside this
                                // callback.
                                engagementMetricsSourceService.getWorkflows(workflowRequestDTO, serviceResult -> {
                                    AsyncResult<List<WorkflowDTO>> res = (AsyncResult<List<WorkflowDTO>>) serviceResult;
                                    if (res.succeeded()) {
                                        LOGGER.info("Get workflows executed successfully");
                                        List<WorkflowDTO> workflowDTOList = res.result();
                                        // With interval_type=all, the reported interval type is
                                        // the one getIntervalDifference returned, while duration
                                        // and timestamp are still the client's values.
                                        ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(workflowRequestDTO.getIntervaltype(),
                                                workflowRequestDTO.getDuration(), workflowRequestDTO.getTimestamp(), "success", workflowDTOList);
                                        EngagementMetricsUtil.response(context, 200, responseData);
                                    } else {
                                        LOGGER.error("Failed in  get workflows execution", res.cause());
                                        EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                                    }
                                });
                            });
                } catch (Exception e) {
                    LOGGER.error("Failed in  get workflows request", e);
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

}
