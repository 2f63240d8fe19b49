/*
 * Finds the earliest date to start engagement metrics from, either by asking the meta database for
 * the oldest source or user record or by working out a calendar start date from an interval type
 * and duration. getMinDateSource and getMinDateUser each build a three-stage aggregation (match on
 * a date condition, sort ascending, keep one document) and run it through EMMetaDBUtil.
 * minDateSource and minDateUser run the query only for the "all" interval and otherwise hand off
 * to EMCalenderUtil. Results come back through Vert.x AsyncResult handlers as ISO date strings,
 * with a fixed fallback date when no record matches.
 */
package io.milerix.platform.engagementmetrics.controller;

import io.milerix.platform.engagementmetrics.service.EngagementMetricsTableServiceImpl;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMConstant;
import io.milerix.platform.engagementmetrics.util.EMDateUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EMMetaDBUtil;
import io.milerix.platform.metadb.core.repository.JsonFactory;
import io.milerix.platform.metadb.core.repository.MongoAggregation;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsMinDateController {

    /**
     * Batch option sent with every aggregation in this class, built once and shared by all calls.
     */
    private final static JsonObject queryBatch = new JsonObject().put("batchSize", EMConstant.QUERY_BATCH_SIZE_VALUE);

    /**
     * Log lines from this class appear under the service implementation's logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsTableServiceImpl.class);

    public static void getMinDateSource(Long timestamp, Handler<AsyncResult<String>> resHandler) {
        try {

            // Sorting ascending on createdAt and limiting to one leaves only the oldest source
            // document that passes the date condition EMDateUtil builds from the epoch start and
            // the timestamp.
            JsonArray sourceMinDatePipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj()
                            .put("createdAt", EMDateUtil.getDateObject("1970-01-01T00:00:00.000Z", timestamp))
                    ), MongoAggregation.$sort(JsonFactory.obj()
                            .put("createdAt", 1)
                    ), MongoAggregation.$limit(1));
            JsonObject sourceMinDateQuery = EMMetaDBUtil.queryObject("sources", queryBatch,
                    sourceMinDatePipeline);
            EMMetaDBUtil.executeRunCommand("aggregate", sourceMinDateQuery, rawResult -> {
                // The callback receives an untyped result, so it is cast to the JsonObject result
                // the aggregate command returns.
                AsyncResult<JsonObject> res = (AsyncResult<JsonObject>) rawResult;

                if (res.succeeded()) {
                    LOGGER.info("Executed query : " + Json.encodePrettily(sourceMinDateQuery));
                    JsonArray sourceArr = res.result().getJsonArray("result");
                    // Returned as-is when no source document matches.
                    String minDateSource = "2014-01-01T00:00:00.000Z";

                    if (!sourceArr.isEmpty()) {
                        JsonObject itemObj = sourceArr.getJsonObject(0);
                        // Reads the extended-JSON "$date" string from createdAt, or from a "date"
                        // field when the document has no createdAt.
                        minDateSource = itemObj.containsKey("createdAt")?itemObj.getJsonObject("createdAt").getString("$date"):itemObj.getJsonObject("date").getString("$date");
                    }

                    resHandler.handle(Future.succeededFuture(minDateSource));

                } else {
                    // A query failure is passed on as a failed future, unlike minDateSource, which
                    // swallows it.
                    LOGGER.error("Failed in executing query : " + Json.encodePrettily(sourceMinDateQuery), res.cause());
                    resHandler.handle(Future.failedFuture(res.cause()));
                }
            });

        } catch (Exception e) {
            // Any exception thrown here is passed to the handler as a failure rather than
            // propagated to the caller.
            LOGGER.error("Failed in processing minDate from the queries of sources", e);
            resHandler.handle(Future.failedFuture(e));
        }
    }

    public static void minDateSource(Long timestamp, String intervaltype, Integer duration, Handler<AsyncResult<String>> handler) {
        try {
            // Only the "all" interval needs the database; a null intervaltype throws here and ends
            // up as a failed future through the catch below.
            if (intervaltype.equals(EMIntervalType.all.toString())) {
                getMinDateSource(timestamp, rawResult -> {
                    AsyncResult<String> res = (AsyncResult<String>) rawResult;
                    if (res.succeeded()) {
                        handler.handle(Future.succeededFuture(res.result()));
                    } else {
                        // A failed lookup is turned into success with the fixed default date, so
                        // callers only see failure when an exception is thrown in this method.
                        handler.handle(Future.succeededFuture("2014-01-01T00:00:00.000Z"));
                    }
                });

            } else {
                // Every other interval type is computed from intervaltype, duration and timestamp
                // with no database access.
                handler.handle(Future.succeededFuture(EMCalenderUtil.getFromDate(intervaltype,
                        duration, timestamp)));
            }
        } catch (Exception e) {
            LOGGER.error("Failed in getting the minDate : ", e);
            handler.handle(Future.failedFuture(e));
        }

    }

    public static void getMinDateUser(Long timestamp, Handler<AsyncResult<String>> resHandler) {
        try {

            // Same oldest-first, single-document query as for sources, but on users and keyed on
            // the last login date.
            JsonArray userMinDatePipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj()
                            .put("status.lastLogin.date", EMDateUtil.getDateObject("1970-01-01T00:00:00.000Z", timestamp))
                    ), MongoAggregation.$sort(JsonFactory.obj()
                            .put("status.lastLogin.date", 1)
                    ), MongoAggregation.$limit(1));
            JsonObject userMinDateQuery = EMMetaDBUtil.queryObject("users", queryBatch,
                    userMinDatePipeline);
            EMMetaDBUtil.executeRunCommand("aggregate", userMinDateQuery, rawResult -> {
                AsyncResult<JsonObject> res = (AsyncResult<JsonObject>) rawResult;

                if (res.succeeded()) {
                    LOGGER.info("Executed query : " + Json.encodePrettily(userMinDateQuery));
                    JsonArray sourceArr = res.result().getJsonArray("result");
                    String minDateSource = "2014-01-01T00:00:00.000Z";

                    if (!sourceArr.isEmpty()) {
                        JsonObject itemObj = sourceArr.getJsonObject(0);
                        // Guards each level of the status, lastLogin and date lookup, so a
                        // document missing any of them yields the default date instead of a
                        // failure.
                        try {
                            minDateSource = itemObj.getJsonObject("status").getJsonObject("lastLogin")
                                    .getJsonObject("date").getString("$date");
                        } catch (Exception e) {
                            LOGGER.error("Provided minDateUser with DF start date.");
                            minDateSource = "2014-01-01T00:00:00.000Z";
                        }
                    }

                    resHandler.handle(Future.succeededFuture(minDateSource));

                } else {
                    LOGGER.error("Failed in executing query : " + Json.encodePrettily(userMinDateQuery), res.cause());
                    // Failure is reported to the handler here; minDateUser replaces it with the
                    // default date.
                    resHandler.handle(Future.failedFuture(res.cause()));
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in processing minDate from the queries of sources", e);
            resHandler.handle(Future.failedFuture(e));
        }
    }

    public static void minDateUser(Long timestamp, String intervaltype, Integer duration, Handler<AsyncResult<String>> handler) {
        try {
            // As in minDateSource, only "all" queries the users collection.
            if (intervaltype.equals(EMIntervalType.all.toString())) {
                getMinDateUser(timestamp, rawResult -> {
                    AsyncResult<String> res = (AsyncResult<String>) rawResult;
                    if (res.succeeded()) {
                        handler.handle(Future.succeededFuture(res.result()));
                    } else {
                        // Query failure becomes success with the fixed default date, matching
                        // minDateSource.
                        handler.handle(Future.succeededFuture("2014-01-01T00:00:00.000Z"));
                    }
                });

            } else {
                // Non-"all" intervals get a computed start date, for example a duration counted
                // back from the timestamp according to the interval type.
                handler.handle(Future.succeededFuture(EMCalenderUtil.getFromDate(intervaltype,
                        duration, timestamp)));
            }
        } catch (Exception e) {
            LOGGER.error("Failed in getting the minDate : ", e);
            handler.handle(Future.failedFuture(e));
        }

    }


}
