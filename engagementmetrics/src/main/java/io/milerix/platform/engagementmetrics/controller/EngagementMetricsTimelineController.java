/*
 * Answers the timeline face-value endpoint. Once the caller is authenticated, it turns the
 * configured timeline string into a list of face values with
 * EMCalenderUtil.getAllTimelineFaceValue and returns that list in a ServerResponseDTO with status
 * 200. If authentication fails, it logs the cause and answers 401.
 */
package io.milerix.platform.engagementmetrics.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.AllTimelineRequestDTO;
import io.milerix.platform.engagementmetrics.dto.ServerResponseDTO;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsTimelineController {
    private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsTimelineController.class);
    private final AuthenticationService authService;
    private final String timelineStr;

    public EngagementMetricsTimelineController(JsonObject engagementMetricsConfig) {
        this.authService = new AuthenticationServiceImpl(new ServiceContext(), engagementMetricsConfig);
        // The "timeline" entry is read once at construction; if the key is absent, an empty string
        // is stored and passed on every request.
        this.timelineStr = engagementMetricsConfig.getString("timeline", "");
    }

    public void getAllTimelineFaceValue(RoutingContext context){
        LOGGER.debug("In getAllTimelineFaceValue function inside timeline controller");
        ApiUtil.doAuthentication(context, authService, authHandler -> {
            if (authHandler.succeeded()) {
                LOGGER.info("Successfully authenticated for getAllTimelineFaceValue request");
                // No query parameters are read. A fixed interval of "", duration "0" and timestamp
                // "0" are mapped into the DTO only to fill those fields of the response envelope.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", "")
                        .put("duration", "0")
                        .put("timestamp", "0");
                // Unlike the other endpoints, this one never calls validateRequest, so the fixed
                // values go unchecked.
                AllTimelineRequestDTO allTimelineRequestDTO = requestParamObject.mapTo(AllTimelineRequestDTO.class);
                // The configured string is parsed again on every request rather than once at
                // construction.
                List<String> faceValueList = EMCalenderUtil.getAllTimelineFaceValue(timelineStr);
                ServerResponseDTO responseData = EngagementMetricsUtil.getResponseDto(allTimelineRequestDTO.getIntervaltype(),
                        allTimelineRequestDTO.getDuration(), allTimelineRequestDTO.getTimestamp(), faceValueList);
                EngagementMetricsUtil.response(context, 200, responseData);
            } else {
                LOGGER.error("Failed in calculating getAllTimelineFaceValue : ", authHandler.cause());
                ApiUtil.sendError(context, 401, authHandler.cause().getMessage());
            }
        });
    }
}
