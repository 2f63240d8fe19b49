/*
 * Shared helpers for the engagement-metrics HTTP handlers: they build success and error envelopes,
 * write them as JSON to a Vert.x RoutingContext, and reduce finished futures to a result-or-error
 * value. The success builders wrap a CommonDataDTO (interval type, duration, last-updated time,
 * result) in a response DTO whose status is "success". sendErrorResponse builds the same shape
 * with a null result plus an ErrorDTO, then writes it through response. setAggregateResponse sets
 * a caller-owned AtomicBoolean on failure, so an aggregating handler can later tell whether any
 * part failed. No state is kept apart from the logger.
 */
package io.milerix.platform.engagementmetrics.util;

import io.milerix.platform.engagementmetrics.dto.CommonDataDTO;
import io.milerix.platform.engagementmetrics.dto.ErrorDTO;
import io.milerix.platform.engagementmetrics.dto.ErrorDataDTO;
import io.milerix.platform.engagementmetrics.dto.ServerAggregatedResponseDTO;
import io.milerix.platform.engagementmetrics.dto.ServerResponseDTO;
import io.milerix.platform.engagementmetrics.dto.TopLevelArtifactsDTO;
import io.milerix.platform.engagementmetrics.dto.TotalCountOfDataJobsTableDetails;
import io.vertx.core.Future;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsUtil.class);

    public static String getApiVersion() {
        return "/api/v1";
    }

    public static String getApiPrefix() {
        return "engagement";
    }

    /**
     * Rounds to at most two decimals by formatting the scaled value with "#.##" and parsing it
     * back. For example, 0.1234f becomes 12.34 and 0.5f becomes 50.0.
     */
    public static float percentageCalc(float value) {
        float percentVal = value * 100;
        // Locale.ROOT keeps '.' as the decimal separator so Float.valueOf can parse the text; a
        // locale that uses a comma would make the parse fail.
        DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        float newPercentVal = Float.valueOf(decimalFormat.format(percentVal));
        return newPercentVal;
    }

    public static void response(RoutingContext context, int statusCode, Object responseObj) {
        // Encodes the object to a string and re-parses it into a JsonObject, so any DTO ends up as
        // pretty-printed JSON in the body.
        JsonObject responseJsonObj = new JsonObject(Json.encode(responseObj));
        context.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(responseJsonObj));
    }

    public static CommonDataDTO getCommonDto(String intervaltype, Integer duration,
                                             Long timestasmp, Object responseObj, Object extraDataObj) {
        CommonDataDTO commonDataDto = new CommonDataDTO();
        commonDataDto.setIntervalType(intervaltype);
        commonDataDto.setDuration(duration);
        commonDataDto.setLastUpdatedAt(timestasmp);
        commonDataDto.setResult(responseObj);
        // Only these two extra-data types fill the totals; null or any other type leaves them
        // unset, because instanceof is false for null.
        if (extraDataObj instanceof TotalCountOfDataJobsTableDetails) {
            commonDataDto.setTotalDataModelCount(((TotalCountOfDataJobsTableDetails)extraDataObj).getTotalDataModelCount());
            commonDataDto.setTotalJobsExecutedCount(((TotalCountOfDataJobsTableDetails)extraDataObj).getTotalJobsExecutedCount());
            commonDataDto.setTotalTableCount(((TotalCountOfDataJobsTableDetails)extraDataObj).getTotalTableCount());
        }
        if (extraDataObj instanceof TopLevelArtifactsDTO) {
            commonDataDto.setTotalDataSources(((TopLevelArtifactsDTO)extraDataObj).getTotalDataSources());
            commonDataDto.setTotalPipelines(((TopLevelArtifactsDTO)extraDataObj).getTotalPipelines());
            commonDataDto.setTotalWorkflows(((TopLevelArtifactsDTO)extraDataObj).getTotalWorkflows());
            commonDataDto.setTotalCubes(((TopLevelArtifactsDTO)extraDataObj).getTotalCubes());
        }
        return commonDataDto;
    }

    public static ServerAggregatedResponseDTO getResponseDto(String intervaltype, Integer duration, Long timestasmp, String responseMessage, Object responseObj) {
        CommonDataDTO commonDataDto = new CommonDataDTO();
        commonDataDto.setIntervalType(intervaltype);
        // For the "all" interval the duration stays 0 and the timestamp is the current time
        commonDataDto.setDuration(0);
        commonDataDto.setLastUpdatedAt(EMCalenderUtil.getPresentTimeInMS());
        // intervaltype must be non-null because equals is called on it.
        if(!intervaltype.equals(EMIntervalType.all.toString())) {
            commonDataDto.setDuration(duration);
            commonDataDto.setLastUpdatedAt(timestasmp);
        }
        commonDataDto.setResult(responseObj);
        ServerAggregatedResponseDTO responseData = new ServerAggregatedResponseDTO();
        responseData.setStatus("success");
        responseData.setData(commonDataDto);
        return responseData;
    }

    public static ServerResponseDTO getResponseDto(String intervaltype, Integer duration,
                                                   Long timestasmp, Object responseObj) {
        CommonDataDTO commonDataDto = new CommonDataDTO();
        commonDataDto.setIntervalType(intervaltype);
        commonDataDto.setDuration(duration);
        commonDataDto.setLastUpdatedAt(timestasmp);
        commonDataDto.setResult(responseObj);
        ServerResponseDTO responseData = new ServerResponseDTO();
        responseData.setStatus("success");
        responseData.setData(commonDataDto);
        return responseData;
    }

    /**
     * For callers that have already filled the CommonDataDTO themselves; only the success status
     * is added.
     */
    public static ServerAggregatedResponseDTO getResponseDto(CommonDataDTO commonDataDto) {
        ServerAggregatedResponseDTO responseData = new ServerAggregatedResponseDTO();
        responseData.setStatus("success");
        responseData.setData(commonDataDto);
        return responseData;
    }

        /**
         * duration and timestasmp arrive as strings and are parsed only when isCommonDataRequired
         * is true. A bad value, such as a non-numeric duration, throws before response is reached,
         * so nothing is written. The error is logged and rethrown as a RuntimeException.
         */
        public static void sendErrorResponse(String intervaltype, String duration, String timestasmp, RoutingContext context, Integer statusCode, String status, String errorClass, String errorMessage, boolean isCommonDataRequired) {
        try {
            ErrorDTO errorDTO = EMErrorUtil.getErrorDTO(errorClass,errorMessage);

            CommonDataDTO commonDataDto = new CommonDataDTO();
            if (isCommonDataRequired) {
                commonDataDto.setLastUpdatedAt(EMCalenderUtil.getTimestampInSeconds(timestasmp));
                commonDataDto.setIntervalType(intervaltype);
                commonDataDto.setDuration(Integer.parseInt(duration));
            }

            // The result is set to null so the error envelope carries the error next to an empty
            // result.
            commonDataDto.setResult(null);
            commonDataDto.setError(errorDTO);

            ServerResponseDTO responseData = new ServerResponseDTO();
            // The status text and HTTP code both come from the caller, unlike the success
            // builders, which always use "success".
            responseData.setStatus(status);
            responseData.setData(commonDataDto);

            response(context, statusCode, responseData);

        } catch (Exception e) {
            LOGGER.error("Failed to process the error response : ", e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static ErrorDataDTO getErrorDataDTO(String errorClass, String errorMessage) {
        ErrorDataDTO errorDataDTO = new ErrorDataDTO();
        errorDataDTO.setError(EMErrorUtil.getErrorDTO(errorClass, errorMessage));
        return errorDataDTO;
    }

    /**
     * Call this only on a completed future; an incomplete one reports succeeded() false with a
     * null cause().
     */
    public static Object setAggregateResponse(Future commonHandler, AtomicBoolean dataError) {
        if (commonHandler.succeeded()) {
            return commonHandler.result();
        } else {
            dataError.set(true);
            // The error entry is built from the failure's class name and message, and it takes the
            // place of the data for that part of the aggregate.
            return getErrorDataDTO(commonHandler.cause().getClass().getName(),
                    commonHandler.cause().getMessage());
        }
    }

    public static void executeDropCollection(String... collectionsNames) {
        // Collections are dropped one at a time in argument order; an empty argument list does
        // nothing.
        for (String collection : collectionsNames) {
            EMMetaDBUtil.executeDropCollection(collection);
        }
    }
}
