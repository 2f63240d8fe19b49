/*
 * Serves three engagement metrics from the metadata database through Vert.x callbacks. The popular
 * data sources query runs two mapReduce commands in parallel. They tally how often each source is
 * referenced by pipeline-version nodes and by export jobs. Once both finish, an aggregate over
 * "sources" ranks sources by that tally. The source sub-type, pipeline and workflow queries each
 * run a $match/$group aggregate bucketed by interval. Each then appends the calendar's list of
 * intervals and folds the merged array into one DTO per interval end date, so intervals with no
 * data still appear. Every public method reports its result or failure only through the given
 * handler.
 */
package io.milerix.platform.engagementmetrics.dao;

import io.milerix.platform.engagementmetrics.dto.MostFrequentlyUsedResourcesDTO;
import io.milerix.platform.engagementmetrics.dto.PipelineDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PipelineRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PopularDataSourcesRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.SourceSubTypeRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.WorkflowRequestDTO;
import io.milerix.platform.engagementmetrics.dto.SourceTypeDTO;
import io.milerix.platform.engagementmetrics.dto.WorkflowDTO;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMConstant;
import io.milerix.platform.engagementmetrics.util.EMDateUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EMMetaDBUtil;
import io.milerix.platform.metadb.core.repository.JsonFactory;
import io.milerix.platform.metadb.core.repository.MongoAggregation;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsSourceDAO {

    private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsSourceDAO.class);
    /**
     * Shared cursor options passed to every aggregate built with EMMetaDBUtil.queryObject; the two
     * mapReduce commands build their own cursor object from the same batch-size constant.
     */
    private final JsonObject queryBatch = new JsonObject().put("batchSize", EMConstant.QUERY_BATCH_SIZE_VALUE);

    /**
     * Flow: two mapReduce runs fill the per-suffix id/count collection, CompositeFuture.join waits
     * for both, then one aggregate over "sources" joins those counts, sorts and limits them. The
     * handler is completed once: with the DTO list, with the failure of either stage, or with an
     * exception thrown while the request is being built.
     */
    public void getPopularDataSources(PopularDataSourcesRequestDTO popularDataSourcesRequestDTO, String collectionSuffix, Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> resultHandler) {
        try {
            List<Future> futureList = new ArrayList<>(1);
            // Runs once per pipeline version and emits (ObjectId of entity_id, 1) for each
            // SOURCE_TABLE node that has a table_id. The length check of 24 keeps only strings
            // shaped like a hex ObjectId, so new ObjectId(...) does not throw. A version that uses
            // one source in two nodes therefore adds 2 to that source.
            String mapFunc = "function() {if(this.model != undefined && this.model.nodes != undefined) {"
                    + "var nodesObj = this.model.nodes;"
                    + "for(var key in nodesObj) {"
                    + "var valueObj = nodesObj[key];"
                    + "if(valueObj.type == \"SOURCE_TABLE\" && valueObj.properties.table_id != undefined && valueObj.properties.entity_id.length == 24){"
                    + "var res = new ObjectId(valueObj.properties.entity_id) ;"
                    + "emit(res,1); }}}};";

            // Runs once per job document and emits (ObjectId of entityId, 1) only for
            // source-entity jobs whose params.tables is a non-empty array. Each qualifying export
            // job adds exactly 1 to its source.
            String mapFuncExport = "function() {if(this.entityType == \"source\" && this.entityId != undefined && this.entityId.length == 24) {"
                    + "if(this.params != undefined && this.params.tables != undefined && this.params.tables.length > 0){"
                    + "var res = new ObjectId(this.entityId) ;"
                    + "emit(res,1); }}};";

            // Adds up the emitted 1s per source id, e.g. values [1,1,1] reduce to 3. Because
            // reduce can be re-applied to partial sums and to values already stored in the output
            // collection, it must stay a plain sum.
            String reduceFunc = "function(sourceId, count) {return Array.sum(count);};";

            LOGGER.info("Executing pipelineVersions query");
            // mapReduce command over pipeline_versions with the "reduce" output mode into the
            // suffixed collection; see the note below on why both runs share that target.
            JsonObject pipelineVersionsQuery = JsonFactory.obj()
                    .put("mapReduce", "pipeline_versions")
                    .put("cursor", new JsonObject().put("batchSize", EMConstant.QUERY_BATCH_SIZE_VALUE))
                    .put("map", mapFunc)
                    .put("reduce", reduceFunc)
                    .put("out", new JsonObject().put("reduce", "em_most_popular_data_sources_ids" + collectionSuffix));


            // Both mapReduce commands reduce into "em_most_popular_data_sources_ids" with the caller's
            // suffix, so the two runs add up instead of one replacing the other. The $lookup below
            // reads that collection once both have completed.
            Future<JsonArray> pipelineVersionsValueHandler = pipelineVersions(pipelineVersionsQuery);
            futureList.add(pipelineVersionsValueHandler);

            LOGGER.info("Executing sourceExportQuery query");
            JsonObject sourceExportQuery = JsonFactory.obj()
                    .put("mapReduce", "jobs")
                    .put("cursor", new JsonObject().put("batchSize", EMConstant.QUERY_BATCH_SIZE_VALUE))
                    .put("map", mapFuncExport)
                    .put("reduce", reduceFunc)
                    .put("out", new JsonObject().put("reduce", "em_most_popular_data_sources_ids" + collectionSuffix));

            // pipelineVersions is reused for the jobs command; it only runs whatever mapReduce
            // document it is given.
            Future<JsonArray> sourceExportHandler = pipelineVersions(sourceExportQuery);
            futureList.add(sourceExportHandler);

            // join (not all) waits until both mapReduce futures have finished before failing, so
            // the $lookup never runs while one reduce is still writing; if either failed, the
            // first failure cause is reported.
            CompositeFuture.join(futureList).setHandler(asynchHandler -> {
                if (asynchHandler.succeeded()) {
                    LOGGER.info("Executing popularSourcesPipeline query");
                    // Joins each source to its tally by _id, so "res" holds the matching {_id,
                    // value} document, or nothing for an unreferenced source. It keeps sources
                    // created in the requested window, orders by res.value highest first, keeps
                    // only _id and name, and cuts the list to topLimit entries.
                    JsonArray popularSourcesPipeline = JsonFactory.arr(
                            /*$lookup value with other collection*/
                            JsonFactory.obj().put("$lookup",
                                    JsonFactory.obj()
                                            .put("from", "em_most_popular_data_sources_ids" + collectionSuffix)
                                            .put("localField", "_id")
                                            .put("foreignField", "_id")
                                            .put("as", "res")
                            ),
                            /*$match*/
                            MongoAggregation.$match(JsonFactory.obj().put(
                                    "createdAt",
                                    EMDateUtil.getDateObject(popularDataSourcesRequestDTO.getFromDate(), popularDataSourcesRequestDTO.getTimestamp())
                            )),
                            /*$sort*/
                            MongoAggregation.$sort(JsonFactory.obj().put("res.value", -1)),
                            /*$project*/
                            MongoAggregation.$project(JsonFactory.obj()
                                    .put("_id", 1)
                                    .put("name", 1)
                            ),
                            /*$limit*/
                            MongoAggregation.$limit(popularDataSourcesRequestDTO.getTopLimit())

                    );

                    // Wraps the pipeline as an aggregate against the "sources" collection with the
                    // shared cursor batch options.
                    JsonObject popularSourcesQuery = EMMetaDBUtil.queryObject("sources", queryBatch, popularSourcesPipeline);

                    // Runs only after both tallies are written; each row of the aggregate result
                    // becomes one DTO, keeping the sorted order.
                    popularSources(popularSourcesQuery, popularSourcesQueryHandler -> {
                        if (popularSourcesQueryHandler.succeeded()) {
                            LOGGER.info("Executed get popular data sources");
                            JsonArray resultArr = popularSourcesQueryHandler.result();

                            List<MostFrequentlyUsedResourcesDTO> mostFrequentlyUsedResourcesDtoList = new ArrayList<>();
                            resultArr.forEach((item) -> {
                                JsonObject itemObj = (JsonObject) item;
                                MostFrequentlyUsedResourcesDTO mostFrequentlyUsedResDto = new MostFrequentlyUsedResourcesDTO();
                                // _id arrives in extended JSON form {"$oid": "..."}, so the id
                                // string is read from its $oid key.
                                mostFrequentlyUsedResDto.setId(itemObj.getJsonObject("_id").getString("$oid"));
                                mostFrequentlyUsedResDto.setName(itemObj.getString("name"));
                                mostFrequentlyUsedResourcesDtoList.add(mostFrequentlyUsedResDto);
                            });

                            resultHandler.handle(Future.succeededFuture(mostFrequentlyUsedResourcesDtoList));
                        } else {
                            resultHandler.handle(Future.failedFuture(popularSourcesQueryHandler.cause()));
                        }
                    });
                } else {
                    LOGGER.error("Failed in getPopularDataSources compositeFuture handler", asynchHandler.cause());
                    resultHandler.handle(Future.failedFuture(asynchHandler.cause()));
                }
            });
        } catch (Exception e) {
            // Catches only exceptions thrown synchronously while building and dispatching the
            // commands; failures inside the callbacks are reported through their own branches.
            LOGGER.error("Failed in get popular data sources", e);
            resultHandler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Runs an aggregate command and hands back the command response's "result" array, or the
     * command's failure cause.
     */
    private void popularSources(JsonObject popularSources, Handler<AsyncResult<JsonArray>> handler) {
        try {
            EMMetaDBUtil.executeRunCommand("aggregate", popularSources, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Executed query : " + Json.encodePrettily(popularSources));
                    JsonArray resultArr = resHandler.result().getJsonArray("result");
                    handler.handle(Future.succeededFuture(resultArr));
                } else {
                    LOGGER.error("Failed in popularSources future handler", resHandler.cause());
                    handler.handle(Future.failedFuture(resHandler.cause()));
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in retrieving popular sources: ", e);
            handler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Counts sources created in the window per interval, source type and sub-type, then folds the
     * rows into one SourceTypeDTO per interval. The handler gets that list, or the failure of the
     * query, the merge or the request building.
     */
    public void getSourceSubtypes(SourceSubTypeRequestDTO sourceSubTypeRequestDTO, Handler<AsyncResult<List<SourceTypeDTO>>> resultHandler) {

        try {

            // Quarter requests are grouped by month in the query. The quarter interval type is
            // still used later when each row's start and end dates are computed, so monthly rows
            // are placed by that calculation rather than by the query's grouping.
            String quarterlyIntType = sourceSubTypeRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ? EMIntervalType.month.toString() : sourceSubTypeRequestDTO.getIntervaltype();

            LOGGER.info("Source SubTypes  -> intervalType - " + sourceSubTypeRequestDTO.getIntervaltype()
                    + " timestamp - " +
                    sourceSubTypeRequestDTO.getTimestamp() + " fromDate - " +
                    sourceSubTypeRequestDTO.getFromDate());

            // Groups on the interval key plus source_type and source_sub_type, keeping the set of
            // createdAt values of each group so the merge step can date the row from its first
            // element, and counting documents into source_count.
            JsonArray sourceSubTypePipeline = JsonFactory.arr(
                    /*$match*/
                    MongoAggregation.$match(JsonFactory.obj().put(
                            "createdAt",
                            EMDateUtil.getDateObject(sourceSubTypeRequestDTO.getFromDate(), sourceSubTypeRequestDTO.getTimestamp())
                    )),
                    /*$group*/
                    MongoAggregation.$group(JsonFactory.obj()
                            .put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt")
                                    .put("source_type", "$sourceType")
                                    .put("source_sub_type", "$sourceSubtype")
                            )
                            .put("createdAt", JsonFactory.obj()
                                    .put("$addToSet", "$createdAt")

                            )
                            .put("source_count", MongoAggregation.$sum(1)))
            );

            JsonObject sourceSubTypeQuery = EMMetaDBUtil.queryObject("sources", queryBatch, sourceSubTypePipeline);

            EMMetaDBUtil.executeRunCommand(
                    "aggregate",
                    sourceSubTypeQuery,
                    res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Executed query : " + Json.encodePrettily(sourceSubTypeQuery));
                            JsonArray resultArr = res.result().getJsonArray("result");

                            List<SourceTypeDTO> sourceTypeDTO = new ArrayList<>();
                            try {
                                JsonArray dateList = null;
                                // The calendar list is built from the unmapped interval type and
                                // appended after the aggregate rows, so data rows create their
                                // interval buckets first and calendar entries, which carry
                                // fromDate/endDate but no _id, only add buckets for intervals
                                // without data.
                                dateList = EMCalenderUtil.dateList(sourceSubTypeRequestDTO.getIntervaltype(), sourceSubTypeRequestDTO.getFromDate(), EMCalenderUtil.getToDate(sourceSubTypeRequestDTO.getTimestamp()));
                                resultArr = resultArr.addAll(dateList);
                                sourceTypeDTO = getSourceSubTypeDTOS(resultArr, sourceSubTypeRequestDTO);
                            } catch (Exception e) {
                                // Any exception from the calendar helpers or the merge, including
                                // the RuntimeException the merge rethrows, turns into a failed
                                // result; the return keeps the handler from also being completed
                                // with success.
                                LOGGER.error("Failed in get job types request", e);
                                resultHandler.handle(Future.failedFuture(e));
                                return;
                            }
                            resultHandler.handle(Future.succeededFuture(sourceTypeDTO));

                        } else {
                            LOGGER.error("Failed in executing query : " + Json.encodePrettily(sourceSubTypeQuery), res.cause());
                            resultHandler.handle(Future.failedFuture(res.cause()));
                        }
                    });

        } catch (Exception e) {
            LOGGER.error("Failed in Source SubTypes Implementation", e);
            resultHandler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Folds aggregate rows and calendar entries into one SourceTypeDTO per interval, keyed by the
     * epoch of the end date's yyyy-MM-dd part. sourceTypes maps a source type to an array of
     * {"source_type": sub-type, "count": n}; the sub-type is stored under the key "source_type".
     * Any exception is logged and rethrown wrapped in a RuntimeException.
     */
    private List<SourceTypeDTO> getSourceSubTypeDTOS(JsonArray mergedArr, SourceSubTypeRequestDTO sourceSubTypeRequestDTO) {

        List<SourceTypeDTO> sourceTypeDTOList = new ArrayList<>();
        try {
            LOGGER.info("Preparing GetSourceSubTypeDTOS object for the aggregate response");

            mergedArr.forEach(item -> {

                JsonObject itemObj = (JsonObject) item;
                String dateStr = "";
                String startDateStr = "";
                String endDateStr = "";
                // Calendar entries already carry their interval bounds; aggregate rows are dated
                // from the first element of their createdAt set, and created_at is the fallback
                // key.
                if (itemObj.containsKey("fromDate")) {
                    startDateStr = itemObj.getString("fromDate");
                    endDateStr = itemObj.getString("endDate");

                } else {

                    dateStr = itemObj.containsKey("createdAt") ? itemObj.getJsonArray("createdAt").getJsonObject(0).getString("$date") : itemObj.getJsonArray("created_at").getJsonObject(0).getString("$date");
                    // Start and end are computed from that date for the requested interval type;
                    // the end is also given the request's to-date, which the helper receives
                    // alongside the row's own date.
                    startDateStr = EMCalenderUtil.getStartDateForGivenDate(sourceSubTypeRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr));
                    endDateStr = EMCalenderUtil.getEndDateForGivenDate(sourceSubTypeRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getToDate(sourceSubTypeRequestDTO.getTimestamp()), EMCalenderUtil.getDateFormat(dateStr));
                }

                String fromDateStr = endDateStr;
                // Finds an existing bucket whose end epoch equals this item's end epoch, comparing
                // the two values as strings. Only the first 10 characters (yyyy-MM-dd) are parsed,
                // so two dates on the same day share a bucket whatever their time part.
                SourceTypeDTO sourceTypeDTO = sourceTypeDTOList.stream().filter(dataObj -> String.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr.substring(0, 10), "yyyy-MM-dd")).equals(String.valueOf(dataObj.getEndIntervalValue())))
                        .findAny().orElse(null);

                // First item for this interval: the bucket takes its start and end epochs from it.
                // If the item is a data row, the bucket also starts with a one-element sub-type
                // array under the row's source type.
                if (sourceTypeDTO == null) {
                    sourceTypeDTO = new SourceTypeDTO();
                    sourceTypeDTO.setStartIntervalValue(EMCalenderUtil.getEpochTimestamp(startDateStr.substring(0, 10), "yyyy-MM-dd"));
                    sourceTypeDTO.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr.substring(0, 10), "yyyy-MM-dd"));

                    if (itemObj.containsKey("_id") && itemObj.getJsonObject("_id").containsKey("source_type") && itemObj.getJsonObject("_id").containsKey("source_sub_type")) {
                        JsonObject sourceSubType = new JsonObject().put("source_type", itemObj.getJsonObject("_id").getString("source_sub_type"))
                                .put("count", itemObj.getInteger("source_count"));
                        // e.g. a row with _id {source_type:"db", source_sub_type:"mysql"} and
                        // source_count 3 yields sourceTypes
                        // {"db":[{"source_type":"mysql","count":3}]}.
                        sourceTypeDTO.setSourceTypes(new JsonObject().put(itemObj.getJsonObject("_id").getString("source_type"), new JsonArray().add(sourceSubType)));
                    }
                    sourceTypeDTOList.add(sourceTypeDTO);
                } else {
                    // A later item for an existing bucket: calendar entries (no _id) change
                    // nothing; data rows either add to a matching sub-type count or are appended.
                    if (itemObj.containsKey("_id") && itemObj.getJsonObject("_id").containsKey("source_type") && itemObj.getJsonObject("_id").containsKey("source_sub_type")) {
                        // Holds whether any entry matched; an AtomicBoolean is used because a
                        // local boolean cannot be reassigned inside the lambdas.
                        AtomicBoolean replaced = new AtomicBoolean(false);
                        sourceTypeDTO.getSourceTypes().forEach((val) -> {
                            JsonArray sourceSubTypes = (JsonArray) val.getValue();
                            sourceSubTypes.forEach((sourceObj) -> {
                                // Matches on source type and sub-type name within this bucket.
                                if (val.getKey().equals(itemObj.getJsonObject("_id").getString("source_type"))
                                        && itemObj.getJsonObject("_id").getString("source_sub_type").equals(((JsonObject) sourceObj).getString("source_type"))) {
                                    ((JsonObject) sourceObj).put("count",
                                            ((JsonObject) sourceObj).getInteger("count") + itemObj.getInteger("source_count"));
                                    replaced.set(true);
                                }
                            });
                        });
                        // No matching entry: e.g. with {"db":[{"source_type":"mysql","count":7}]},
                        // a row db/postgres 2 is appended to the "db" array, while a row file/csv
                        // 1 adds a new "file" key holding [{"source_type":"csv","count":1}].
                        if (!replaced.get()) {
                            JsonObject sourceSubType = new JsonObject().put("source_type", itemObj.getJsonObject("_id").getString("source_sub_type")).put("count", itemObj.getInteger("source_count"));
                            // Adding to the array returned by getJsonArray extends the bucket's
                            // existing array, and put then stores it again under the same key.
                            if (sourceTypeDTO.getSourceTypes().containsKey(itemObj.getJsonObject("_id").getString("source_type"))) {
                                sourceTypeDTO.setSourceTypes(sourceTypeDTO.getSourceTypes().put(itemObj.getJsonObject("_id").getString("source_type"),
                                        sourceTypeDTO.getSourceTypes().getJsonArray(itemObj.getJsonObject("_id").getString("source_type")).add(sourceSubType)));
                            } else {
                                sourceTypeDTO.setSourceTypes(sourceTypeDTO.getSourceTypes().put(itemObj.getJsonObject("_id").getString("source_type"), new JsonArray().add(sourceSubType)));
                            }
                        }
                    }
                }
            });
            return sourceTypeDTOList;
        } catch (Exception e) {
            LOGGER.error("Failed in processing getSourceSubTypeDTOS object : ", e);
            // The wrap lets the caller's catch inside its callback report the failure through the
            // result handler.
            throw new RuntimeException(e);
        }

    }

    /**
     * Issues a mapReduce command and returns a Future completed with the response's "result" array
     * or failed with the cause. A synchronous exception also fails the Future rather than
     * propagating, so callers can always combine it in a CompositeFuture.
     */
    private Future<JsonArray> pipelineVersions(JsonObject pipelineVersions) {
        Future<JsonArray> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeRunCommand("mapReduce", pipelineVersions, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Executed query : " + Json.encodePrettily(pipelineVersions));
                    JsonArray resultArr = resHandler.result().getJsonArray("result");
                    futureHandler.complete(resultArr);
                } else {
                    LOGGER.error("Failed in pipelineVersions future handler", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing pipelineVersions query", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Counts pipelines created in the window per interval and folds the counts into one
     * PipelineDTO per interval, including empty intervals from the calendar list. The result or
     * failure is reported only through resultHandler.
     */
    public void getPipelines(PipelineRequestDTO pipelineRequestDTO, Handler<AsyncResult<List<PipelineDTO>>> resultHandler) {
        try {

            // As for source sub-types: a quarter request groups by month in the query, while the
            // merge step computes intervals using the quarter type.
            String quarterlyIntType = pipelineRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ? EMIntervalType.month.toString() : pipelineRequestDTO.getIntervaltype();

            LOGGER.info("pipelines  -> intervalType - " + pipelineRequestDTO.getIntervaltype()
                    + " timestamp - " +
                    pipelineRequestDTO.getTimestamp() + " fromDate - " +
                    pipelineRequestDTO.getFromDate());

            // Keeps pipelines created in the requested window, groups them by the interval key,
            // keeps each group's createdAt set for dating, and counts documents into
            // pipeline_count.
            JsonArray pipelinesGetPipeline = JsonFactory.arr(
                    /*$match*/
                    MongoAggregation.$match(JsonFactory.obj().put(
                            "createdAt",
                            EMDateUtil.getDateObject(pipelineRequestDTO.getFromDate(), pipelineRequestDTO.getTimestamp())
                    )),
                    /*$group*/
                    MongoAggregation.$group(JsonFactory.obj()
                            .put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
                            .put("createdAt", JsonFactory.obj()
                                    .put("$addToSet", "$createdAt")

                            )
                            .put("pipeline_count", MongoAggregation.$sum(1)))
            );

            JsonObject pipelineQuery = EMMetaDBUtil.queryObject("pipelines", queryBatch, pipelinesGetPipeline);

            EMMetaDBUtil.executeRunCommand(
                    "aggregate",
                    pipelineQuery,
                    res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Executed query : " + Json.encodePrettily(pipelineQuery));
                            JsonArray resultArr = res.result().getJsonArray("result");

                            List<PipelineDTO> pipelineTypeDTOList = new ArrayList<>();
                            try {
                                JsonArray dateList = null;
                                // Calendar intervals go after the aggregate rows, so each
                                // contributes a zero count to an existing bucket or creates an
                                // empty one.
                                dateList = EMCalenderUtil.dateList(pipelineRequestDTO.getIntervaltype(), pipelineRequestDTO.getFromDate(), EMCalenderUtil.getToDate(pipelineRequestDTO.getTimestamp()));
                                resultArr = resultArr.addAll(dateList);
                                pipelineTypeDTOList = getPipelinesDTOS(resultArr, pipelineRequestDTO);
                            } catch (Exception e) {
                                LOGGER.error("Failed in get pipelines request", e);
                                resultHandler.handle(Future.failedFuture(e));
                                return;
                            }
                            resultHandler.handle(Future.succeededFuture(pipelineTypeDTOList));

                        } else {
                            LOGGER.error("Failed in executing query : " + Json.encodePrettily(pipelineQuery), res.cause());
                            resultHandler.handle(Future.failedFuture(res.cause()));
                        }
                    });

        } catch (Exception e) {
            LOGGER.error("Failed in get pipelines Implementation", e);
            resultHandler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Sums pipeline counts per interval end date, using the same date derivation and matching as
     * the source sub-type merge. Items without pipeline_count, i.e. calendar entries, count as 0.
     */
    private List<PipelineDTO> getPipelinesDTOS(JsonArray mergedArr, PipelineRequestDTO pipelineRequestDTO) {

        List<PipelineDTO> pipelineDTOList = new ArrayList<>();
        try {
            LOGGER.info("Preparing GetPipelinesDTOS object for the aggregate response");

            mergedArr.forEach(item -> {

                JsonObject itemObj = (JsonObject) item;
                String dateStr = "";
                String startDateStr = "";
                String endDateStr = "";
                // Calendar entries supply their own bounds; aggregate rows are dated from the
                // first createdAt (or created_at) value.
                if (itemObj.containsKey("fromDate")) {
                    startDateStr = itemObj.getString("fromDate");
                    endDateStr = itemObj.getString("endDate");

                } else {

                    dateStr = itemObj.containsKey("createdAt") ? itemObj.getJsonArray("createdAt").getJsonObject(0).getString("$date") : itemObj.getJsonArray("created_at").getJsonObject(0).getString("$date");
                    startDateStr = EMCalenderUtil.getStartDateForGivenDate(pipelineRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr));
                    endDateStr = EMCalenderUtil.getEndDateForGivenDate(pipelineRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getToDate(pipelineRequestDTO.getTimestamp()), EMCalenderUtil.getDateFormat(dateStr));
                }

                String fromDateStr = endDateStr;
                // Matches on the end date's epoch taken from its yyyy-MM-dd part, so items whose
                // end falls on the same day merge.
                PipelineDTO pipelineDTO = pipelineDTOList.stream().filter(dataObj -> String.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr.substring(0, 10), "yyyy-MM-dd")).equals(String.valueOf(dataObj.getEndIntervalValue())))
                        .findAny().orElse(null);

                if (pipelineDTO == null) {
                    pipelineDTO = new PipelineDTO();
                    pipelineDTO.setStartIntervalValue(EMCalenderUtil.getEpochTimestamp(startDateStr.substring(0, 10), "yyyy-MM-dd"));
                    pipelineDTO.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr.substring(0, 10), "yyyy-MM-dd"));
                    // e.g. a row with pipeline_count 5 opens its bucket at 5; a calendar entry for
                    // an interval without rows opens one at 0.
                    pipelineDTO.setPipelineCount(itemObj.containsKey("pipeline_count") ? itemObj.getInteger("pipeline_count") : 0);
                    pipelineDTOList.add(pipelineDTO);
                } else {
                    // e.g. a second row with 2 for the same end date makes 5 + 2 = 7; a later
                    // calendar entry for that interval adds 0.
                    pipelineDTO.setPipelineCount(pipelineDTO.getPipelineCount() + (itemObj.containsKey("pipeline_count") ? itemObj.getInteger("pipeline_count") : 0));
                }

            });
            return pipelineDTOList;
        } catch (Exception e) {
            LOGGER.error("Failed in processing getPipelinesDTOS object : ", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Same flow as getPipelines against the "workflows" collection: match by createdAt window,
     * group per interval, append calendar intervals, merge into one WorkflowDTO per interval end
     * date.
     */
    public void getWorkflows(WorkflowRequestDTO workflowRequestDTO, Handler<AsyncResult<List<WorkflowDTO>>> resultHandler) {
        try {

            // Quarter requests group by month here; the merge step computes intervals using the
            // quarter type.
            String quarterlyIntType = workflowRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ? EMIntervalType.month.toString() : workflowRequestDTO.getIntervaltype();

            LOGGER.info("workflows  -> intervalType - " + workflowRequestDTO.getIntervaltype()
                    + " timestamp - " +
                    workflowRequestDTO.getTimestamp() + " fromDate - " +
                    workflowRequestDTO.getFromDate());

            // Counts workflows into workflow_count per interval key and keeps each group's
            // createdAt set so the merge can date the row.
            JsonArray getWorkflowsPipeline = JsonFactory.arr(
                    /*$match*/
                    MongoAggregation.$match(JsonFactory.obj().put(
                            "createdAt",
                            EMDateUtil.getDateObject(workflowRequestDTO.getFromDate(), workflowRequestDTO.getTimestamp())
                    )),
                    /*$group*/
                    MongoAggregation.$group(JsonFactory.obj()
                            .put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
                            .put("createdAt", JsonFactory.obj()
                                    .put("$addToSet", "$createdAt")

                            )
                            .put("workflow_count", MongoAggregation.$sum(1)))
            );

            JsonObject workflowQuery = EMMetaDBUtil.queryObject("workflows", queryBatch, getWorkflowsPipeline);

            EMMetaDBUtil.executeRunCommand(
                    "aggregate",
                    workflowQuery,
                    res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Executed query : " + Json.encodePrettily(workflowQuery));
                            JsonArray resultArr = res.result().getJsonArray("result");

                            List<WorkflowDTO> workflowsDTOList = new ArrayList<>();
                            try {
                                JsonArray dateList = null;
                                // Appending the calendar list after the rows gives every interval
                                // in the requested range a bucket, with count 0 when no workflow
                                // matched.
                                dateList = EMCalenderUtil.dateList(workflowRequestDTO.getIntervaltype(), workflowRequestDTO.getFromDate(), EMCalenderUtil.getToDate(workflowRequestDTO.getTimestamp()));
                                resultArr = resultArr.addAll(dateList);
                                workflowsDTOList = getWorkflowsDTOS(resultArr, workflowRequestDTO);
                            } catch (Exception e) {
                                LOGGER.error("Failed in get workflows request", e);
                                resultHandler.handle(Future.failedFuture(e));
                                return;
                            }
                            resultHandler.handle(Future.succeededFuture(workflowsDTOList));

                        } else {
                            LOGGER.error("Failed in executing query : " + Json.encodePrettily(workflowQuery), res.cause());
                            resultHandler.handle(Future.failedFuture(res.cause()));
                        }
                    });

        } catch (Exception e) {
            LOGGER.error("Failed in get workflows Implementation", e);
            resultHandler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Sums workflow counts per interval end date with the same date derivation as the other
     * merges; items without workflow_count add 0. Exceptions are rethrown wrapped in a
     * RuntimeException.
     */
    private List<WorkflowDTO> getWorkflowsDTOS(JsonArray mergedArr, WorkflowRequestDTO workflowRequestDTO) {

        List<WorkflowDTO> workflowDTOList = new ArrayList<>();
        try {
            LOGGER.info("Preparing getWorkflowsDTOS object for the aggregate response");

            mergedArr.forEach(item -> {

                JsonObject itemObj = (JsonObject) item;
                String dateStr = "";
                String startDateStr = "";
                String endDateStr = "";
                if (itemObj.containsKey("fromDate")) {
                    startDateStr = itemObj.getString("fromDate");
                    endDateStr = itemObj.getString("endDate");

                } else {

                    // Rows are dated from the first element of the createdAt set, with created_at
                    // as the fallback key.
                    dateStr = itemObj.containsKey("createdAt") ? itemObj.getJsonArray("createdAt").getJsonObject(0).getString("$date") : itemObj.getJsonArray("created_at").getJsonObject(0).getString("$date");
                    startDateStr = EMCalenderUtil.getStartDateForGivenDate(workflowRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr));
                    endDateStr = EMCalenderUtil.getEndDateForGivenDate(workflowRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getToDate(workflowRequestDTO.getTimestamp()), EMCalenderUtil.getDateFormat(dateStr));
                }

                String fromDateStr = endDateStr;
                // Buckets are matched by the epoch of the yyyy-MM-dd part of the end date,
                // compared as strings.
                WorkflowDTO workflowDTO = workflowDTOList.stream().filter(dataObj -> String.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr.substring(0, 10), "yyyy-MM-dd")).equals(String.valueOf(dataObj.getEndIntervalValue())))
                        .findAny().orElse(null);

                if (workflowDTO == null) {
                    workflowDTO = new WorkflowDTO();
                    workflowDTO.setStartIntervalValue(EMCalenderUtil.getEpochTimestamp(startDateStr.substring(0, 10), "yyyy-MM-dd"));
                    workflowDTO.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr.substring(0, 10), "yyyy-MM-dd"));
                    // A new bucket starts at the item's workflow_count, or 0 for a calendar entry.
                    workflowDTO.setWorkflowCount(itemObj.containsKey("workflow_count") ? itemObj.getInteger("workflow_count") : 0);
                    workflowDTOList.add(workflowDTO);
                } else {
                    // e.g. rows of 4 and 1 sharing an end date give 5; calendar entries leave the
                    // sum unchanged.
                    workflowDTO.setWorkflowCount(workflowDTO.getWorkflowCount() + (itemObj.containsKey("workflow_count") ? itemObj.getInteger("workflow_count") : 0));
                }

            });
            return workflowDTOList;
        } catch (Exception e) {
            LOGGER.error("Failed in processing getWorkflowsDTOS object: ", e);
            throw new RuntimeException(e);
        }

    }

}
