/*
 * Serves the data-jobs table count endpoint. After the caller is authenticated, it copies the
 * interval_type, duration and timestamp query parameters into a DataTableJobsRequestDTO, validates
 * it, gets a starting date from EngagementMetricsMinDateController.minDateSource, and passes the
 * completed request to EngagementMetricsTableServiceImpl. The service's JSON result is split into
 * a list of rows and a totals object, combined through EngagementMetricsUtil and sent with status
 * 200. A failed authentication answers 401. Validation, min-date, service or parsing failures
 * answer 500 through sendErrorResponse, echoing the raw query parameters.
 */
package io.milerix.platform.engagementmetrics.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.engagementmetrics.dto.CommonDataDTO;
import io.milerix.platform.engagementmetrics.dto.DataJobsTableDetailsDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.DataTableJobsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.ServerAggregatedResponseDTO;
import io.milerix.platform.engagementmetrics.dto.TotalCountOfDataJobsTableDetails;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsTableServiceImpl;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsTableController {
    private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsTableController.class);
    private final EngagementMetricsTableServiceImpl engagementMetricsTableService;
    private final AuthenticationService authService;

    /**
     * Builds its own table service and authentication service; the module config is used here only
     * to set up authentication.
     */
    public EngagementMetricsTableController(JsonObject engagementMetricsConfig) {
        this.engagementMetricsTableService = new EngagementMetricsTableServiceImpl();
        this.authService = new AuthenticationServiceImpl(new ServiceContext(), engagementMetricsConfig);
    }

    /**
     * Each stage runs inside the callback of the one before it, so the service is queried only
     * after authentication and the min-date lookup have both succeeded and the from date is set on
     * the DTO.
     */
    public void getDataTableJobsCount(RoutingContext context) {
        LOGGER.debug("In getDataTableJobsCount function inside table controller");
        ApiUtil.doAuthentication(context, authService, authHandler -> {

            if (authHandler.succeeded()) {
                LOGGER.info("Successfully authenticated for get trendline data count request");
                // The query parameters are copied as they arrive, including any that are absent,
                // and checking their values is left to validateRequest.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));
                DataTableJobsRequestDTO dataTableJobsRequestDTO = requestParamObject.mapTo(DataTableJobsRequestDTO.class);
                // Only exceptions thrown while this block runs reach the catch below; a callback
                // that runs later is outside it and handles its own failures.
                try {
                    LOGGER.debug("Received get trendline data count request");
                    dataTableJobsRequestDTO.validateRequest();

                    // The min date found for the requested timestamp, interval and duration
                    // becomes the request's from date.
                    EngagementMetricsMinDateController.minDateSource(dataTableJobsRequestDTO.getTimestamp(), dataTableJobsRequestDTO.getIntervaltype(), dataTableJobsRequestDTO.getDuration(), minDateHandler -> {
                        if (minDateHandler.failed()) {
                            LOGGER.error("Failed in get trendline data count request", minDateHandler.cause());
                            EngagementMetricsUtil.sendErrorResponse(
                                    context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                    context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                            // Returning here keeps a second response from being sent after the 500
                            // error.
                            return;
                        }
                        dataTableJobsRequestDTO.setFromDate(minDateHandler.result());

                        // An "all" interval is replaced with one derived from the min date, so the
                        // service and the response body both see the replacement, not "all".
                        if(dataTableJobsRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())) {
                            dataTableJobsRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                        }
                        engagementMetricsTableService.getDataTableJobsCount(dataTableJobsRequestDTO, res -> {

                            if (res.succeeded()) {
                                LOGGER.info("Get trendline data count executed successfully");
                                JsonObject resultDataObject = res.result();
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    // The "result" array becomes the table rows and the "data"
                                    // array supplies the totals; each is converted to its string
                                    // form and read back with Jackson into typed arrays.
                                    List<DataJobsTableDetailsDTO> dataJobsTableDetailsList =
                                            Arrays.asList(mapper.readValue(resultDataObject.getJsonArray("result").toString(), DataJobsTableDetailsDTO[].class));
                                    List<TotalCountOfDataJobsTableDetails> totalCountOfDataJobsTableDetailsList =
                                            Arrays.asList(mapper.readValue(resultDataObject.getJsonArray("data").toString(), TotalCountOfDataJobsTableDetails[].class));
                                    // Only the first totals element is used; an empty "data" array
                                    // makes get(0) throw, which the catch below turns into a 500
                                    // response.
                                    CommonDataDTO commonDataDto = EngagementMetricsUtil.getCommonDto(dataTableJobsRequestDTO.getIntervaltype(),
                                            dataTableJobsRequestDTO.getDuration(), dataTableJobsRequestDTO.getTimestamp(),
                                            dataJobsTableDetailsList, totalCountOfDataJobsTableDetailsList.get(0));
                                    ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(commonDataDto);
                                    EngagementMetricsUtil.response(context, 200, responseData);
                                } catch (Exception e) {
                                    LOGGER.error("Failed in get trendline data count request", e);
                                    // The error body echoes the raw query parameters, so it shows
                                    // "all" even when the request DTO was resolved to a concrete
                                    // interval.
                                    EngagementMetricsUtil.sendErrorResponse(
                                            context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                            context, 500, "error", e.getClass().getName(), e.getMessage(), true);
                                }

                            } else {
                                LOGGER.error("Failed in get trendline data count request", res.cause());
                                EngagementMetricsUtil.sendErrorResponse(
                                        context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                        context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                            }
                        });
                    });
                } catch (Exception e) {
                    LOGGER.error("Failed in get table trendline data count request", e);
                    // This synchronous failure path passes false as the last argument, while the
                    // failure paths inside the callbacks pass true.
                    EngagementMetricsUtil.sendErrorResponse(
                            context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                            context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                // Authentication failures answer 401 with the cause's message and never touch the
                // request parameters.
                ApiUtil.sendError(context, 401, authHandler.cause().getMessage());
            }
        });
    }
}
