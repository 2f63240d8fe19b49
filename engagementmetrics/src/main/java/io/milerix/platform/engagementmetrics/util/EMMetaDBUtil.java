/*
 * Runs MongoDB operations through the platform MetaDB services and reports results through Vert.x
 * handlers or a Future. Aggregate commands go through executeRunCommand. It runs the async service
 * inside executeBlocking, takes the cursor's first batch, and pages on with getMore until the
 * cursor id is 0, handing back {"result": array}. runCommand adapts that flow to a
 * Future<JsonArray>. executeFindWithOptionsCommand runs the synchronous service in a blocking task
 * and drains the returned DBCursor. Bulk insert, drop and distinct call the async service
 * directly. The first two need a current Vert.x context: with none, Vertx.currentContext() is null
 * and the handler receives the resulting exception as a failure.
 */
package io.milerix.platform.engagementmetrics.util;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.metadb.core.async.model.query.BulkInsertQuery;
import io.milerix.platform.metadb.core.async.model.query.CollectionQuery;
import io.milerix.platform.metadb.core.async.model.query.CommandQuery;
import io.milerix.platform.metadb.core.async.model.query.DistinctQuery;
import io.milerix.platform.metadb.core.async.model.query.Query;
import io.milerix.platform.metadb.core.async.service.MetaDBService;
import io.milerix.platform.metadb.core.async.service.MetaDBServiceImpl;
import io.milerix.platform.metadb.core.sync.service.MetaDBServiceFactory;
import io.milerix.platform.metadb.core.sync.store.DBCursor;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMetaDBUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(EMMetaDBUtil.class);
    /**
     * Both service instances are static and shared by every call; the async one serves commands,
     * bulk inserts, drops and distinct queries, and the sync one serves find.
     */
    private static MetaDBService metaDBService = new MetaDBServiceImpl();
    private static io.milerix.platform.metadb.core.sync.service.MetaDBService syncMetaDBService = MetaDBServiceFactory.getMetaDBService();

    /**
     * Builds {"aggregate": collection, "cursor": cursor options, "pipeline": stages}, the command
     * shape runCommand sends as an "aggregate" command.
     */
    public static JsonObject queryObject(String aggregate, JsonObject cursor, JsonArray pipeline) {
        JsonObject query = new JsonObject();
        query.put("aggregate", aggregate);
        query.put("cursor", cursor);
        query.put("pipeline", pipeline);
        return query;
    }

    public static void executeRunCommand(String commandName, JsonObject command, Handler<AsyncResult<JsonObject>> handler) {

        Query commandQuery = new CommandQuery().setCommandName(commandName).setCommand(command);

        try {

            LOGGER.debug("Executing command with name: {} and value: {} ", commandName, Json.encodePrettily(command));
            // fut::complete stores the service's whole AsyncResult as the blocking result, which
            // is why the handler below unwraps two levels of success.
            Vertx.currentContext().executeBlocking(fut -> {
                metaDBService.runCommand(commandQuery, fut::complete);
            }, queryHandler -> {
                if (queryHandler.succeeded()) {
                    // the blocking part completes with the async result of the command itself
                    AsyncResult<Object> result = (AsyncResult) queryHandler.result();
                    if (result.succeeded()) {
                        JsonObject resultObj = (JsonObject) result.result();
                        JsonObject resultJson = resultObj.getJsonObject("result");
                        JsonArray response = new JsonArray();
                        JsonObject cursor = new JsonObject();
                        // A reply with "counts" yields an empty result array. Otherwise the
                        // cursor's first batch is returned with the batches after it, which
                        // getMore fetches.
                        if (!resultJson.containsKey("counts")) {
                            cursor = resultJson.getJsonObject("cursor");
                            response = cursor.getJsonArray("firstBatch");
                        }
                        // For a "counts" reply, cursor is still an empty object, so getMore sees
                        // the default id 0 and completes at once with the empty array.
                        getMore(cursor, response, handler);
                    } else {
                        LOGGER.error("Failed in executing query", result.cause());
                        handler.handle(Future.failedFuture(result.cause()));
                    }
                } else {
                    LOGGER.error("Failed in executing query", queryHandler.cause());
                    handler.handle(Future.failedFuture(queryHandler.cause()));
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing the command query : ", e);
            handler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Appends the cursor's next batch to response with a getMore command until the cursor id is 0,
     * then hands response to the handler under "result".
     */
    private static void getMore(JsonObject cursor, JsonArray response, Handler<AsyncResult<JsonObject>> handler) {
        // A missing id counts as 0, which ends the paging; e.g. a cursor
        // {"id":0,"firstBatch":[...]} is returned as-is, with no getMore call.
        if (cursor.getLong("id", 0L) == 0L) {
            handler.handle(Future.succeededFuture(new JsonObject().put("result", response)));
            return;
        }
        String namespace = cursor.getString("ns");
        // The collection name is everything after the first dot of the namespace, e.g.
        // "metrics.em.counts" gives "em.counts"; each page asks for up to QUERY_BATCH_SIZE_VALUE
        // (1000) documents.
        JsonObject command = new JsonObject().put("getMore", cursor.getLong("id"))
                .put("collection", namespace.substring(namespace.indexOf('.') + 1)).put("batchSize", EMConstant.QUERY_BATCH_SIZE_VALUE);
        try {
            // Each reply triggers the next getMore call from its own callback, so pages are
            // fetched one at a time, in order, and outside executeBlocking.
            metaDBService.runCommand(new CommandQuery().setCommandName("getMore").setCommand(command), result -> {
                if (result.succeeded()) {
                    JsonObject nextCursor = ((JsonObject) result.result()).getJsonObject("result").getJsonObject("cursor");
                    // addAll returns the same JsonArray, so every batch accumulates in the one
                    // response array that is finally handed to the handler.
                    getMore(nextCursor, response.addAll(nextCursor.getJsonArray("nextBatch")), handler);
                } else {
                    LOGGER.error("Failed in fetching the next batch", result.cause());
                    handler.handle(Future.failedFuture(result.cause()));
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in fetching the next batch : ", e);
            handler.handle(Future.failedFuture(e));
        }
    }

    public static void executeFindWithOptionsCommand(String collectionName, JsonObject command,
                                                     JsonObject findOptionsObject, Handler<AsyncResult<JsonObject>> handler) {

        try {
            LOGGER.debug("Executing command with collectionName: {} and command: {} and findOptions: {}",
                    collectionName, Json.encodePrettily(command), Json.encodePrettily(findOptionsObject));
            // Only keys whose value equals Integer 1 become projected fields, e.g.
            // {"name":1,"_id":0} gives ["name"]. A Long 1 or a 1.0 is not matched, and a null
            // value throws, which the catch below reports to the handler.
            List<String> projection = new ArrayList<>();

            if (findOptionsObject != null) {
                Iterator<Map.Entry<String, Object>>  it = findOptionsObject.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> iterator = it.next();
                    if (iterator.getValue().equals(1)) {
                        projection.add(iterator.getKey());
                    }
                }
            }

            Vertx.currentContext().executeBlocking(fut -> {
                try {
                    // The synchronous find blocks, so it runs in the worker task, and its failure
                    // is passed on through fut.fail.
                    DBCursor cursor1 = syncMetaDBService.find(command, projection, collectionName);
                    fut.complete(cursor1);
                } catch (Exception e) {
                    LOGGER.error("Failed to execute query: ", e);
                    fut.fail(e);
                }
            }, queryHandler -> {
                if (queryHandler.succeeded()) {
                    DBCursor cursor = (DBCursor) queryHandler.result();
                    JsonArray jsonArray = new JsonArray();
                    // The cursor is drained in the result handler, so every matching document is
                    // held in memory in one array before the handler is called.
                    while (cursor.hasNext()) {
                        jsonArray.add(cursor.next());
                    }
                    JsonObject resObj = new JsonObject();
                    resObj.put("result", jsonArray);
                    handler.handle(Future.succeededFuture(resObj));
                } else {
                    handler.handle(Future.failedFuture(queryHandler.cause()));
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing find with option query : ", e);
            handler.handle(Future.failedFuture(e));
        }

    }

    public static void executeBulkInsertCommand(String collectionName, JsonArray bulkOperationList,
                                                Handler<AsyncResult<JsonObject>> handler) {

        Query bulkInsertQuery = new BulkInsertQuery().setCollection(collectionName).setBulkOperations(bulkOperationList);
        try {
            LOGGER.debug("Executing command Bulk Insert with collectionName: {}", collectionName);
            metaDBService.bulkInsert(bulkInsertQuery, result -> {
                if (result.succeeded()) {
                    // Success carries a null JsonObject, so callers can only check succeeded().
                    handler.handle(Future.succeededFuture());
                } else {
                    LOGGER.error("Failed in executing bulk insert query", result.cause());
                    handler.handle(Future.failedFuture(result.cause()));
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing bulk insert query : ", e);
            handler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Fire-and-forget: the drop result is only logged and is never reported to the caller. Only an
     * exception thrown while starting the call is rethrown, as IWException.
     */
    public static void executeDropCollection(String collectionName) {
        Query dropQuery = new CollectionQuery().setCollection(collectionName);

        try {

            LOGGER.debug("Executing drop collection with collectionName: {}", collectionName);
            metaDBService.dropCollection(dropQuery, res -> {
                if (res.succeeded()) {
                    LOGGER.info("Drop collection executed successfully.");
                } else {
                    LOGGER.error("Drop collection failed: ", res.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing drop collection query : ", e);
            throw new IWException(e.getMessage(), e);
        }
    }

    public static void runMongoDistinctCommand(String collectionName, String fieldName, Handler<AsyncResult<JsonArray>> handler) {

        DistinctQuery distinctQuery = new DistinctQuery().setCollection(collectionName).setFieldName(fieldName);

        try {
            LOGGER.debug("Executing distinct command for collection: {} and field: {} ",collectionName, fieldName);
            metaDBService.distinct(distinctQuery, resultHandler -> {
                if (resultHandler.succeeded()) {
                    // The service's distinct result is cast straight to JsonArray before it is
                    // passed on.
                    JsonArray resArr = (JsonArray) resultHandler.result();
                    handler.handle(Future.succeededFuture(resArr));
                } else {
                    LOGGER.error("Failed in executing distinct query", resultHandler.cause());
                    handler.handle(Future.failedFuture(resultHandler.cause()));
                }
            });
        } catch (Exception e) {
            handler.handle(Future.failedFuture(e));
        }
    }


    /**
     * Returns a Future that completes with the "result" array from executeRunCommand, i.e. the
     * first batch plus every getMore batch, or fails with the command's cause.
     */
    public static Future<JsonArray> runCommand(JsonObject query) {
        Future<JsonArray> futureHandler = Future.future();
        try {
            // query is sent as an "aggregate" command, so it must have the shape queryObject
            // builds.
            executeRunCommand("aggregate", query, resHandler -> {

                if (resHandler.succeeded()) {
                    JsonArray resultArr = ((JsonObject) resHandler.result()).getJsonArray("result");
                    futureHandler.complete(resultArr);
                } else {
                    LOGGER.error("Failed in executing query : " + Json.encodePrettily(query), resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing the command : " + Json.encodePrettily(query), e);
            futureHandler.fail(e);
        }

        return futureHandler;
    }
}
