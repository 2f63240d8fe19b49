/*
 * Vert.x HTTP handlers that turn a JSON request body into a Quartz schedule or unschedule call.
 * handleSubmit runs processRequest on a worker thread through executeBlocking, so the Quartz and
 * store calls stay off the event loop. processRequest routes on "schedule_status": the schedule
 * path parses, validates and builds a ScheduleRequest and hands a Schedulable to SchedulerService,
 * while the other path deletes by "schedule_id". Each path completes or fails the same Future, and
 * the callback turns that into a 200 result or a 500 error. handleGetHome only reports server
 * time.
 */
package io.milerix.platform.scheduler.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.core.model.ScheduleRequest;
import io.milerix.platform.scheduler.core.schedule.Schedulable;
import io.milerix.platform.scheduler.core.schedule.ScheduleFactory;
import io.milerix.platform.scheduler.service.SchedulerService;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerController {
    private final Logger LOGGER = LoggerFactory.getLogger(SchedulerController.class);
    /**
     * Created per controller; the SchedulerService constructor obtains the shared started
     * scheduler and can throw SchedulerException, which is why the controller constructor declares
     * it.
     */
    private SchedulerService schedulerService = new SchedulerService();

    public SchedulerController() throws SchedulerException {
    }

   public void handleGetHome(RoutingContext context){
       Locale locale = Locale.getDefault();
       Date date = new Date();
       DateFormat dateFormat= DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
       String formattedDate = dateFormat.format(date);
       LOGGER.debug("Welcome home! The client locale is " +formattedDate);
       // Replies 201 with HTML holding the server time, formatted in the JVM default locale with
       // LONG date and time styles.
       context.response().setStatusCode(201).putHeader("content-type", "text/html").end("<h1>Server time :- "+formattedDate+" </h1>");
   }

    public void handleSubmit(RoutingContext context) {
        HttpServerResponse response = context.response();
        response.putHeader("Content-Type", "application/json");
        // Vertx.currentContext() returns null off a Vert.x thread, so this handler must be invoked
        // from a route.
        Vertx vertx = Vertx.currentContext().owner();
        // ordered=false lets concurrent submissions run in parallel on the worker pool instead of
        // queuing behind each other on this context.
        vertx.<Object>executeBlocking(blockingFuture -> processRequest(context.getBodyAsJson(), blockingFuture), false, asyncResult -> {
            if (asyncResult.succeeded()){
                ApiUtil.sendResult(context,
                        HttpResponseStatus.OK.code(),
                        asyncResult.result());
            } else {
                // The client sees only the exception message; for validation failures that is the
                // pretty-printed JSON of the validation errors.
                ApiUtil.sendError(context,
                        HttpResponseStatus.INTERNAL_SERVER_ERROR.code(),
                        asyncResult.cause().getMessage());
            }
        });

    }

    public void handleScheduleRequest(JsonObject requestBody, Future<Object> resultFuture) {
        try {
            LOGGER.info("body: {}", requestBody);
            ObjectMapper mapper = new ObjectMapper();
            // Dates in the body that carry no zone are read in the server's default time zone.
            mapper.setTimeZone(TimeZone.getDefault());
            ScheduleRequest scheduleRequest = mapper.readValue(requestBody.toString(), ScheduleRequest.class);
            ValidationContext vc = scheduleRequest.getValidationContext();
            // Validation runs before build() and the factory, so an invalid request never reaches
            // the scheduler.
            if (vc.hasErrors()) {
                throw new IWException(Json.encodePrettily(vc.getErrors()));
            }
            scheduleRequest.build();
            Schedulable schedulable = new ScheduleFactory().getSchedulable(scheduleRequest);
            schedulerService.schedule(schedulable);
            resultFuture.complete("success");
        } catch (Exception e) {
            LOGGER.error("Exception in Handling unschedule Request ", e);
            resultFuture.fail(e);
        }
    }

    public void handleUnscheduleRequest(JsonObject requestBody, Future<Object> resultFuture){
        try {
            String scheduleId = requestBody.getString("schedule_id");
            // The job key's group is derived from the id itself, so the caller supplies only the
            // id.
            schedulerService.unschedule(new JobKey(scheduleId, Constants.getGroupId(scheduleId)));
            resultFuture.complete("success");
        } catch (SchedulerException e) {
            LOGGER.error("Exception in Handling unschedule Request ", e);
            resultFuture.fail(e);
        }
    }

    public void processRequest(JsonObject requestBody, Future<Object> resultFuture) {
        String scheduleStatus = requestBody.getString("schedule_status");
        // A missing field makes scheduleStatus null and equals throws; any value other than
        // exactly "enabled", such as "disabled" or "Enabled", takes the unschedule path.
        if (scheduleStatus.equals("enabled")) {
            handleScheduleRequest(requestBody, resultFuture);
        } else  {
            handleUnscheduleRequest(requestBody, resultFuture);
        }

    }


}
