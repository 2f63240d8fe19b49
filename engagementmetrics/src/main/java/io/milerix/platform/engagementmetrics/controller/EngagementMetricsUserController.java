/*
 * Serves three user-count endpoints that share one request shape. Each authenticates the caller,
 * maps the interval_type, duration and timestamp query parameters into a UsersRequestDTO,
 * validates it, fills in a from date, and hands the DTO to
 * EngagementMetricsUserAggregateServiceImpl. The list the service returns is wrapped by
 * EngagementMetricsUtil.getResponseDto and sent with status 200. getActiveUsers and
 * getActiveUsersByRole take their from date from EngagementMetricsMinDateController.minDateUser
 * and resolve an "all" interval against it. getTotalAndActiveUsersByRoleCount computes its from
 * date directly with EMCalenderUtil.getFromDate. A failed authentication answers 401; any other
 * failure answers 500.
 */
package io.milerix.platform.engagementmetrics.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.engagementmetrics.dto.ActiveUserCountByRoleDTO;
import io.milerix.platform.engagementmetrics.dto.ActiveUsersCountDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.UsersRequestDTO;
import io.milerix.platform.engagementmetrics.dto.ServerAggregatedResponseDTO;
import io.milerix.platform.engagementmetrics.dto.UserTotalCountByRoleDTO;
import io.milerix.platform.engagementmetrics.service.EngagementMetricsUserAggregateServiceImpl;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsUserController {
    private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsUserController.class);
    private final EngagementMetricsUserAggregateServiceImpl engagementMetricsUserService;
    private final AuthenticationService authService;

    /**
     * The single service instance created here handles every request the controller receives.
     */
    public EngagementMetricsUserController(JsonObject engagementMetricsConfig) {
        this.engagementMetricsUserService = new EngagementMetricsUserAggregateServiceImpl();
        this.authService = new AuthenticationServiceImpl(new ServiceContext(), engagementMetricsConfig);
    }

    /**
     * Each stage is nested in the callback of the previous one: authenticate, validate, look up
     * the min date, set the from date, resolve "all", query the service, respond.
     */
    public void getActiveUsers(RoutingContext context) {
        LOGGER.debug("In getActiveUsers function inside user controller");
        ApiUtil.doAuthentication(context, authService, authHandler -> {
            if (authHandler.succeeded()) {
                LOGGER.info("Successfully authenticated request for get active users");
                // The parameters are copied as they arrive, including absent ones, and checking
                // them is left to validateRequest.
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));
                UsersRequestDTO usersRequestDTO = requestParamObject.mapTo(UsersRequestDTO.class);
                // The catch covers validation and the synchronous part of the min-date call;
                // failures reported later through a callback are answered inside that callback.
                try {
                    LOGGER.debug("Received get active user request");
                    usersRequestDTO.validateRequest();

                    // This uses the user-side min-date lookup, minDateUser, not the minDateSource
                    // lookup that the table controller uses.
                    EngagementMetricsMinDateController.minDateUser(usersRequestDTO.getTimestamp(), usersRequestDTO.getIntervaltype(), usersRequestDTO.getDuration(), minDateHandler -> {
                        if (minDateHandler.failed()) {
                            LOGGER.error("Failed in get active user request", minDateHandler.cause());
                            EngagementMetricsUtil.sendErrorResponse(
                                    context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                    context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                            // Returning stops the flow so that only the 500 response is sent.
                            return;
                        }
                        usersRequestDTO.setFromDate(minDateHandler.result());

                        // "all" is replaced with an interval derived from the min date; the same
                        // resolved value reaches the service and the response body.
                        if(usersRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())) {
                            usersRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                        }
                        engagementMetricsUserService.getActiveUsers(usersRequestDTO, res -> {
                            if (res.succeeded()) {
                                LOGGER.info("Get active user request executed successfully");
                                List<ActiveUsersCountDTO> activeUsersCountDtoList = res.result();
                                // The response carries the resolved interval, the DTO's duration
                                // and timestamp, the status string "success" and the service's
                                // list.
                                ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(usersRequestDTO.getIntervaltype(),
                                        usersRequestDTO.getDuration(), usersRequestDTO.getTimestamp(), "success", activeUsersCountDtoList);
                                EngagementMetricsUtil.response(context, 200, responseData);
                            } else {
                                LOGGER.error("Failed in  get active user request", res.cause());
                                // The error body echoes the raw query parameters, not the resolved
                                // interval.
                                EngagementMetricsUtil.sendErrorResponse(
                                        context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                        context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                            }
                        });
                    });
                } catch (Exception e) {
                    LOGGER.error("Failed in get active user request", e);
                    // Synchronous failures pass false as the last argument, while the callback
                    // failures pass true.
                    EngagementMetricsUtil.sendErrorResponse(
                            context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                            context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                // 401 with the authentication cause's message; the request parameters are not
                // read.
                ApiUtil.sendError(context, 401, authHandler.cause().getMessage());
            }
        });
    }

    /**
     * Same flow as getActiveUsers, including the minDateUser lookup and "all" resolution; only the
     * service method and the element type of the returned list differ.
     */
    public void getActiveUsersByRole(RoutingContext context) {
        LOGGER.debug("In getActiveUsersByRole function inside user controller");
        ApiUtil.doAuthentication(context, authService, authHandler -> {
            if (authHandler.succeeded()) {
                LOGGER.info("Successfully authenticated request for active users based on roles request");
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));
                UsersRequestDTO usersRequestDTO = requestParamObject.mapTo(UsersRequestDTO.class);

                try {
                    LOGGER.debug("Received get active user by role request");
                    usersRequestDTO.validateRequest();

                    // The min date is computed from the same three request values as in
                    // getActiveUsers.
                    EngagementMetricsMinDateController.minDateUser(usersRequestDTO.getTimestamp(), usersRequestDTO.getIntervaltype(), usersRequestDTO.getDuration(), minDateHandler -> {
                        if (minDateHandler.failed()) {
                            LOGGER.error("Failed in get active user by role request", minDateHandler.cause());
                            EngagementMetricsUtil.sendErrorResponse(
                                    context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                    context, 500, "error", minDateHandler.cause().getClass().getName(), minDateHandler.cause().getMessage(), true);
                            return;
                        }
                        usersRequestDTO.setFromDate(minDateHandler.result());

                        // "all" must be resolved after the min date is known, because the
                        // replacement interval is derived from it.
                        if(usersRequestDTO.getIntervaltype().equals(EMIntervalType.all.toString())) {
                            usersRequestDTO.setIntervaltype(EMCalenderUtil.getIntervalDifference(minDateHandler.result()));
                        }
                        // The service receives the DTO with both the from date and the resolved
                        // interval set.
                        engagementMetricsUserService.getActiveUsersByRole(usersRequestDTO, res -> {
                            if (res.succeeded()) {
                                LOGGER.info("Get active users based on roles request executed successfully");
                                List<ActiveUserCountByRoleDTO> activeUserCountByRoleDtoList = res.result();
                                // The list is returned unchanged inside the aggregated response
                                // envelope.
                                ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(usersRequestDTO.getIntervaltype(),
                                        usersRequestDTO.getDuration(), usersRequestDTO.getTimestamp(), "success", activeUserCountByRoleDtoList);
                                EngagementMetricsUtil.response(context, 200, responseData);
                            } else {
                                LOGGER.error("Failed in get active user by role request", res.cause());
                                // The service failure is reported with its exception class name
                                // and message, and the raw parameters are echoed.
                                EngagementMetricsUtil.sendErrorResponse(
                                        context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                        context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                            }
                        });
                    });
                } catch (Exception e) {
                    LOGGER.error("Failed in get active user by role request", e);
                    EngagementMetricsUtil.sendErrorResponse(
                            context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                            context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                ApiUtil.sendError(context, 401, authHandler.cause().getMessage());
            }
        });
    }

    /**
     * Unlike the two methods above, this one needs no min-date lookup, so everything up to the
     * service call runs synchronously inside the try.
     */
    public void getTotalAndActiveUsersByRoleCount(RoutingContext context) {
        LOGGER.debug("In getTotalAndActiveUsersByRoleCount function inside user controller");
        ApiUtil.doAuthentication(context, authService, authHandler -> {
            if (authHandler.succeeded()) {
                LOGGER.info("Successfully authenticated request for get count of  users and based on roles users");
                JsonObject requestParamObject = new JsonObject()
                        .put("interval_type", context.request().getParam("interval_type"))
                        .put("duration", context.request().getParam("duration"))
                        .put("timestamp", context.request().getParam("timestamp"));
                UsersRequestDTO usersRequestDTO = requestParamObject.mapTo(UsersRequestDTO.class);
                try {
                    LOGGER.debug("Received get count of users and based on roles users request");
                    usersRequestDTO.validateRequest();
                    // The from date comes straight from the requested interval, duration and
                    // timestamp, and an "all" interval is passed through as it is, not replaced.
                    usersRequestDTO.setFromDate(EMCalenderUtil.getFromDate(usersRequestDTO.getIntervaltype(),
                            usersRequestDTO.getDuration(), usersRequestDTO.getTimestamp()));
                    // Because the from date is set synchronously, an exception from getFromDate
                    // reaches the catch below and not a callback.
                    engagementMetricsUserService.getTotalAndActiveUsersByRoleCount(usersRequestDTO, res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Get count of users and based on roles users request executed successfully");
                            List<UserTotalCountByRoleDTO> userTotalCountByRoleDtoList = res.result();
                            // The response keeps the interval type exactly as requested, since
                            // nothing in this method changes it.
                            ServerAggregatedResponseDTO responseData = EngagementMetricsUtil.getResponseDto(usersRequestDTO.getIntervaltype(),
                                    usersRequestDTO.getDuration(), usersRequestDTO.getTimestamp(), "success", userTotalCountByRoleDtoList);
                            EngagementMetricsUtil.response(context, 200, responseData);
                        } else {
                            LOGGER.error("Failed in get count of users and based on roles users", res.cause());
                            // A service failure answers 500 with the raw parameters and true as
                            // the last argument.
                            EngagementMetricsUtil.sendErrorResponse(
                                    context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                                    context, 500, "error", res.cause().getClass().getName(), res.cause().getMessage(), true);
                        }
                    });
                } catch (Exception e) {
                    LOGGER.error("Failed in get count of users and active user count by role", e);
                    // Validation and from-date failures land here and pass false as the last
                    // argument.
                    EngagementMetricsUtil.sendErrorResponse(
                            context.request().getParam("interval_type"), context.request().getParam("duration"), context.request().getParam("timestamp"),
                            context, 500, "error", e.getClass().getName(), e.getMessage(), false);
                }
            } else {
                // 401 with the authentication cause's message, as in the other two endpoints.
                ApiUtil.sendError(context, 401, authHandler.cause().getMessage());
            }
        });
    }

}
