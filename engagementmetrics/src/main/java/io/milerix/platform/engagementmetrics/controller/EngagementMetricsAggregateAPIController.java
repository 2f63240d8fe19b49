/*
 * Serves an aggregated engagement-metrics payload over HTTP and caches it in a map that the
 * creator of this controller passes in. Two authenticated entry points use the map: one answers
 * read requests from it when an entry exists for the requested interval type and duration, and
 * otherwise builds a fresh payload, stores it and returns it; the other rebuilds the payload for
 * the given parameters and only stores it. Both go through getAggregatedData. It first resolves
 * the source and user start dates, then starts sixteen service queries through small Future
 * wrappers, joins them and assembles one response object. That object's status becomes
 * partial_success when a shared error flag ends up set.
 */
package io.milerix.platform.engagementmetrics.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.engagementmetrics.dto.ActiveUserCountByRoleDTO;
import io.milerix.platform.engagementmetrics.dto.ActiveUsersCountDTO;
import io.milerix.platform.engagementmetrics.dto.AggregateDataApiResponseDTO;
import io.milerix.platform.engagementmetrics.dto.DataJobsTableDetailsDTO;
import io.milerix.platform.engagementmetrics.dto.ErrorDTO;
import io.milerix.platform.engagementmetrics.dto.GetRecordsDTO;
import io.milerix.platform.engagementmetrics.dto.JobTypeDTO;
import io.milerix.platform.engagementmetrics.dto.JobsStatusDTO;
import io.milerix.platform.engagementmetrics.dto.MostFrequentlyUsedResourcesDTO;
import io.milerix.platform.engagementmetrics.dto.PipelineDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.ActiveDomainsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.DataAggregateRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.DataTableJobsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.JobStatusRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.JobTypeRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.MostPopularPipelinesRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PipelineRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PopularDataSourcesRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PopularWorkflowsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.RecordsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.SourceSubTypeRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.TopLevelArtifactsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.UpdateCHMRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.UsersRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.WorkflowRequestDTO;
import io.milerix.platform.engagementmetrics.dto.ServerAggregatedResponseDTO;
import io.milerix.platform.engagementmetrics.dto.SourceTypeDTO;
import io.milerix.platform.engagementmetrics.dto.TopLevelArtifactsDTO;
import io.milerix.platform.engagementmetrics.dto.TotalCountOfDataJobsTableDetails;
import io.milerix.platform.engagementmetrics.dto.UserTotalCountByRoleDTO;
import io.milerix.platform.engagementmetrics.dto.WorkflowDTO;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsJobsServiceImpl;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsSourceServiceImpl;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsTableServiceImpl;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsUserAggregateServiceImpl;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMConstant;
import io.milerix.platform.engagementmetrics.util.EMErrorUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EMPOJOConvertor;
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state of its own. Everything a request needs lives in local variables or
 * DTOs created inside the handler, so one instance can serve concurrent requests; the cache map is
 * the only shared mutable state.
 */
public class EngagementMetricsAggregateAPIController {

    private final Logger LOGGER =  LoggerFactory.getLogger(EngagementMetricsAggregateAPIController.class);
    /**
     * The four service objects are created by this controller and never replaced. Each Future
     * wrapper further down adapts one of their callback-style methods.
     */
    private final EngagementMetricsUserAggregateServiceImpl engagementMetricsUserService;
    private final EngagementMetricsTableServiceImpl engagementMetricsTableService;
    private final EngagementMetricsJobsServiceImpl engagementMetricsJobsService;
    private final EngagementMetricsSourceServiceImpl engagementMetricsSourceService;
    /**
     * Used by ApiUtil.doAuthentication in both public handlers; it is built from the
     * engagement-metrics config passed to the constructor.
     */
    private final AuthenticationService authService;
    /**
     * Cache of finished aggregate responses, keyed "getDataAggregatedResponse_" + interval type +
     * "_" + duration, so a request for interval type week and duration 4 uses key
     * getDataAggregatedResponse_week_4. The timestamp is not part of the key, so one entry serves
     * every timestamp for that pair until it is overwritten. The map is supplied by the caller, so
     * writes made here are visible to any other holder of the same map.
     */
    private final ConcurrentHashMap<String, ServerAggregatedResponseDTO> concurrentHashMap;

    /**
     * Builds its own service instances. The only outside dependencies are the config used for
     * authentication and the shared cache map.
     */
    public EngagementMetricsAggregateAPIController(JsonObject engagementMetricsConfig, ConcurrentHashMap<String, ServerAggregatedResponseDTO> concurrentHashMap) {
        engagementMetricsUserService = new EngagementMetricsUserAggregateServiceImpl();
        engagementMetricsTableService = new EngagementMetricsTableServiceImpl();
        engagementMetricsJobsService = new EngagementMetricsJobsServiceImpl();
        engagementMetricsSourceService = new EngagementMetricsSourceServiceImpl();
        // A fresh ServiceContext is created here rather than passed in, so authentication gets its
        // settings only from engagementMetricsConfig.
        authService = new AuthenticationServiceImpl(new ServiceContext(), engagementMetricsConfig);
        // Stores the caller's map itself, not a copy, so cache refreshes done here reach the read
        // handler in any controller that shares it.
        this.concurrentHashMap = concurrentHashMap;
    }

    /**
     * Refresh handler: authenticates, rebuilds the aggregate for the requested interval type,
     * duration and timestamp, and writes it into the cache. The HTTP reply carries only a success
     * status and an empty data array; the aggregate itself is reached only through the cache. Any
     * exception thrown while authentication is being started is caught by the outer try and
     * answered with 500.
     */
    public void updateConcurrentHashMap(RoutingContext context) {
        LOGGER.debug("In updateConcurrentHashMap function");
            try {
                // Everything after this runs in the authentication callback, so parsing and
                // validation happen only for authenticated callers. A failed authentication never
                // touches the cache.
                ApiUtil.doAuthentication(context, authService, auth -> {
                    if (auth.succeeded()) {
                        LOGGER.info("Successfully authenticated for updating concurrentHashMap");
                        try {
                            // Unlike the read handler, this converts the raw timestamp parameter
                            // to seconds with EMCalenderUtil before mapping. The DTO therefore
                            // receives seconds, and its getTimestamp() is later turned back into a
                            // string for the aggregate request.
                            JsonObject requestParamObject = new JsonObject()
                                .put("interval_type", context.request().getParam("interval_type"))
                                .put("duration", context.request().getParam("duration"))
                                .put("timestamp", EMCalenderUtil.getTimestampInSeconds(context.request().getParam("timestamp")));
                            // Jackson mapping through JsonObject.mapTo. A parameter that does not
                            // fit the DTO field types throws here and ends in the 500 branch
                            // below.
                            UpdateCHMRequestDTO updateCHMRequestDTO = requestParamObject.mapTo(UpdateCHMRequestDTO.class);
                            // Validation runs before any data work starts, so a rejected request
                            // never triggers queries and never alters the cache.
                            updateCHMRequestDTO.validateRequest();
                            LOGGER.info("ConcurrentHashMap update for intervalType - "+ updateCHMRequestDTO.getIntervaltype()
                            + " duration - " + updateCHMRequestDTO.getDuration());
                            // The list holds only the aggregate refresh future. The join below
                            // waits for it before replying, which keeps the HTTP reply from going
                            // out before the cache entry has been written.
                            List<Future> futureList = new ArrayList<>();
                            //update CHMAggregatedResponse
                            Future aggregateDataApiResponseHandler = updateDataAggregatedResponse(updateCHMRequestDTO, context);
                            futureList.add(aggregateDataApiResponseHandler);
                            // CompositeFuture.join waits until every listed future has completed.
                            // The handler does not read asyncHandler's outcome and builds the same
                            // success reply either way.
                            CompositeFuture.join(futureList).setHandler(asyncHandler -> {
                                try {
                                    LOGGER.info("ConcurrentHashMap updating executed successfully for intervalType - "+ updateCHMRequestDTO.getIntervaltype()
                                        + " duration - " + updateCHMRequestDTO.getDuration() + " timestamp - "+ updateCHMRequestDTO.getTimestamp());
                                    // The reply deliberately carries an empty JsonArray as data;
                                    // the refreshed payload lives only in the cache map.
                                    ServerAggregatedResponseDTO responseData = new ServerAggregatedResponseDTO();
                                    responseData.setStatus("success");
                                    responseData.setData(new JsonArray());
                                    EngagementMetricsUtil.response(context, 200, responseData);
                                } catch (Exception e) {
                                    // Error replies echo the raw interval_type, duration and
                                    // timestamp parameters back through sendErrorResponse. The
                                    // final false argument differs from the true passed where the
                                    // aggregate itself failed.
                                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                        context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error",
                                        e.getClass().getName(), e.getMessage(), false);
                                }
                            });
                        } catch (Exception e) {
                            // Reached when mapping, validation or starting the refresh throws
                            // synchronously, for example on a non-numeric duration.
                            LOGGER.error("Failed in updating concurrent hash map", e);
                            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error",
                                e.getClass().getName(), e.getMessage(), false);
                        }
                    } else {
                        // Authentication failures map to 401 with the cause's message. The cache
                        // is neither read nor written.
                        ApiUtil.sendError(context, 401, auth.cause().getMessage());
                    }
                });
            } catch (Exception e) {
                // Catches only exceptions thrown while starting authentication. Errors inside the
                // callback are handled by the inner try blocks.
                ApiUtil.sendError(context, 500, e.getMessage());
            }
    }

    /**
     * Wraps the user service's per-role total and active counts in a Future so it can join the
     * aggregate. The same usersRequestDTO is shared with getActiveUsers and getActiveUsersByRole,
     * so all three run with the same user start date and interval.
     */
    private Future<List<UserTotalCountByRoleDTO>> getTotalAndActiveUsersByRoleCountFuture(UsersRequestDTO usersRequestDTO) {
        Future<List<UserTotalCountByRoleDTO>> futureHandler = Future.future();
        try {
            // If the service call throws before its callback runs, the catch below fails the
            // Future instead, so the exception does not escape into getAggregatedData's callback
            // chain.
            engagementMetricsUserService.getTotalAndActiveUsersByRoleCount(usersRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Executed successfully for get count of all users and role based users for intervalType: "+usersRequestDTO.getIntervaltype()
                        + " duration: " + usersRequestDTO.getDuration());
                    List<UserTotalCountByRoleDTO> userTotalCountByRoleDtoList = resHandler.result();
                    futureHandler.complete(userTotalCountByRoleDtoList);
                } else {

                    LOGGER.error("Failed in getting count of all users and role based user aggregate request",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in get count of all users and role based users aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for active user counts split by role. It succeeds with the service's list as
     * is and fails with the service's cause.
     */
    private Future<List<ActiveUserCountByRoleDTO>> getActiveUsersByRole(UsersRequestDTO usersRequestDTO) {
        Future<List<ActiveUserCountByRoleDTO>> futureHandler = Future.future();
        try {
            engagementMetricsUserService.getActiveUsersByRole(usersRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Executed successfully for get active users by role for intervalType: "+usersRequestDTO.getIntervaltype()
                        + " duration: " + usersRequestDTO.getDuration());
                    List<ActiveUserCountByRoleDTO> activeUserCountByRoleDtoList = resHandler.result();
                    futureHandler.complete(activeUserCountByRoleDtoList);
                } else {

                    LOGGER.error("Failed in get active users by role aggregate request",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in get active users by role aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for the active user count series. Errors are logged and passed on unchanged
     * so setAggregateResponse can record them against the activeUsers field.
     */
    private Future<List<ActiveUsersCountDTO>> getActiveUsers(UsersRequestDTO usersRequestDTO) {
        Future<List<ActiveUsersCountDTO>> futureHandler = Future.future();
        try {
            engagementMetricsUserService.getActiveUsers(usersRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Successfully executed get active users for intervalType: " + usersRequestDTO.getIntervaltype()
                    + " duration: " + usersRequestDTO.getDuration());
                    List<ActiveUsersCountDTO> activeUsersCountDtoList = resHandler.result();
                    futureHandler.complete(activeUsersCountDtoList);
                } else {

                    LOGGER.error("Failed in get active users aggregate request",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in get active users aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Builds a DataAggregateRequestDTO from the refresh request and runs the full aggregation. On
     * success it stores the result in the cache and completes the returned Future. On failure it
     * sends the HTTP error reply itself, using the context passed in.
     */
    public Future updateDataAggregatedResponse(UpdateCHMRequestDTO updateCHMRequestDTO, RoutingContext context) {
        Future futureHandler = Future.future();
        LOGGER.debug("In updateDataAggregatedResponse function inside aggregate controller");
        // This flag is passed through getAggregatedData to setAggregateResponse. Whatever value it
        // holds once the aggregate returns decides between success and partial_success.
        AtomicBoolean dataError = new AtomicBoolean(false);
        try {
            LOGGER.debug("Received get data updating aggregate request");
                // Refreshes always use the default top-N and job-count limits from EMConstant. A
                // cached entry therefore reflects those defaults, whatever limits a later reader
                // asks for.
                DataAggregateRequestDTO dataAggregateRequestDTO = new DataAggregateRequestDTO();
                dataAggregateRequestDTO.setIntervaltype(updateCHMRequestDTO.getIntervaltype());
                // The DTO stores timestamp and duration as strings, so the parsed values from
                // UpdateCHMRequestDTO are converted back with toString.
                dataAggregateRequestDTO.setTimestamp(updateCHMRequestDTO.getTimestamp().toString());
                dataAggregateRequestDTO.setDuration(updateCHMRequestDTO.getDuration().toString());
                dataAggregateRequestDTO.setTopLimit(EMConstant.DEFAULT_TOP_COUNT_LIMIT.toString());
                dataAggregateRequestDTO.setJobsCountLimit(EMConstant.DEFAULT_JOB_COUNT_LIMIT.toString());
                // getAggregatedData reports exactly once through this handler, either with the
                // assembled DTO or with the first failure from the date lookups.
                getAggregatedData(dataAggregateRequestDTO, dataError, resHandler -> {
                    if(resHandler.succeeded()) {
                        LOGGER.info("Successfully executed update data aggregate for intervalType: " + updateCHMRequestDTO.getIntervaltype()
                        + " duration: "+ updateCHMRequestDTO.getDuration() + " timestamp:" + updateCHMRequestDTO.getTimestamp());
                        AggregateDataApiResponseDTO aggregateDataApiResponseDto = resHandler.result();
                        // Example: if one of the sixteen sub-queries failed and
                        // setAggregateResponse set the flag, the cached status is partial_success.
                        // The other sections still carry their data.
                        String status = dataError.get() ? "partial_success" : "success";
                        ServerAggregatedResponseDTO responseData = new ServerAggregatedResponseDTO();
                        responseData.setStatus(status);
                        responseData.setData(aggregateDataApiResponseDto);
                        // Overwrites any earlier entry for the same interval type and duration.
                        // The timestamp used for this refresh survives only inside the payload, as
                        // lastUpdatedAt.
                        concurrentHashMap.put("getDataAggregatedResponse"
                            + "_" + updateCHMRequestDTO.getIntervaltype() + "_" + updateCHMRequestDTO.getDuration(), responseData);
                        futureHandler.complete();
                    } else {
                        LOGGER.error("Failed in get data update aggregate request", resHandler.cause());
                        // A failure of the date lookups lands here. The error reply uses true as
                        // its last argument, unlike the synchronous-exception branches.
                        EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                            context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error",
                            resHandler.cause().getClass().getName(), resHandler.cause().getMessage(), true);
                    }
                });


        } catch (Exception e) {
            LOGGER.error("Failed in get data update aggregate request", e);
            // Covers synchronous failures while building the request, such as a null duration on
            // toString.
            EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error",
                e.getClass().getName(), e.getMessage(), false);
        }
        return futureHandler;
    }

    /**
     * Read handler: authenticates, validates the query parameters, and returns the cached
     * aggregate for the interval type and duration if there is one. Otherwise it builds the
     * aggregate, caches it under the same key and returns it.
     */
    public void getDataAggregatedResponse(final RoutingContext context){
        LOGGER.debug("In getDataAggregatedResponse function inside aggregate controller");
        // All parameter handling runs inside the authentication callback, so unauthenticated
        // requests get 401 before any validation or cache lookup.
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                LOGGER.info("Successfully authenticated for data aggregated request");
                // top_limit and jobs_count_limit come from the query here, while refreshes use
                // EMConstant defaults. A cache hit returns data built with whichever limits
                // produced that entry.
                JsonObject requestParamObject = new JsonObject()
                    .put("interval_type", context.request().getParam("interval_type"))
                    .put("duration", context.request().getParam("duration"))
                    .put("timestamp", context.request().getParam("timestamp"))
                    .put("top_limit", context.request().getParam("top_limit"))
                    .put("jobs_count_limit", context.request().getParam("jobs_count_limit"));
                try {
                    // Unlike the refresh path, the timestamp is passed through as the raw
                    // parameter string without conversion to seconds.
                    DataAggregateRequestDTO dataAggregateRequestDTO = requestParamObject.mapTo(DataAggregateRequestDTO.class);
                    AtomicBoolean dataError = new AtomicBoolean(false);
                    // Validation happens before the cache lookup, so invalid parameters are
                    // rejected even when a matching cache entry exists.
                    dataAggregateRequestDTO.validateRequest();
                    LOGGER.debug("Received in get data aggregate request");
                    // The presence check builds the key from raw request parameters, while the
                    // read on the next branch builds it from the DTO getters. Both give the same
                    // key as long as mapping leaves interval_type and duration unchanged.
                    if(null != concurrentHashMap.get("getDataAggregatedResponse" + "_" + context.request().getParam("interval_type")
                        + "_" + context.request().getParam("duration"))){
                        LOGGER.info("Executing get data aggregate concurrentHashMap for intervalType: " + dataAggregateRequestDTO.getIntervaltype()
                            + " duration: "+ dataAggregateRequestDTO.getDuration());
                        // A hit returns the stored status along with the data, so a cached
                        // partial_success is served again as partial_success until a refresh
                        // replaces it.
                        ServerAggregatedResponseDTO responseData = concurrentHashMap.get("getDataAggregatedResponse"
                            + "_" + dataAggregateRequestDTO.getIntervaltype() + "_" + dataAggregateRequestDTO.getDuration());
                        EngagementMetricsUtil.response(context, 200, responseData);
                    } else{
                        // Cache miss: compute synchronously with respect to this request. The
                        // reply is sent only after all sub-queries have finished.
                        getAggregatedData(dataAggregateRequestDTO, dataError, resDataHandler -> {
                            try {
                                if(resDataHandler.succeeded()){
                                    LOGGER.info("getDataAggregatedResponse method Successfully executed get data aggregate request for intervalType: " + dataAggregateRequestDTO.getIntervaltype()
                                        + " duration: " + dataAggregateRequestDTO.getDuration() + " timestamp: " +dataAggregateRequestDTO.getTimestamp());
                                    AggregateDataApiResponseDTO aggregateDataApiResponseDto = resDataHandler.result();
                                    // The flag was created fresh for this request above, so a
                                    // partial failure in another request cannot change this
                                    // status.
                                    String status = dataError.get() ? "partial_success" : "success";
                                    ServerAggregatedResponseDTO responseData = new ServerAggregatedResponseDTO();
                                    responseData.setStatus(status);
                                    responseData.setData(aggregateDataApiResponseDto);
                                    // Fills the cache on a miss so later requests for the same
                                    // interval type and duration skip the queries. Both
                                    // partial_success and success results are cached.
                                    concurrentHashMap.put("getDataAggregatedResponse" + "_" + context.request().getParam("interval_type")
                                        + "_" + context.request().getParam("duration"), responseData);
                                    EngagementMetricsUtil.response(context, 200, responseData);
                                } else{
                                    LOGGER.error("Failed in get data aggregate request", resDataHandler.cause());
                                    // Reached only when getAggregatedData fails, which in the
                                    // shown code happens when the source or user minimum-date
                                    // lookup fails.
                                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                        context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500, "error",
                                        resDataHandler.cause().getClass().getName(), resDataHandler.cause().getMessage(), true);
                                }
                            } catch (Exception e) {
                                // Guards against exceptions while building or sending the success
                                // reply, so the caller still gets a 500 rather than no reply.
                                EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                                    context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500,
                                    "error", e.getClass().getName(), e.getMessage(), false);
                            }
                        });
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed in get data aggregate request", e);
                    // Catches mapping and validation errors such as a missing or malformed
                    // interval_type, and answers with 500 and the exception's class and message.
                    EngagementMetricsUtil.sendErrorResponse(context.request().getParam("interval_type"),
                        context.request().getParam("duration"), context.request().getParam("timestamp"), context, 500,
                        "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                    // Authentication failure answers 401 with the cause's message. No cache access
                    // happens.
                    ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    /**
     * Core aggregation. It looks up the source minimum date, then the user minimum date, derives
     * one request DTO per query, starts all sixteen Futures, joins them and fills an
     * AggregateDataApiResponseDTO. It mutates dataAggregateRequestDTO, setting its fromDate and
     * possibly replacing an "all" interval type. The handler is called once: with a failure if
     * either date lookup fails, otherwise with the assembled DTO even when some sub-queries
     * failed.
     */
    private void getAggregatedData(DataAggregateRequestDTO dataAggregateRequestDTO, AtomicBoolean dataError,
                                   Handler<AsyncResult<AggregateDataApiResponseDTO>> resultHandler) {
        LOGGER.info("In getAggregatedData function inside aggregate controller: interval - "+ dataAggregateRequestDTO.getIntervaltype() +
            " duration - "+dataAggregateRequestDTO.getDuration() + " timestamp - "+ dataAggregateRequestDTO.getTimestamp() +
            " topLimit - " + dataAggregateRequestDTO.getTopLimit() + " jobLimit - " + dataAggregateRequestDTO.getJobsCountLimit());
        // The user-date lookup runs only after the source-date callback fires. Both results are
        // then checked together, so neither lookup is skipped even when the first one failed.
        EngagementMetricsMinDateController.minDateSource(dataAggregateRequestDTO.getTimestamp(), dataAggregateRequestDTO.getIntervaltype(),
            dataAggregateRequestDTO.getDuration(), resSource -> {
                EngagementMetricsMinDateController.minDateUser(dataAggregateRequestDTO.getTimestamp(), dataAggregateRequestDTO.getIntervaltype(),
                    dataAggregateRequestDTO.getDuration(), resUser -> {
                        // Source failure takes precedence. If both lookups failed, the source
                        // cause is reported and the user cause is dropped.
                        if (resSource.failed() || resUser.failed()) {
                            resultHandler.handle(Future.failedFuture(resSource.failed() ? resSource.cause() : resUser.cause()));
                            return;
                        }
                        // The source minimum date becomes the fromDate that every non-user request
                        // DTO below inherits through the convertor calls.
                        dataAggregateRequestDTO.setFromDate(resSource.result());
                        UsersRequestDTO usersRequestDTO = new UsersRequestDTO();
                        // The user DTO is copied before the "all" interval type is replaced on the
                        // next line. It therefore still holds "all" and later gets its own
                        // replacement, based on the user minimum date rather than the source date.
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, usersRequestDTO);
                        // For interval type all, the interval is replaced by one derived from the
                        // source fromDate via getIntervalDifference. The DTOs copied after this
                        // line, and the response's intervalType, see the derived value, not "all".
                        if(dataAggregateRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString()))
                            dataAggregateRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(dataAggregateRequestDTO.getFromDate()));
                        RecordsRequestDTO recordsRequestDTO = new RecordsRequestDTO();
                        JobStatusRequestDTO jobStatusRequestDTO = new JobStatusRequestDTO();
                        ActiveDomainsRequestDTO activeDomainsRequestDTO = new ActiveDomainsRequestDTO();
                        MostPopularPipelinesRequestDTO mostPopularPipelinesRequestDTO = new MostPopularPipelinesRequestDTO();
                        PopularWorkflowsRequestDTO popularWorkflowsRequestDTO = new PopularWorkflowsRequestDTO();
                        TopLevelArtifactsRequestDTO topLevelArtifactsRequestDTO = new TopLevelArtifactsRequestDTO();
                        // A second top-level-artifacts request that ignores the requested window
                        // and counts from the Unix epoch. It is filled alongside the windowed one
                        // so the response carries both.
                        TopLevelArtifactsRequestDTO topLevelArtifactsRequestDTOFromEpoch = new TopLevelArtifactsRequestDTO();
                        PopularDataSourcesRequestDTO popularDataSourcesRequestDTO = new PopularDataSourcesRequestDTO();
                        DataTableJobsRequestDTO dataTableJobsRequestDTO = new DataTableJobsRequestDTO();
                        JobTypeRequestDTO jobTypeRequestDTO = new JobTypeRequestDTO();
                        SourceSubTypeRequestDTO sourceSubTypeRequestDTO = new SourceSubTypeRequestDTO();
                        PipelineRequestDTO pipelineRequestDTO = new PipelineRequestDTO();
                        WorkflowRequestDTO workflowRequestDTO = new WorkflowRequestDTO();
                        // Each convertor call copies the shared request fields into a separate
                        // DTO, so later changes to one DTO do not affect the others. The epoch
                        // override below relies on this.
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, recordsRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, jobStatusRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, activeDomainsRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, mostPopularPipelinesRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, popularWorkflowsRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, topLevelArtifactsRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, topLevelArtifactsRequestDTOFromEpoch);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, popularDataSourcesRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, dataTableJobsRequestDTO);
                        // Must come after the convertor call that filled this DTO, or the copy
                        // would overwrite the epoch start date and the "all" interval type.
                        topLevelArtifactsRequestDTOFromEpoch.setFromDate("1970-01-01T00:00:00.000Z");
                        topLevelArtifactsRequestDTOFromEpoch.setIntervaltype(EMIntervalType.all.toString());
                        // These DTOs are filled after the epoch override but from
                        // dataAggregateRequestDTO, so they keep the source fromDate and the
                        // derived interval.
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, jobTypeRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, sourceSubTypeRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, pipelineRequestDTO);
                        EMPOJOConvertor.convertor(dataAggregateRequestDTO, workflowRequestDTO);
                        // The user queries use the user minimum date instead of the source one.
                        // This is why the response exposes intervalTypeUser next to intervalType.
                        usersRequestDTO.setFromDate(resUser.result());
                        // Usually true for an "all" request, since the user DTO was copied before
                        // the source-side replacement. The interval is derived from the user
                        // minimum date, so the two interval types in the response can differ.
                        if (usersRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString()))
                            usersRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(resUser.result()));
                        AggregateDataApiResponseDTO aggregateDataApiResponseDto = new AggregateDataApiResponseDTO();
                        // lastUpdatedAt is the request timestamp, not the time the queries ran. On
                        // the refresh path this is the value converted to seconds.
                        aggregateDataApiResponseDto.setLastUpdatedAt(dataAggregateRequestDTO.getTimestamp());
                        aggregateDataApiResponseDto.setIntervalType(dataAggregateRequestDTO.getIntervaltype());
                        aggregateDataApiResponseDto.setDuration(dataAggregateRequestDTO.getDuration());
                        aggregateDataApiResponseDto.setTopLimit(dataAggregateRequestDTO.getTopLimit());
                        aggregateDataApiResponseDto.setJobsCountLimit(dataAggregateRequestDTO.getJobsCountLimit());
                        // Records the user-side interval so clients can tell it apart from
                        // intervalType when an "all" request derived different intervals from the
                        // two minimum dates.
                        aggregateDataApiResponseDto.setIntervalTypeUser(usersRequestDTO.getIntervaltype());
                        // All sixteen Futures are started here, before the join, so their service
                        // calls run concurrently.
                        Future<List<GetRecordsDTO>> getRecordsHandler = getRecords(recordsRequestDTO);
                        Future<List<JobsStatusDTO>> getJobStatusHandler = getJobStatus(jobStatusRequestDTO);
                        Future<List<MostFrequentlyUsedResourcesDTO>> getActiveDomainsHandler = getActiveDomains(activeDomainsRequestDTO);
                        Future<List<MostFrequentlyUsedResourcesDTO>> getMostPopularTransPipelineHandler = getMostPopularTransPipeline(mostPopularPipelinesRequestDTO);
                        Future<List<MostFrequentlyUsedResourcesDTO>> getPopularWorkflowsHandler = getPopularWorkflows(popularWorkflowsRequestDTO);
                        Future<TopLevelArtifactsDTO> getTopLevelArtifactsHandler = getTopLevelArtifacts(topLevelArtifactsRequestDTO);
                        // Second call to the same wrapper with the epoch-based DTO. It produces a
                        // separate Future and fills the topLevelArtifactsFromEpoch field.
                        Future<TopLevelArtifactsDTO> getTopLevelArtifactsHandlerFromEpoch = getTopLevelArtifacts(topLevelArtifactsRequestDTOFromEpoch);
                        Future<List<MostFrequentlyUsedResourcesDTO>> getPopularDataSourcesHandler = getPopularDataSources(popularDataSourcesRequestDTO);
                        Future<JsonObject> getDataTableJobsCountHandler = getDataTableJobsCount(dataTableJobsRequestDTO);
                        Future<List<JobTypeDTO>> getJobTypeHandler = getJobTypes(jobTypeRequestDTO);
                        Future<List<SourceTypeDTO>> getSourceTypeHandler = getSourceTypes(sourceSubTypeRequestDTO);
                        Future<List<ActiveUsersCountDTO>> getActiveUsersHandler = getActiveUsers(usersRequestDTO);
                        Future<List<ActiveUserCountByRoleDTO>> getActiveUsersByRoleHandler = getActiveUsersByRole(usersRequestDTO);
                        Future<List<UserTotalCountByRoleDTO>> getTotalAndActiveUsersByRoleCountHandler = getTotalAndActiveUsersByRoleCountFuture(usersRequestDTO);
                        Future<List<PipelineDTO>> getPipelinesHandler = getPipelines(pipelineRequestDTO);
                        Future<List<WorkflowDTO>> getWorkflowsHandler = getWorkflows(workflowRequestDTO);
                        // Order in this list does not matter: the join handler reads each Future
                        // by its variable, not by position.
                        List<Future> futureList = new ArrayList<>(15);
                        futureList.add(getRecordsHandler);
                        futureList.add(getJobStatusHandler);
                        futureList.add(getActiveDomainsHandler);
                        futureList.add(getMostPopularTransPipelineHandler);
                        futureList.add(getPopularWorkflowsHandler);
                        futureList.add(getTopLevelArtifactsHandler);
                        futureList.add(getPopularDataSourcesHandler);
                        futureList.add(getTopLevelArtifactsHandlerFromEpoch);
                        futureList.add(getDataTableJobsCountHandler);
                        futureList.add(getJobTypeHandler);
                        futureList.add(getActiveUsersHandler);
                        futureList.add(getActiveUsersByRoleHandler);
                        futureList.add(getSourceTypeHandler);
                        futureList.add(getPipelinesHandler);
                        futureList.add(getWorkflowsHandler);
                        futureList.add(getTotalAndActiveUsersByRoleCountHandler);
                        // join waits for every Future to complete, successful or not. The handler
                        // ignores asyncHandler and instead reads each Future's own state, so one
                        // failed query does not prevent the others from being reported.
                        CompositeFuture.join(futureList).setHandler(asyncHandler -> {
                            LOGGER.info("Fetched all data for data aggregate request");
                            // setAggregateResponse gets each Future together with the shared flag.
                            // Those calls are the only place the flag is handed on, so the
                            // partial_success status depends on what they do with it.
                            aggregateDataApiResponseDto.setRecords(EngagementMetricsUtil.setAggregateResponse(getRecordsHandler, dataError));
                            aggregateDataApiResponseDto.setRecentJobs(EngagementMetricsUtil.setAggregateResponse(getJobStatusHandler, dataError));
                            // Each setter receives its own Future's outcome. A failed sub-query
                            // affects only its own field, and the rest of the response keeps its
                            // data.
                            aggregateDataApiResponseDto.setDataSources(EngagementMetricsUtil.setAggregateResponse(getSourceTypeHandler, dataError));
                            aggregateDataApiResponseDto.setPipelineCount(EngagementMetricsUtil.setAggregateResponse(getPipelinesHandler, dataError));
                            aggregateDataApiResponseDto.setWorkflowCount(EngagementMetricsUtil.setAggregateResponse(getWorkflowsHandler, dataError));
                            aggregateDataApiResponseDto.setJobs(EngagementMetricsUtil.setAggregateResponse(getJobTypeHandler, dataError));
                            aggregateDataApiResponseDto.setTopActiveDomains(EngagementMetricsUtil.setAggregateResponse(getActiveDomainsHandler, dataError));
                            aggregateDataApiResponseDto.setTopPipelines(EngagementMetricsUtil.setAggregateResponse(getMostPopularTransPipelineHandler, dataError));
                            aggregateDataApiResponseDto.setTopWorkflows(EngagementMetricsUtil.setAggregateResponse(getPopularWorkflowsHandler, dataError));
                            aggregateDataApiResponseDto.setTopDataSources(EngagementMetricsUtil.setAggregateResponse(getPopularDataSourcesHandler, dataError));
                            aggregateDataApiResponseDto.setTopLevelArtifacts(EngagementMetricsUtil.setAggregateResponse(getTopLevelArtifactsHandler, dataError));
                            // Epoch-based artifact counts go into their own field, separate from
                            // the windowed counts set just above.
                            aggregateDataApiResponseDto.setTopLevelArtifactsFromEpoch(EngagementMetricsUtil.setAggregateResponse(getTopLevelArtifactsHandlerFromEpoch, dataError));
                            aggregateDataApiResponseDto.setActiveUsers(EngagementMetricsUtil.setAggregateResponse(getActiveUsersHandler, dataError));
                            aggregateDataApiResponseDto.setActiveUsersByRole(EngagementMetricsUtil.setAggregateResponse(getActiveUsersByRoleHandler, dataError));
                            aggregateDataApiResponseDto.setUsersCountByRole(EngagementMetricsUtil.setAggregateResponse(getTotalAndActiveUsersByRoleCountHandler, dataError));
                            // The trend data needs extra parsing, so a succeeded Future is handled
                            // by hand instead of through setAggregateResponse.
                            if (getDataTableJobsCountHandler.succeeded()) {
                                LOGGER.info("Fetched data for trend line count");
                                JsonObject resultDataObject = getDataTableJobsCountHandler.result();
                                // A new Jackson mapper is created on each call, used to turn the
                                // service's JsonArrays into typed DTO arrays.
                                ObjectMapper mapper = new ObjectMapper();
                                List<DataJobsTableDetailsDTO> dataJobsTableDetailsList = null;
                                TotalCountOfDataJobsTableDetails totalCountOfDataJobsTableDetails = new TotalCountOfDataJobsTableDetails();
                                try {
                                    // Parses the "result" array into per-row trend entries. If
                                    // this throws, the list stays null and the default
                                    // TotalCountOfDataJobsTableDetails created above keeps only
                                    // the error.
                                    dataJobsTableDetailsList = Arrays.asList(mapper.readValue(resultDataObject.getJsonArray("result").toString(),
                                        DataJobsTableDetailsDTO[].class));
                                    // Only the first element of the "data" array is used as the
                                    // total. Example: if "result" parses but "data" is empty,
                                    // get(0) throws, and the error goes onto the default object
                                    // while the already parsed list is still attached below.
                                    totalCountOfDataJobsTableDetails = Arrays.asList(mapper.readValue(resultDataObject.getJsonArray("data").toString(),
                                        TotalCountOfDataJobsTableDetails[].class)).get(0);
                                } catch (Exception e) {
                                    // A parse failure is written onto the trends object as an
                                    // ErrorDTO but does not touch the dataError flag, so it does
                                    // not by itself turn the status into partial_success.
                                    LOGGER.info("Failed in fetching data for trendline graph : ", e);
                                    ErrorDTO errorDTO = EMErrorUtil.getErrorDTO(e.getClass().getName(), e.getMessage());
                                    totalCountOfDataJobsTableDetails.setError(errorDTO);
                                }
                                // Runs on both the success and the parse-error path, so the trends
                                // object always carries whatever list was parsed, or null.
                                totalCountOfDataJobsTableDetails.setResult(dataJobsTableDetailsList);
                                aggregateDataApiResponseDto.setTrends(totalCountOfDataJobsTableDetails);
                            } else
                                aggregateDataApiResponseDto.setTrends(EngagementMetricsUtil.setAggregateResponse(getDataTableJobsCountHandler, dataError));
                            // Always reports success once the join completes. Failures of
                            // individual sub-queries travel inside the DTO's fields rather than as
                            // a failed result.
                            resultHandler.handle(Future.succeededFuture(aggregateDataApiResponseDto));
                        });
                    });
            });
    }

    /**
     * Future wrapper for the trend data. Unlike the others it passes on the raw JsonObject, which
     * the join handler parses into typed trend DTOs.
     */
    private Future<JsonObject> getDataTableJobsCount(DataTableJobsRequestDTO dataTableJobsRequestDTO) {
        Future<JsonObject> futureHandler = Future.future();
        try {
            engagementMetricsTableService.getDataTableJobsCount(dataTableJobsRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get trend line count executed successfully");
                    JsonObject resultDataObject = resHandler.result();
                    futureHandler.complete(resultDataObject);
                } else {
                    LOGGER.info("Failed in fetching trendline count", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in tables trendline count aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for job-type counts from the jobs service, used for the response's jobs
     * field.
     */
    private Future<List<JobTypeDTO>> getJobTypes(JobTypeRequestDTO jobTypeRequestDTO) {
        Future<List<JobTypeDTO>> futureHandler = Future.future();
        try {
            engagementMetricsJobsService.getJobTypes(jobTypeRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get job types executed successfully");
                    List<JobTypeDTO> resultDataObject = resHandler.result();
                    futureHandler.complete(resultDataObject);
                } else {
                    LOGGER.info("Failed in fetching trendline count for job types", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in job types trendline count aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for pipeline counts from the source service, used for pipelineCount.
     */
    private Future<List<PipelineDTO>> getPipelines(PipelineRequestDTO pipelineRequestDTO) {
        Future<List<PipelineDTO>> futureHandler = Future.future();
        try {
            engagementMetricsSourceService.getPipelines(pipelineRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get job types executed successfully");
                    List<PipelineDTO> resultDataObject = resHandler.result();
                    futureHandler.complete(resultDataObject);
                } else {
                    LOGGER.info("Failed in fetching trendline count for job types", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in job types trendline count aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for workflow counts from the source service, used for workflowCount.
     */
    private Future<List<WorkflowDTO>> getWorkflows(WorkflowRequestDTO workflowRequestDTO) {
        Future<List<WorkflowDTO>> futureHandler = Future.future();
        try {
            engagementMetricsSourceService.getWorkflows(workflowRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get job types executed successfully");
                    List<WorkflowDTO> resultDataObject = resHandler.result();
                    futureHandler.complete(resultDataObject);
                } else {
                    LOGGER.info("Failed in fetching trendline count for job types", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in job types trendline count aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper that calls the source service's getSourceSubtypes; its list fills the
     * response's dataSources field.
     */
    private Future<List<SourceTypeDTO>> getSourceTypes(SourceSubTypeRequestDTO sourceSubTypeRequestDTO) {
        Future<List<SourceTypeDTO>> futureHandler = Future.future();
        try {
            engagementMetricsSourceService.getSourceSubtypes(sourceSubTypeRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get job types executed successfully");
                    List<SourceTypeDTO> resultDataObject = resHandler.result();
                    futureHandler.complete(resultDataObject);
                } else {
                    LOGGER.info("Failed in fetching trendline count for job types", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in job types trendline count aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for the most-used data sources. The top-N limit is carried in the request DTO
     * copied from the aggregate request.
     */
    private Future<List<MostFrequentlyUsedResourcesDTO>> getPopularDataSources(PopularDataSourcesRequestDTO popularDataSourcesRequestDTO) {
        Future<List<MostFrequentlyUsedResourcesDTO>> futureHandler = Future.future();
        try {
            engagementMetricsSourceService.getPopularDataSources(popularDataSourcesRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get popular data sources executed successfully");
                    List<MostFrequentlyUsedResourcesDTO> mostFrequentlyUsedResourcesDtoList = resHandler.result();
                    futureHandler.complete(mostFrequentlyUsedResourcesDtoList);
                } else {

                    LOGGER.error("Failed in get popular data sources",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in get popular data sources aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for top-level artifact counts. It is called twice per aggregate, once with
     * the requested window and once from the epoch, and gives two independent Futures.
     */
    private Future<TopLevelArtifactsDTO> getTopLevelArtifacts(TopLevelArtifactsRequestDTO topLevelArtifactsRequestDTO) {
        Future<TopLevelArtifactsDTO> futureHandler = Future.future();
        try {
            engagementMetricsJobsService.getTopLevelArtifacts(topLevelArtifactsRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get top level arifacts executed successfully");
                    TopLevelArtifactsDTO artifactsDto = resHandler.result();
                    futureHandler.complete(artifactsDto);
                } else {

                    LOGGER.error("Failed in get top level arifacts",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in get top level artifacts aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for the most popular workflows, limited by the top-N value copied into the
     * request DTO.
     */
    private Future<List<MostFrequentlyUsedResourcesDTO>> getPopularWorkflows(PopularWorkflowsRequestDTO popularWorkflowsRequestDTO) {
        Future<List<MostFrequentlyUsedResourcesDTO>> futureHandler = Future.future();
        try {
            engagementMetricsJobsService.getPopularWorkflows(popularWorkflowsRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get popular workflows executed successfully");
                    List<MostFrequentlyUsedResourcesDTO> workflowList = resHandler.result();
                    futureHandler.complete(workflowList);
                } else {

                    LOGGER.error("Failed in get popular workflow",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in get popular workflow aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for the most-used transformation pipelines from the jobs service; its list
     * fills topPipelines.
     */
    private Future<List<MostFrequentlyUsedResourcesDTO>> getMostPopularTransPipeline(MostPopularPipelinesRequestDTO mostPopularPipelinesRequestDTO) {
        Future<List<MostFrequentlyUsedResourcesDTO>> futureHandler = Future.future();
        try {
            engagementMetricsJobsService.getMostPopularTransPipeline(mostPopularPipelinesRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get popular transformation pipelines executed successfully");
                    List<MostFrequentlyUsedResourcesDTO> pipelineList = resHandler.result();
                    futureHandler.complete(pipelineList);
                } else {

                    LOGGER.error("Failed in fetching popular transformation pipelines",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in fetching popular transformation pipelines aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for the most active domains from the jobs service; its list fills
     * topActiveDomains.
     */
    private Future<List<MostFrequentlyUsedResourcesDTO>> getActiveDomains(ActiveDomainsRequestDTO activeDomainsRequestDTO) {
        Future<List<MostFrequentlyUsedResourcesDTO>> futureHandler = Future.future();
        try {
            engagementMetricsJobsService.getActiveDomains(activeDomainsRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get popular active domains executed successfully");
                    List<MostFrequentlyUsedResourcesDTO> activeDomainList = resHandler.result();
                    futureHandler.complete(activeDomainList);
                } else {

                    LOGGER.error("Failed in fetching popular active domain aggregate request",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in fetching popular active domain aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for recent job statuses. Its list fills recentJobs, and the job-count limit
     * comes from the aggregate request.
     */
    private Future<List<JobsStatusDTO>> getJobStatus(JobStatusRequestDTO jobStatusRequestDTO) {
        Future<List<JobsStatusDTO>> futureHandler = Future.future();
        try {
            engagementMetricsJobsService.getJobStatus(jobStatusRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get job status executed successfully");
                    List<JobsStatusDTO> jobStatusList = resHandler.result();
                    futureHandler.complete(jobStatusList);
                } else {

                    LOGGER.error("Failed in fetching job status aggregate request",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in getJobStatus aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Future wrapper for record counts from the jobs service. A failure is logged and passed on
     * unchanged, so only the records field of the aggregate is affected.
     */
    private Future<List<GetRecordsDTO>> getRecords(RecordsRequestDTO recordsRequestDTO) {
        Future<List<GetRecordsDTO>> futureHandler = Future.future();
        try {
            engagementMetricsJobsService.getRecords(recordsRequestDTO, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get records executed successfully");
                    List<GetRecordsDTO> recordsDtoList = resHandler.result();
                    futureHandler.complete(recordsDtoList);
                } else {
                    LOGGER.error("Failed in get records aggregate request",
                        resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in get records aggregate request", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }
}
