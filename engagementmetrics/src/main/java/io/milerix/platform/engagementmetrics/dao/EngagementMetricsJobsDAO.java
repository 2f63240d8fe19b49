/*
 * Answers the engagement metrics queries by building MongoDB aggregation pipelines and find
 * queries as Vert.x JSON, running them through EMMetaDBUtil, and turning the rows into DTOs for a
 * Vert.x result handler. When a method needs several queries, it starts them together and waits
 * for them with CompositeFuture.join before merging rows. getRecordsCount runs in two phases. The
 * first phase aggregates the source collections and inserts derived rows into suffixed count
 * collections, and only after it finishes does the second phase aggregate those collections. Time
 * series answers are padded with calendar rows from EMCalenderUtil and merged into one bucket per
 * interval end date.
 */
package io.milerix.platform.engagementmetrics.dao;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.Constants;
import io.milerix.platform.engagementmetrics.dto.GetRecordsDTO;
import io.milerix.platform.engagementmetrics.dto.JobSubTypeDTO;
import io.milerix.platform.engagementmetrics.dto.JobTypeDTO;
import io.milerix.platform.engagementmetrics.dto.JobTypes.JobType;
import io.milerix.platform.engagementmetrics.dto.JobsStatusDTO;
import io.milerix.platform.engagementmetrics.dto.MostFrequentlyUsedResourcesDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.ActiveDomainsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.JobStatusRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.JobTypeRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.MostPopularPipelinesRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PopularWorkflowsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.RecordsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.TopLevelArtifactsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.TopLevelArtifactsDTO;
import io.milerix.platform.engagementmetrics.util.EMCalenderUtil;
import io.milerix.platform.engagementmetrics.util.EMConstant;
import io.milerix.platform.engagementmetrics.util.EMDateUtil;
import io.milerix.platform.engagementmetrics.util.EMIntervalType;
import io.milerix.platform.engagementmetrics.util.EMMetaDBUtil;
import io.milerix.platform.metadb.core.repository.JsonFactory;
import io.milerix.platform.metadb.core.repository.MongoAggregation;
import io.milerix.platform.metadb.core.repository.MongoFilters;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for the engagement metrics endpoints. Every public method filters by a window built
 * by EMDateUtil from fromDate and timestamp, and answers through a Vert.x handler. getRecordsCount
 * also writes derived rows into its own copies of em_history_record_count and
 * em_processed_pipeline_count, named with the caller's suffix, before reading them back.
 */
public class EngagementMetricsJobsDAO {

    private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsJobsDAO.class);

    /**
     * A single batch-size options object, built from EMConstant.QUERY_BATCH_SIZE_VALUE, is passed
     * to every EMMetaDBUtil.queryObject call in this class, so changing it affects every aggregate
     * built here.
     */
    private final JsonObject queryBatch  =   new JsonObject().put("batchSize" , EMConstant.QUERY_BATCH_SIZE_VALUE);


    /**
     * Phase one starts six queries at once. Three are plain aggregates: row counts from tables,
     * and CDC and delete counts from metrics_table_ingestion. The other three are futures that
     * insert derived history, export and pipeline build rows into the suffixed collections. Phase
     * two starts only inside the success branch of the first join, because its two aggregates read
     * those suffixed collections. If it started earlier, it could read them before the inserts
     * complete. A failure in either phase fails resHandler. On success, the list holds one
     * GetRecordsDTO per interval bucket.
     */
    public void getRecordsCount(RecordsRequestDTO recordsRequestDTO, String collectionSuffix, Handler<AsyncResult<List<GetRecordsDTO>>> resHandler) {
        try {
            // Quarter requests are grouped by month in Mongo, and other interval types pass
            // through unchanged. getRecordsDTOS later computes bucket bounds with the original
            // quarter type, so monthly groups merge into one entry whenever EMCalenderUtil gives
            // them the same end date.
            String quarterlyIntType = recordsRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ? EMIntervalType.month.toString() : recordsRequestDTO.getIntervaltype();

            LOGGER.info("Records  -> intervalType - " + recordsRequestDTO.getIntervaltype() + " timestamp - " + recordsRequestDTO.getTimestamp() +
                    " fromDate - " + recordsRequestDTO.getFromDate());

            // The futures are collected only for the join. Each one is also kept in its own
            // variable so that its result can be read once the join has settled.
            List<Future> futureList = new ArrayList<>(7);
            //mergedRowCountHandler
            LOGGER.info("Executing merge row count query for records ingested count");
            // Counts rows of tables created in the window. Each interval group sums rowCount into
            // record_ingested_count and keeps its distinct createdAt values. getRecordsDTOS uses
            // the first of those values to place the group in a bucket.
            JsonArray mergedRowCountPipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt",EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp()))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id",EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
                            .put("createdAt",(JsonFactory.obj().put("$addToSet", "$createdAt")))
                            .put("record_ingested_count",MongoAggregation.$sum("$rowCount")))
            );

            JsonObject mergedRowCountQuery = EMMetaDBUtil.queryObject("tables", queryBatch, mergedRowCountPipeline);

            // This future's result array later becomes the base array that every other phase-one
            // and phase-two result is appended to.
            Future<JsonArray> mergedRowCountHandler = EMMetaDBUtil.runCommand(mergedRowCountQuery);
            futureList.add(mergedRowCountHandler);

            //recordsCdcFolderHandler
            LOGGER.info("Executing query of ingest_type cdc for record ingested count");
            JsonArray recordsCdcFolderPipeline = null;
            // On SaaS, ingestion records are matched on job_type and on a job_start_time window
            // from getDateObjectInTimeStamp, and the distinct start times are kept under
            // ingested_time. getRecordsDTOS reads those values with getLong, so this path needs
            // job_start_time stored as a number.
            if(CommonsUtil.isSAASPlatform()) {
                // record_ingested_count adds records_inserted and records_updated per record, and
                // $ifNull turns a missing field into 0. For example, a record with 7 inserted and
                // no updated field adds 7, while one with 7 inserted and 3 updated adds 10.
                recordsCdcFolderPipeline = JsonFactory.arr(
                        MongoAggregation.$match(MongoFilters.$and(
                                JsonFactory.obj().put("job_type", "CDC"),
                                JsonFactory.obj().put("job_start_time", EMDateUtil.getDateObjectInTimeStamp(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp())))),
                        MongoAggregation.$group(JsonFactory.obj()
                                .put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "job_start_time"))
                                .put("record_ingested_count", JsonFactory.obj().put("$sum", JsonFactory.obj()
                                        .put("$add", JsonFactory.arr()
                                                .add(JsonFactory.obj().put("$ifNull", JsonFactory.arr().add("$records_inserted").add(0)))
                                                .add(JsonFactory.obj().put("$ifNull", JsonFactory.arr().add("$records_updated").add(0)))
                                        ))).put("ingested_time",JsonFactory.obj().put("$addToSet","$job_start_time"))));
            } else {
                // Outside SaaS, the same sum is taken over records whose ingest_type is cdc in the
                // date window. The distinct date values are kept under createdAt, so these rows
                // take the createdAt path in getRecordsDTOS.
                recordsCdcFolderPipeline = JsonFactory.arr(
                        MongoAggregation.$match(MongoFilters.$and(
                                JsonFactory.obj().put("ingest_type", "cdc"),
                                JsonFactory.obj().put("date", EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp())))),
                        MongoAggregation.$group(JsonFactory.obj()
                                .put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "date"))
                                .put("record_ingested_count", JsonFactory.obj().put("$sum", JsonFactory.obj()
                                        .put("$add", JsonFactory.arr()
                                                .add(JsonFactory.obj().put("$ifNull", JsonFactory.arr().add("$records_inserted").add(0)))
                                                .add(JsonFactory.obj().put("$ifNull", JsonFactory.arr().add("$records_updated").add(0)))
                                        ))).put("createdAt",JsonFactory.obj().put("$addToSet","$date"))));
            }

            // Both branches read metrics_table_ingestion. They differ only in the filter field,
            // the window helper and the name under which the dates are kept.
            JsonObject recordsCdcFolderQuery = EMMetaDBUtil.queryObject("metrics_table_ingestion", queryBatch, recordsCdcFolderPipeline);

            Future<JsonArray> recordsCdcFolderHandler = EMMetaDBUtil.runCommand(recordsCdcFolderQuery);
            futureList.add(recordsCdcFolderHandler);

            //historyTableHandler
            LOGGER.info("Executing query of ingest_type merge and switch");
            // Unlike the other phase-one queries, this pipeline has no $group stage. It returns
            // each matching ingestion record with its job joined as history_view, because
            // prepareHistoryInsertList needs the job's table list and per-table configuration for
            // every record.
            JsonArray historyTablePipeline = null;

            if(CommonsUtil.isSAASPlatform()) {
                // SaaS matches job_type MERGE within the numeric job_start_time window. $lookup
                // joins jobs on job_id, and $unwind drops any record whose job_id matches no job,
                // so such records never produce history rows.
                historyTablePipeline = JsonFactory.arr(
                        MongoAggregation.$match(MongoFilters.$and(
                                JsonFactory.obj().put("job_type", "MERGE"),
                                JsonFactory.obj().put("job_start_time", EMDateUtil.getDateObjectInTimeStamp(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp())))),
                        JsonFactory.obj().put("$lookup", JsonFactory.obj()
                                .put("from", "jobs")
                                .put("localField", "job_id")
                                .put("foreignField", "_id")
                                .put("as", "history_view")),
                        JsonFactory.obj().put("$unwind", "$history_view"));
            } else {
                // Outside SaaS, both the merge and switch ingest types qualify, through $or inside
                // the $and, over the date window.
                historyTablePipeline = JsonFactory.arr(
                        MongoAggregation.$match(MongoFilters.$and(
                                MongoFilters.$or(
                                        JsonFactory.obj().put("ingest_type", "merge"),
                                        JsonFactory.obj().put("ingest_type", "switch")),
                                JsonFactory.obj().put("date", EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp())))),
                        JsonFactory.obj().put("$lookup", JsonFactory.obj()
                                .put("from", "jobs")
                                .put("localField", "job_id")
                                .put("foreignField", "_id")
                                .put("as", "history_view")),
                        JsonFactory.obj().put("$unwind", "$history_view"));
            }
            JsonObject historyTableQuery = EMMetaDBUtil.queryObject("metrics_table_ingestion", queryBatch, historyTablePipeline);

            // historyTable completes without a value, so only its side effect matters here: the
            // rows it inserts into em_history_record_count plus the suffix, which phase two then
            // aggregates.
            Future<JsonArray> historyTableHandler = historyTable(historyTableQuery, "em_history_record_count" + collectionSuffix);
            futureList.add(historyTableHandler);

            //deletedRecordsHandler
            LOGGER.info("Executing query of ingest_type delete for records ingested count");
            JsonArray deletedRecordsPipeline = null;
            if(CommonsUtil.isSAASPlatform()) {
                // Delete counts sum only records_deleted, with $ifNull treating a missing field as
                // 0. Matching is exact, so the SaaS job_type value delete and the non-SaaS
                // ingest_type value Delete must equal the stored values, including case.
                deletedRecordsPipeline = JsonFactory.arr(
                        MongoAggregation.$match(MongoFilters.$and(JsonFactory.obj()
                                        .put("job_type", "delete"),
                                JsonFactory.obj().put("job_start_time", EMDateUtil.getDateObjectInTimeStamp(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp())))),
                        MongoAggregation.$group(JsonFactory.obj()
                                .put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "job_start_time"))
                                .put("record_ingested_count", JsonFactory.obj()
                                        .put("$sum", JsonFactory.obj()
                                                .put("$ifNull", JsonFactory.arr().add("$records_deleted").add(0))))
                                .put("ingested_time", JsonFactory.obj().put("$addToSet", "$job_start_time"))));
            } else {
                // As in the CDC query, the non-SaaS branch keeps createdAt dates while the SaaS
                // branch keeps ingested_time timestamps.
                deletedRecordsPipeline = JsonFactory.arr(
                        MongoAggregation.$match(MongoFilters.$and(JsonFactory.obj()
                                        .put("ingest_type", "Delete"),
                                JsonFactory.obj().put("date", EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp())))),
                        MongoAggregation.$group(JsonFactory.obj()
                                .put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "date"))
                                .put("record_ingested_count", JsonFactory.obj()
                                        .put("$sum", JsonFactory.obj()
                                                .put("$ifNull", JsonFactory.arr().add("$records_deleted").add(0))))
                                .put("createdAt", JsonFactory.obj().put("$addToSet", "$date"))));
            }

            JsonObject deletedRecordsQuery = EMMetaDBUtil.queryObject("metrics_table_ingestion", queryBatch, deletedRecordsPipeline);

            // These delete totals arrive under record_ingested_count. getRecordsDTOS therefore
            // adds them to both the ingested and the processed counts of their bucket, exactly as
            // it does for CDC and tables rows.
            Future<JsonArray> deletedRecordsHandler = EMMetaDBUtil.runCommand(deletedRecordsQuery);
            futureList.add(deletedRecordsHandler);


            //pipelinesProcessedHandler
            JsonObject pipelineProcessedquery = JsonFactory.obj().put("jobType", "pipeline_build").put("status", "completed")
                    .put("createdAt", EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp()));
            // params.source_tables supplies the table ids and createdAt supplies the per-table
            // date, which are the only fields preparePipelineProcessedInsertList reads. status and
            // jobType are returned as well but are not read there, and _id is excluded.
            JsonObject pipelinesProcessedOptionsFields = JsonFactory.obj().put("params.source_tables", 1).put("_id", 0).put("createdAt", 1).put("status", 1).put("jobType", 1);
            // Used by both writer futures for their follow-up find on tables. rowCount is the only
            // value copied into the inserted rows, and find returns _id by default, which the
            // writers use to map tables back to dates.
            JsonObject tableOptionsFields = JsonFactory.obj().put("rowCount", 1);
            // Inserts into em_processed_pipeline_count plus the suffix. The export future below
            // writes to the same collection concurrently, and phase two sums both kinds of rows
            // together as record_processed_count.
            Future<JsonArray> pipelinesProcessedHandler = pipelinesProcessedinnerFuture("jobs", pipelineProcessedquery, pipelinesProcessedOptionsFields,tableOptionsFields, "em_processed_pipeline_count" + collectionSuffix);
            futureList.add(pipelinesProcessedHandler);

            //exportedRecordsHandler
            JsonObject exportedRecordsQuery = JsonFactory.obj().put("jobType", "export_data").put("status", "completed")
                    .put("createdAt", EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp()));
            // Export jobs keep their tables under params.tables as objects with an _id. Pipeline
            // jobs keep source_tables as plain id values, so the two prepare methods read these
            // shapes differently.
            JsonObject exportedRecordsOptionFields = JsonFactory.obj().put("params.tables", 1).put("_id", 0).put("createdAt", 1).put("status", 1).put("jobType", 1);

            Future<JsonArray> exportedRecordsHandler = exportedRecordsFuture("jobs", exportedRecordsQuery, exportedRecordsOptionFields,tableOptionsFields, "em_processed_pipeline_count" + collectionSuffix);
            futureList.add(exportedRecordsHandler);

            //futureList to get the result
            CompositeFuture.join(futureList).setHandler(asyncHandler -> {
                // Phase two starts only here, once every phase-one query and insert has finished
                // successfully.
                if (asyncHandler.succeeded()) {
                    LOGGER.info("Executed queries to get records with interval_type - " + recordsRequestDTO.getIntervaltype() + " timestamp - " + recordsRequestDTO.getTimestamp() +
                            " fromDate - " + recordsRequestDTO.getFromDate());
                    List<Future> futureListEmRecords = new ArrayList<>(2);

                    //historyRecordsCountHandler
                    LOGGER.info("Executing history records count query on em_history_record_count collection");
                    // Sums records_updated, the field prepareHistoryInsertList copies into each
                    // history row, grouped by created_at, with quarter again grouped by month. The
                    // distinct dates are kept under created_at, which is the second date key
                    // getRecordsDTOS checks.
                    JsonArray historyRecordsCountPipeline = JsonFactory.arr(
                            MongoAggregation.$match(JsonFactory.obj().put("created_at",EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp()))),
                            MongoAggregation.$group(JsonFactory.obj().put("_id",EMDateUtil.getIntervalObj(recordsRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ?
                                    EMIntervalType.month.toString() : recordsRequestDTO.getIntervaltype(), "created_at"))
                                    .put("created_at",(JsonFactory.obj().put("$addToSet", "$created_at")))
                                    .put("record_ingested_count",MongoAggregation.$sum("$records_updated")))
                    );

                    // Reads the suffixed collection that historyTable wrote to in phase one.
                    // Because its rows carry record_ingested_count, they count as ingested in the
                    // buckets.
                    JsonObject historyRecordsCountQuery = EMMetaDBUtil.queryObject("em_history_record_count" + collectionSuffix, queryBatch, historyRecordsCountPipeline);
                    Future<JsonArray>  historyRecordsCountHandler =  EMMetaDBUtil.runCommand(historyRecordsCountQuery);
                    futureListEmRecords.add(historyRecordsCountHandler);

                    //recordsProcessedCountHandler
                    LOGGER.info("Executing records processed count query on em_history_record_count collection");
                    // Sums row_count, which both writer futures copied from each table's rowCount,
                    // under record_processed_count. These rows add only to the processed count of
                    // their bucket.
                    JsonArray recordsProcessedCountPipeline = JsonFactory.arr(
                            MongoAggregation.$match(JsonFactory.obj().put("created_at",EMDateUtil.getDateObject(recordsRequestDTO.getFromDate(), recordsRequestDTO.getTimestamp()))),
                            MongoAggregation.$group(JsonFactory.obj().put("_id",EMDateUtil.getIntervalObj(recordsRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ?
                                    EMIntervalType.month.toString() : recordsRequestDTO.getIntervaltype(), "created_at"))
                                    .put("created_at",(JsonFactory.obj().put("$addToSet", "$created_at")))
                                    .put("record_processed_count", MongoAggregation.$sum("$row_count")))
                    );

                    JsonObject recordsProcessedCountQuery = EMMetaDBUtil.queryObject("em_processed_pipeline_count" + collectionSuffix, queryBatch, recordsProcessedCountPipeline);
                    Future<JsonArray> recordsProcessedCountHandler = EMMetaDBUtil.runCommand(recordsProcessedCountQuery);
                    futureListEmRecords.add(recordsProcessedCountHandler);


                    // Both phase-two aggregates must succeed. Otherwise resHandler fails with the
                    // join's cause, and no partial list is returned.
                    CompositeFuture.join(futureListEmRecords).setHandler(handler -> {
                        if (handler.succeeded()) {
                            LOGGER.info("Get records queries executed successfully");

                            // JsonArray.addAll appends into the receiving array and returns it.
                            // After the chain below, the tables query's own result array therefore
                            // holds every row.
                            JsonArray resultProcessedArr = mergedRowCountHandler.result();
                            List<GetRecordsDTO> getRecordsDtoList = new ArrayList<>();
                            // Row order is: tables rows, history rows, CDC rows, delete rows, then
                            // processed rows. getRecordsDTOS processes them in this order, so the
                            // first row reaching an interval sets that bucket's start value.
                            JsonArray mergedArr = resultProcessedArr
                                    .addAll(historyRecordsCountHandler.result())
                                    .addAll(recordsCdcFolderHandler.result())
                                    .addAll(deletedRecordsHandler.result())
                                    .addAll(recordsProcessedCountHandler.result());
                            try {
                                //to merge dates which has null value
                                JsonArray dateList = null;
                                // Calendar rows for every interval from fromDate up to the date
                                // derived from timestamp are appended after the data rows, so
                                // intervals without data still get a bucket. These rows carry
                                // fromDate and endDate, which getRecordsDTOS uses directly as
                                // bounds.
                                dateList = EMCalenderUtil.dateList(recordsRequestDTO.getIntervaltype(), recordsRequestDTO.getFromDate(), EMCalenderUtil.getToDate(recordsRequestDTO.getTimestamp()));
                                mergedArr = mergedArr.addAll(dateList);

                                // Mapping is synchronous and rethrows any failure as a
                                // RuntimeException. The surrounding catch turns that into a failed
                                // resHandler, so the request still gets an answer.
                                getRecordsDtoList = getRecordsDTOS(mergedArr, recordsRequestDTO);
                            } catch (Exception e) {
                                LOGGER.error("Failed in get records count request: ", e);
                                resHandler.handle(Future.failedFuture(e));
                                return;
                            }

                            resHandler.handle(Future.succeededFuture(getRecordsDtoList));
                        } else {
                            LOGGER.error("Failed in get records count request in fetching em_records queries", handler.cause());
                            resHandler.handle(Future.failedFuture(handler.cause()));
                        }
                    });
                } else {
                    // A failure in any phase-one query, including a failed insert in one of the
                    // writer futures, fails the request, and phase two never runs.
                    LOGGER.error("Failed in get records count request in fetching queries ", asyncHandler.cause());
                    resHandler.handle(Future.failedFuture(asyncHandler.cause()));
                }
            });

        } catch (Exception e) {
            // Catches only exceptions thrown while building and starting the phase-one queries.
            // Failures inside the async callbacks reach resHandler through their own failure
            // branches.
            LOGGER.error("Failed in  get records count request", e);
            resHandler.handle(Future.failedFuture(e));
        }
    }


    /**
     * Folds the merged rows into one GetRecordsDTO per interval, keyed by the epoch of the
     * interval end date. Every ingested amount added to a bucket is also added to its processed
     * count. Example: within one interval, a tables row with 10 ingested, then a processed row
     * with 5, then a delete row with 3 give ingested 13 and processed 18.
     */
    private List<GetRecordsDTO> getRecordsDTOS(JsonArray mergedArr, RecordsRequestDTO recordsRequestDTO) throws Exception {

        List<GetRecordsDTO> getRecordsDtoList = new ArrayList<>();
        try {
            LOGGER.info("Preparing GetRecordsDTO object for the aggregate response");
            mergedArr.forEach(item -> {
                JsonObject itemObj = (JsonObject) item;
                String dateStr = "";
                String startDateStr = "";
                String endDateStr = "";
                // Calendar rows carry their bounds directly. Every other row is a group from one
                // of the aggregates and has its bounds computed from the first date it kept.
                if (itemObj.containsKey("fromDate")) {
                    startDateStr = itemObj.getString("fromDate");
                    endDateStr = itemObj.getString("endDate");
                } else {
                    // Date keys are checked in this order: createdAt (tables groups, non-SaaS CDC
                    // and delete groups), then created_at (the two phase-two groups), then
                    // ingested_time (SaaS CDC and delete groups, whose first timestamp is
                    // converted with getToDate). A row with none of these keys throws and fails
                    // the whole request.
                    dateStr = itemObj.containsKey("createdAt") ? itemObj.getJsonArray("createdAt").getJsonObject(0).getString("$date") :
                    itemObj.containsKey("created_at") ? itemObj.getJsonArray("created_at").getJsonObject(0).getString("$date") :
                            EMCalenderUtil.getToDate(itemObj.getJsonArray("ingested_time").getLong(0));
                    // Bounds use the requested interval type rather than the month fallback. The
                    // end date is also capped by the to-date derived from the request timestamp.
                    startDateStr = EMCalenderUtil.getStartDateForGivenDate(recordsRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr));
                    endDateStr = EMCalenderUtil.getEndDateForGivenDate(recordsRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getToDate(recordsRequestDTO.getTimestamp()), EMCalenderUtil.getDateFormat(dateStr));
                }
                // The lambda below needs an effectively final copy, because endDateStr is
                // reassigned in both branches above.
                String fromDateStr = endDateStr;
                // Buckets are matched only on the epoch of the first ten characters (yyyy-MM-dd)
                // of the end date, so end dates on the same day merge even if their times differ.
                // A date string shorter than ten characters throws and fails the request. The
                // search is linear over the buckets built so far.
                GetRecordsDTO getRecordsDto = getRecordsDtoList.stream().filter
                        (dataObj -> String.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr.substring(0, 10), "yyyy-MM-dd")).equals(String.valueOf(dataObj.getEndIntervalValue()))).findAny().orElse(null);
                if (getRecordsDto == null) {
                    getRecordsDto = new GetRecordsDTO();
                    getRecordsDto.setStartIntervalValue(EMCalenderUtil.getEpochTimestamp(startDateStr.substring(0,10), "yyyy-MM-dd"));
                    getRecordsDto.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr.substring(0,10), "yyyy-MM-dd"));
                    // A row without record_ingested_count, such as a calendar row or a processed
                    // row, starts its bucket with 0 ingested.
                    getRecordsDto.setRecordsIngested(itemObj.containsKey("record_ingested_count") ? itemObj.getLong("record_ingested_count") : 0);
                    // A new bucket's processed count is this row's processed count plus its
                    // ingested count. For example, a delete row of 3 starts at ingested 3 and
                    // processed 3.
                    getRecordsDto.setRecordsProcessed((itemObj.containsKey("record_processed_count") ? itemObj.getLong("record_processed_count") : 0) + getRecordsDto.getRecordsIngested());
                    getRecordsDtoList.add(getRecordsDto);
                } else {
                    // For an existing bucket, an ingested row raises both totals by the same
                    // amount, and any record_processed_count on that row is ignored. Only rows
                    // without an ingested count add to the processed total alone.
                    if (itemObj.containsKey("record_ingested_count")) {
                        getRecordsDto.setRecordsIngested(getRecordsDto.getRecordsIngested() + itemObj.getLong("record_ingested_count"));
                        getRecordsDto.setRecordsProcessed(getRecordsDto.getRecordsProcessed() + itemObj.getLong("record_ingested_count"));
                    } else {
                        if (itemObj.containsKey("record_processed_count")) {
                            getRecordsDto.setRecordsProcessed(getRecordsDto.getRecordsProcessed() + itemObj.getLong("record_processed_count"));
                        }
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in processing recordsDTO object : ", e);
            // Any failure while mapping, such as a missing date key or a short date string, leaves
            // through this exception and fails the request in the caller's catch.
            throw new RuntimeException(e);
        }

        return getRecordsDtoList;
    }

    /**
     * Runs the history aggregate and copies its qualifying rows into historyCollection. It
     * completes without a value both when the aggregate is empty and when no row qualifies. It
     * fails if the aggregate, the list preparation or the bulk insert fails.
     */
    private Future<JsonArray> historyTable(JsonObject query, String historyCollection) {
        Future<JsonArray> futureHandler = Future.future();
        EMMetaDBUtil.executeRunCommand("aggregate", query, resHandler -> {
            if (resHandler.succeeded()) {
                LOGGER.info("Successfully executed aggregate command for history table query");
                JsonArray resultRecordsArr = resHandler.result().getJsonArray("result");
                // Returning early avoids a bulk insert of nothing. The later size check covers the
                // case where records exist but none of them qualifies.
                if (resultRecordsArr.isEmpty()) {
                    futureHandler.complete();
                } else {
                    // prepareHistoryInsertList calls its handler before it returns, so the bulk
                    // insert starts from inside this aggregate callback.
                    prepareHistoryInsertList(resultRecordsArr, historyHandler -> {
                        if (historyHandler.succeeded()) {
                            JsonArray bulkOperationList = historyHandler.result();
                            if (bulkOperationList.size() > 0) {
                                // The insert targets the suffixed collection named by the caller.
                                // The future completes only after the insert reports success,
                                // which is what lets phase two of getRecordsCount read these rows.
                                EMMetaDBUtil.executeBulkInsertCommand(historyCollection, bulkOperationList, handler -> {
                                    if (handler.succeeded()) {
                                        LOGGER.info("Data for history records inserted successfully");
                                        JsonArray resultJobsArr = resHandler.result().getJsonArray("result");
                                        futureHandler.complete();
                                    } else {

                                        LOGGER.error("Failed in inserting records in collection em_history_record_count", handler.cause());
                                        futureHandler.fail(handler.cause());
                                    }
                                });

                            } else {
                                futureHandler.complete();
                            }
                        } else {
                            futureHandler.fail(historyHandler.cause());
                        }
                    });

                }
            } else {
                LOGGER.error("Failed in  executing history record count", resHandler.cause());
                futureHandler.fail(resHandler.cause());
            }

        });

        return futureHandler;
    }


    /**
     * Turns each joined ingestion record into one history row per matching entry in its job's
     * params.tables. An entry matches when its _id equals the record's table_id and its
     * generate_history_view flag is exactly true. Example: a record for table A whose job lists A
     * and B, both flagged true, yields one row, for A only. If the job lists A twice, the record
     * yields two rows.
     */
    private void prepareHistoryInsertList(JsonArray historyRecordsArr, Handler<AsyncResult<JsonArray>> historyHandler) {
        JsonArray bulkOperationList = new JsonArray();
        try {
            LOGGER.info("Preparing documents to be inserted in em_history_record_count collection");
            historyRecordsArr.forEach(val -> {
                JsonObject  json = (JsonObject) val;
                // Every record needs history_view.params.tables. If any level is missing, the
                // exception is caught below and fails the whole list instead of skipping that
                // record.
                JsonArray tablesArr = json.getJsonObject("history_view").getJsonObject("params").getJsonArray("tables");
                tablesArr.forEach(item -> {
                    JsonObject tables = (JsonObject) item;
                    Boolean historyResult;
                    // The flag sits under configuration on SaaS and under ingestion_configuration
                    // otherwise. A table entry without that object throws and fails the list.
                    if(CommonsUtil.isSAASPlatform()) {
                        historyResult = tables.getJsonObject("configuration").getBoolean("generate_history_view");
                    } else {
                        historyResult = (Boolean) tables.getJsonObject("ingestion_configuration").getValue("generate_history_view");
                    }
                    // Boolean.TRUE.equals treats a null or missing flag as false without throwing.
                    // The id comparison is JsonObject equality, so both sides must have the same
                    // shape, such as the same $oid object.
                    if (tables.getJsonObject("_id").equals(json.getJsonObject("table_id")) &&  Boolean.TRUE.equals(historyResult)) {
                        JsonObject resultObj = new JsonObject();
                        if(CommonsUtil.isSAASPlatform()) {
                            // On SaaS, the row date is built as an extended JSON $date from the
                            // numeric job_start_time, in the same form as the date object copied
                            // in the other branch. Phase two filters and groups both forms through
                            // created_at.
                            resultObj.put("created_at", new JsonObject().put("$date", EMCalenderUtil.getToDate(json.getLong("job_start_time"))));
                        } else {
                            resultObj.put("created_at", json.getJsonObject("date"));
                        }
                        resultObj.put("table_id", json.getJsonObject("table_id"));
                        // records_updated is copied exactly as stored, null included. Phase two
                        // sums this field as the history ingested count, and Mongo's $sum skips
                        // values that are not numbers.
                        resultObj.put("records_updated", json.getValue("records_updated"));
                        bulkOperationList.add(resultObj);
                    }
                });});
        } catch (Exception e) {
            LOGGER.error("Failed in prepareHistoryInsertList : " + e);
            // The return skips the success call, so the handler is called exactly once whichever
            // way the preparation ends.
            historyHandler.handle(Future.failedFuture(e));
            return;
        }
        historyHandler.handle(Future.succeededFuture(bulkOperationList));
    }

    /**
     * Finds completed export jobs in the window. It then writes one countCollection document per
     * exported table and distinct job date, carrying that table's current rowCount.
     * It resolves with no value, and completes without writes when nothing matches.
     */
    private Future<JsonArray> exportedRecordsFuture(String collectionName, JsonObject query, JsonObject findOptions, JsonObject tableOptions, String countCollection) {

        Future<JsonArray> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeFindWithOptionsCommand(collectionName, query, findOptions, res -> {
            if (res.succeeded()) {
                LOGGER.info("Exported records count query executed successfully");
                JsonArray resultJobsArr = res.result().getJsonArray("result");
                // When no export job falls in the window, both the table lookup and the insert are
                // skipped.
                if (resultJobsArr.isEmpty()) {
                    futureHandler.complete();
                } else {
                    prepareExportInsertList(resultJobsArr, tableOptions, exportHandler -> {
                        if (exportHandler.succeeded()) {
                            JsonArray bulkOperationList = exportHandler.result();
                            // The list can still be empty when no exported table entry has an _id
                            // or none of the ids exists in tables. In that case the insert is
                            // skipped and the future simply completes.
                            if (bulkOperationList.size() > 0) {
                                EMMetaDBUtil.executeBulkInsertCommand(countCollection, bulkOperationList, handler -> {
                                    if (handler.succeeded()) {
                                        LOGGER.info("Data for fetching exported records count inserted successfully");
                                        futureHandler.complete();
                                    } else {
                                        LOGGER.error("Failed in records ingested count", handler.cause());
                                        futureHandler.fail(handler.cause());
                                    }
                                });

                            } else {
                                futureHandler.complete();
                            }
                        } else {
                            futureHandler.fail(exportHandler.cause());
                        }
                    });
                }
            } else {
                LOGGER.error("Failed in records ingested count", res.cause());
                futureHandler.fail(res.cause());
            }
        });

        } catch (Exception e) {
            // Only synchronous failures from starting the find reach this catch. Callback failures
            // complete the future through the branches above.
            LOGGER.error("Failed in records ingested count request", e);
            futureHandler.fail(e);
        }

        return futureHandler;
    }

    /**
     * Builds a map from table oid to the distinct createdAt dates of the export jobs that
     * touched it. It then reads rowCount for those tables and emits one document per table and
     * date. Example: table T exported by jobs on two different dates, with rowCount 500, yields
     * two documents, each with row_count 500.
     */
    private void prepareExportInsertList(JsonArray resultJobsArr, JsonObject tableOptions,  Handler <AsyncResult<JsonArray>> exportHandler) {
        try {
            LOGGER.info("Preparing export insert list");
            JsonArray bulkOperationList = new JsonArray();
            JsonArray tableIdList = new JsonArray();
            // Keyed by the table's $oid string. Each value holds the distinct createdAt values of
            // the export jobs that listed that table, in the order they were first seen.
            Map<String, JsonArray> tableIdDateArrMap = new HashMap<>();
            resultJobsArr.forEach(val -> {
                JsonObject json = (JsonObject) val;
                JsonArray tableArray = json.getJsonObject("params").getJsonArray("tables");
                tableArray.forEach(arrVal -> {
                    JsonObject tableJson = (JsonObject) arrVal;
                    // Table entries without an _id object are skipped entirely, so they neither
                    // join the lookup nor produce rows.
                    if (tableJson.getJsonObject("_id") != null) {
                        // One $oid entry is added per table occurrence, so a table exported by
                        // several jobs is listed several times. The $in query still returns each
                        // stored table once.
                        tableIdList.add(new JsonObject().put("$oid", tableJson.getJsonObject("_id").getString("$oid")));
                        if (tableIdDateArrMap.containsKey(tableJson.getJsonObject("_id").getString("$oid"))) {
                            JsonArray tableDateArr = tableIdDateArrMap.get(tableJson.getJsonObject("_id").getString("$oid"));
                            Object tableDateStr = json.getValue("createdAt");
                            // add distinct value
                            JsonObject dateResult = (JsonObject) tableDateArr.stream().filter(tableDateStr::equals).findAny().orElse(null);
                            // Dates are compared with equals. Two jobs with exactly the same
                            // stored createdAt add one date for a table, while any difference adds
                            // another.
                            if (dateResult == null) {
                                tableDateArr.add(json.getValue("createdAt"));
                                tableIdDateArrMap.put(tableJson.getJsonObject("_id").getString("$oid"), tableDateArr);
                            }
                        } else {
                            JsonArray dateArr = new JsonArray();
                            dateArr.add(json.getValue("createdAt"));
                            tableIdDateArrMap.put(tableJson.getJsonObject("_id").getString("$oid"), dateArr);
                        }
                    }
                });
            });

            // One find on tables covers every collected id. When no ids were collected, the $in
            // list is empty and matches nothing.
            JsonObject queryObj = JsonFactory.obj().put("_id", JsonFactory.obj().put("$in", tableIdList));
            EMMetaDBUtil.executeFindWithOptionsCommand("tables", queryObj, tableOptions, tableRes -> {
                if (tableRes.succeeded()) {
                    JsonArray resultTablesArr = tableRes.result().getJsonArray("result");
                    resultTablesArr.forEach(val -> {
                        JsonObject json = (JsonObject) val;
                        // Each returned table is mapped back to its dates through its $oid string.
                        // A table with no recorded dates is skipped.
                        JsonArray dateArr = tableIdDateArrMap.get(json.getJsonObject("_id").getString("$oid"));
                        if (dateArr != null) {
                            dateArr.forEach(dateVal -> {
                                JsonObject resultObj = new JsonObject();
                                // created_at carries the job's createdAt value unchanged, because
                                // the phase-two window filter and interval grouping read this
                                // field.
                                resultObj.put("created_at", dateVal);
                                resultObj.put("table_id", json.getValue("_id"));
                                resultObj.put("row_count", json.getValue("rowCount"));
                                bulkOperationList.add(resultObj);
                            });
                        }
                    });
                    // Called once, after every row is built. A failed table find goes to the else
                    // branch instead.
                    exportHandler.handle(Future.succeededFuture(bulkOperationList));
                } else {
                    LOGGER.error("Failed in preparing export insert list : ", tableRes.cause());
                    exportHandler.handle(Future.failedFuture(tableRes.cause()));
                }
            });
        } catch(Exception e) {
            // Synchronous failures, such as a job without params or tables, land here and fail the
            // handler before any table find starts.
            LOGGER.error("Failed in preparing export insert list, Exception: ", e);
            exportHandler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Same flow as exportedRecordsFuture, but for completed pipeline_build jobs. Their
     * params.source_tables feeds the table lookup, and the documents also go to countCollection.
     */
    private Future<JsonArray> pipelinesProcessedinnerFuture(String collectionName, JsonObject command, JsonObject findOptions,
                                                            JsonObject tableOptions, String countCollection) {

        Future<JsonArray> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeFindWithOptionsCommand(collectionName, command, findOptions, res -> {
                if (res.succeeded()) {
                    LOGGER.info("Executing find with options on pipelineProcessed Query");
                    JsonArray resultJobsArr = res.result().getJsonArray("result");
                    if (resultJobsArr.isEmpty()) {
                        futureHandler.complete();
                    } else {
                        preparePipelineProcessedInsertList(resultJobsArr, tableOptions, pipelineHandler -> {
                            if (pipelineHandler.succeeded()) {
                                JsonArray bulkOperationList = pipelineHandler.result();
                                // As in the export flow, an empty list from the preparation skips
                                // the bulk insert and completes the future.
                                if (bulkOperationList.size() > 0) {
                                    EMMetaDBUtil.executeBulkInsertCommand(countCollection, bulkOperationList, handler -> {
                                        if (handler.succeeded()) {
                                            LOGGER.info("Data for executing records processed by all pipelines inserted successfully");
                                            futureHandler.complete();
                                        } else {
                                            LOGGER.error("Failed in pipelinesProcessed handler", handler.cause());
                                            futureHandler.fail(handler.cause());
                                        }
                                    });

                                } else {
                                    futureHandler.complete();
                                }
                            } else {
                                futureHandler.fail(pipelineHandler.cause());
                            }
                        });
                    }
                } else {
                    LOGGER.error("Failed in pipelinesProcessed handler", res.cause());
                    futureHandler.fail(res.cause());
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed in pipelinesProcessed handler", e);
            futureHandler.fail(e);
        }

        return futureHandler;
    }

    /**
     * Builds the same table-to-dates map as prepareExportInsertList, but from
     * params.source_tables, whose entries are plain id values. Jobs with a missing or empty
     * source_tables list add nothing. Example: two pipeline builds on different dates that both
     * list table T give T two dates, so T's single rowCount is written twice.
     */
    private void preparePipelineProcessedInsertList(JsonArray resultJobsArr, JsonObject tableOptions, Handler<AsyncResult<JsonArray>> pipelineHandler) {
        try {
            LOGGER.info("Preparing pipeline processed insert list");
            JsonArray bulkOperationList = new JsonArray();
            JsonArray tableIdList = new JsonArray();
            Map<String, JsonArray> tableIdDateArrMap = new HashMap<>();
            resultJobsArr.forEach(val -> {
                JsonObject json = (JsonObject) val;
                JsonArray nodesJsonObj = json.getJsonObject("params").getJsonArray("source_tables");
                if (nodesJsonObj != null && !nodesJsonObj.isEmpty()) {
                    nodesJsonObj.forEach(tableId -> {
                        // The raw id is wrapped under $oid so that the $in query matches ObjectId
                        // _id values. The map key is read back with getString, which expects the
                        // id to be a string.
                        JsonObject tableIdAsObject = new JsonObject().put("$oid",tableId);
                        tableIdList.add(tableIdAsObject);
                        if (tableIdDateArrMap.containsKey(tableIdAsObject.getString("$oid"))) {
                            JsonArray tableDateArr = tableIdDateArrMap.get(tableIdAsObject.getString("$oid"));
                            Object tableDateStr = json.getValue("createdAt");
                            // add distinct value
                            JsonObject dateResult = (JsonObject) tableDateArr.stream().filter(tableDateStr::equals).findAny().orElse(null);
                            // Adds the job date only if no equal value is already listed for this
                            // table.
                            if (dateResult == null) {
                                tableDateArr.add(json.getValue("createdAt"));
                                tableIdDateArrMap.put(tableIdAsObject.getString("$oid"), tableDateArr);
                            }
                        } else {
                            JsonArray dateArr = new JsonArray();
                            dateArr.add(json.getValue("createdAt"));
                            tableIdDateArrMap.put(tableIdAsObject.getString("$oid"), dateArr);
                        }
                    });
                }
            });

            // All collected ids go to a single find on tables, using the shared rowCount
            // projection.
            JsonObject queryObj = JsonFactory.obj().put("_id", JsonFactory.obj().put("$in", tableIdList));
            EMMetaDBUtil.executeFindWithOptionsCommand("tables", queryObj, tableOptions, tableRes -> {
                if (tableRes.succeeded()) {
                    LOGGER.info("Data processed by all pipelines are executing");
                    JsonArray resultTablesArr = tableRes.result().getJsonArray("result");
                    // A null or empty result still succeeds, with an empty list that the caller
                    // treats as nothing to insert.
                    if (resultTablesArr != null && !resultTablesArr.isEmpty()) {
                        resultTablesArr.forEach(val -> {
                            JsonObject json = (JsonObject) val;
                            JsonArray dateArr = tableIdDateArrMap.get(json.getJsonObject("_id").getString("$oid"));
                            dateArr.forEach(dateVal -> {
                                JsonObject resultObj = new JsonObject();
                                resultObj.put("created_at", dateVal);
                                resultObj.put("table_id", json.getValue("_id"));
                                resultObj.put("row_count", json.getValue("rowCount"));
                                bulkOperationList.add(resultObj);
                            });
                        });
                    }
                    pipelineHandler.handle(Future.succeededFuture(bulkOperationList));
                } else {
                    LOGGER.error("Failed in preparing pipeline processed list : ", tableRes.cause());
                    pipelineHandler.handle(Future.failedFuture(tableRes.cause()));
                }
            });
        } catch (Exception e) {
            // Synchronous failures while collecting ids fail the handler before any table find
            // starts.
            LOGGER.error("Failed in preparing pipeline processed list : ", e);
            pipelineHandler.handle(Future.failedFuture(e));
        }
    }


    /**
     * Returns the most recent jobs created in the window, newest first, capped at
     * getJobsCountLimit. Each job carries epoch times and the name of its entity. Names are
     * fetched with one find per job that has an entityId, and all finds start before the join. The
     * list is answered after every lookup has settled, and it succeeds even when some lookups
     * fail, leaving those names unset.
     */
    public void getJobStatus(JobStatusRequestDTO jobStatusRequestDTO, Handler<AsyncResult<List<JobsStatusDTO>>> res) {

        try {

            // Sorting by createdAt descending before $limit makes the limit keep the newest jobs.
            // The projection renames jobType to jobtype, which is the key the mapping below reads.
            JsonArray job_details_pipeline = JsonFactory.arr(
                    MongoAggregation.$match(MongoFilters.$and(
                            JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(jobStatusRequestDTO.getFromDate(), jobStatusRequestDTO.getTimestamp())))),
                    MongoAggregation.$sort(JsonFactory.obj().put("createdAt", -1)),
                    MongoAggregation.$project(JsonFactory.obj()
                            .put("entityId", "$entityId")
                            .put("jobtype", "$jobType")
                            .put("entityType", "$entityType")
                            .put("processedAt", "$processedAt")
                            .put("dequeuedAt", "$dequeuedAt")
                            .put("createdBy", "$createdBy")
                            .put("status", "$status")
                            .put("_id",1)),
                    MongoAggregation.$limit(jobStatusRequestDTO.getJobsCountLimit())
            );

            JsonObject job_details = EMMetaDBUtil.queryObject("jobs",queryBatch,job_details_pipeline);

            LOGGER.info("Executing job status query");
            EMMetaDBUtil.executeRunCommand("aggregate", job_details, resHandler -> {

                if (resHandler.succeeded()) {

                    LOGGER.info("Job status executed successfully");
                    List<Future> futureList = new ArrayList<>();
                    List<JobsStatusDTO> detailedJobStatusList = new ArrayList<>();
                    // Rows are mapped in result order, so the list stays newest first.
                    resHandler.result().getJsonArray("result").forEach(item -> {
                        JsonObject itemObj = (JsonObject) item;
                        JobsStatusDTO jobStatusDto = new JobsStatusDTO();
                        // The job id is the hex string from the _id $oid. getEntityName echoes
                        // this string back as job_id so the join handler can find the matching DTO
                        // again.
                        jobStatusDto.setJobId(itemObj.getJsonObject("_id").getString("$oid"));
                        // A missing entityId gives a null entity id, and missing type fields give
                        // empty strings.
                        jobStatusDto.setEntityId(itemObj.containsKey("entityId") ? itemObj.getJsonObject("entityId").getString("$oid") : null);
                        jobStatusDto.setJobType(itemObj.containsKey("jobtype") ? itemObj.getString("jobtype") : "");
                        jobStatusDto.setEntityType(itemObj.containsKey("entityType") ? itemObj.getString("entityType") : "");

                        // processedAt becomes the start time and dequeuedAt the end time. Each is
                        // read as the $date string of an extended JSON date, or as an empty string
                        // when the field is absent.
                        String startDate = itemObj.containsKey("processedAt") ? itemObj.getJsonObject("processedAt").getString("$date") : "";
                        String endDate = itemObj.containsKey("dequeuedAt") ? itemObj.getJsonObject("dequeuedAt").getString("$date") : "";
                        // An empty date string goes to getTimestampInSeconds. A present one is
                        // parsed with the pattern chosen by getDateFormat, narrowed with intValue,
                        // then widened to long.
                        jobStatusDto.setStartTime(startDate.isEmpty() ? EMCalenderUtil.getTimestampInSeconds(startDate).longValue() : (long) EMCalenderUtil.getEpochTimestamp(startDate, EMCalenderUtil.getDateFormat(startDate)).intValue());
                        jobStatusDto.setEndTime(endDate.isEmpty() ? EMCalenderUtil.getTimestampInSeconds(endDate).longValue() : (long) EMCalenderUtil.getEpochTimestamp(endDate, EMCalenderUtil.getDateFormat(endDate)).intValue());

                        jobStatusDto.setExecutedBy(itemObj.getString("createdBy"));
                        jobStatusDto.setStatus(itemObj.getString("status"));

                        // Only jobs with an entityId start a name lookup. All other jobs get an
                        // empty name immediately.
                        if (itemObj.containsKey("entityId")) {
                            JsonObject query = JsonFactory.obj()
                                    .put("_id", itemObj.getJsonObject("entityId"));
                            JsonObject optionFields = JsonFactory.obj()
                                    .put("name", 1);
                            // The collection is chosen from Constants.ENTITY_NAME_COLLECTION_MAP
                            // by entityType, and the find requests only name. All lookups are
                            // added inside this loop, so futureList is complete before the join
                            // below is built.
                            Future entityNameHandler = getEntityName(Constants.ENTITY_NAME_COLLECTION_MAP.get(itemObj.getString("entityType")).toString(), query, optionFields, jobStatusDto.getJobId());
                            futureList.add(entityNameHandler);
                        } else {
                            jobStatusDto.setEntityName("");
                        }

                        detailedJobStatusList.add(jobStatusDto);
                    });

                    // The join's own outcome is not checked, so the response below is sent even
                    // when lookups fail. A page with no lookups gives an empty futureList, and
                    // that join completes at once.
                    CompositeFuture.join(futureList).setHandler(asyncHandler -> {

                        // Each succeeded lookup result carries job_id and name. Failed lookups are
                        // skipped, so their jobs keep an unset entity name.
                        futureList.forEach(handler -> {
                            if (handler.succeeded()) {
                                JsonObject obj = (JsonObject) handler.result();
                                // The returned job_id is lowercased before it is compared with the
                                // DTO job id taken from $oid.
                                JobsStatusDTO jobsStatusDTO = detailedJobStatusList.stream().filter(item -> (obj.getString("job_id").toLowerCase()).equals(item.getJobId())).findAny().orElse(null);
                                if (jobsStatusDTO != null) {
                                    jobsStatusDTO.setEntityName(obj.getString("name"));
                                }
                            }
                        });

                        res.handle(Future.succeededFuture(detailedJobStatusList));
                    });

                } else {

                    LOGGER.error("Failed in get jobStatus request", resHandler.cause());
                    res.handle(Future.failedFuture(resHandler.cause()));
                }
            });

        } catch (Exception e) {

            LOGGER.error("Failed in get jobStatus request", e);
            res.handle(Future.failedFuture(e));
        }
    }


    /**
     * Resolves to the first entity document found, with job_id added. If no entity matches, it
     * resolves to a document holding the queried id string, an empty name and the job id. It fails
     * only when the find itself fails.
     */
    private Future getEntityName(String collectionName, JsonObject query, JsonObject findOptions, String jobId) {
        Future futureHandler = Future.future();
        EMMetaDBUtil.executeFindWithOptionsCommand(collectionName, query, findOptions, findHandler -> {
            if (findHandler.succeeded()) {
                LOGGER.info("Executed query to get entity name.");
                JsonArray resultEntityArr = findHandler.result().getJsonArray("result");
                if (resultEntityArr.size() > 0) {
                    futureHandler.complete(resultEntityArr.getJsonObject(0).put("job_id", jobId));
                } else {
                    LOGGER.info("Entity Name - " + resultEntityArr);
                    LOGGER.info("Entity Name - " + query);
                    LOGGER.info("Entity Name - " + collectionName);
                    // The id is read from the query's _id $oid, so the query must carry an
                    // extended JSON ObjectId. The empty name then becomes the job's entity name.
                    futureHandler.complete(new JsonObject().put("_id", query.getJsonObject("_id").getString("$oid")).put("name", "").put("job_id", jobId));
                }
            }
            else {
                LOGGER.error("Failed in getting entity name : ", findHandler.cause());
                futureHandler.fail(findHandler.cause());
            }
        });
        return futureHandler;
    }

    /**
     * Counts documents created in the window in five collections at once: pipelines, cubes,
     * workflows, sources, and tables whose parent_entity_type is pipeline, which count as data
     * models. All five futures must succeed for an answer. Any failure fails the whole response
     * after the join settles.
     */
    public void getTopLevelArtifacts(TopLevelArtifactsRequestDTO topLevelArtifactsRequestDTO, Handler<AsyncResult<TopLevelArtifactsDTO>> res) {

        try {

            // Grouping every matched document under one constant key yields a single row holding
            // the count, or no row at all when nothing matches. The count helpers turn the no-row
            // case into 0, and the $project stage drops the constant _id.
            JsonArray dataPipelineCountPipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(topLevelArtifactsRequestDTO.getFromDate(), topLevelArtifactsRequestDTO.getTimestamp()))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", "null").put("pipelines", MongoAggregation.$sum(1))),
                    MongoAggregation.$project(JsonFactory.obj()
                            .put("_id",0))
            );

            JsonObject dataPipelineCountQuery = EMMetaDBUtil.queryObject("pipelines", queryBatch, dataPipelineCountPipeline);

            JsonArray dataCubesCountPipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(topLevelArtifactsRequestDTO.getFromDate(), topLevelArtifactsRequestDTO.getTimestamp()))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", "null").put("cubes_count", MongoAggregation.$sum(1))),
                    MongoAggregation.$project(JsonFactory.obj()
                            .put("_id",0))
            );

            JsonObject dataCubesCountQuery = EMMetaDBUtil.queryObject("cubes", queryBatch, dataCubesCountPipeline);

            JsonArray dataWorkflowCountPipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(topLevelArtifactsRequestDTO.getFromDate(), topLevelArtifactsRequestDTO.getTimestamp()))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", "null").put("workflow_count", MongoAggregation.$sum(1))),
                    MongoAggregation.$project(JsonFactory.obj()
                            .put("_id",0))
            );

            JsonObject dataWorkflowCountQuery = EMMetaDBUtil.queryObject("workflows", queryBatch, dataWorkflowCountPipeline);

            JsonArray dataSourceCountPipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(topLevelArtifactsRequestDTO.getFromDate(), topLevelArtifactsRequestDTO.getTimestamp()))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", "null").put("source_count", MongoAggregation.$sum(1))),
                    MongoAggregation.$project(JsonFactory.obj()
                            .put("_id",0))
            );

            JsonObject dataSourceCountQuery = EMMetaDBUtil.queryObject("sources", queryBatch, dataSourceCountPipeline);

            JsonArray dataModelsCountPipeline = JsonFactory.arr(
                    MongoAggregation.$match(MongoFilters.$and(JsonFactory.obj().put("parent_entity_type", "pipeline"),
                            JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(topLevelArtifactsRequestDTO.getFromDate(), topLevelArtifactsRequestDTO.getTimestamp())))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", "null").put("data_model_count", MongoAggregation.$sum(1))),
                    MongoAggregation.$project(JsonFactory.obj()
                            .put("_id",0))
            );

            // Data models are the rows of tables whose parent_entity_type is pipeline, created in
            // the window.
            JsonObject dataModelsCountQuery = EMMetaDBUtil.queryObject("tables", queryBatch, dataModelsCountPipeline);

            LOGGER.info("Executing get top level artifacts query");

            // Each helper starts its aggregate immediately, so the five queries run concurrently
            // and are collected by the join below.
            Future<Integer> dataPipeline = dataPipelineCount(dataPipelineCountQuery);

            Future<Integer> dataCubesHandler = dataCubesCount(dataCubesCountQuery);

            Future<Integer> dataWorkflowHandler = dataWorkflowCount(dataWorkflowCountQuery);

            Future<Integer> dataSourceHandler = dataSourceCount(dataSourceCountQuery);

            Future<Integer> dataModelsHandler = dataModelCount(dataModelsCountQuery);

            CompositeFuture.join(dataPipeline, dataCubesHandler, dataWorkflowHandler, dataSourceHandler, dataModelsHandler).setHandler(asyncHandler -> {
                if(asyncHandler.succeeded()) {
                    LOGGER.info("top level artifacts queries executed successfully");
                    TopLevelArtifactsDTO artifacts = new TopLevelArtifactsDTO();
                    // Each helper completes with a non-null Integer, using 0 when no group came
                    // back, so parsing its string form yields exactly that count.
                    artifacts.setTotalPipelines(Integer.parseInt(dataPipeline.result().toString()));
                    artifacts.setTotalCubes(Integer.parseInt(dataCubesHandler.result().toString()));
                    artifacts.setTotalWorkflows(Integer.parseInt(dataWorkflowHandler.result().toString()));
                    artifacts.setTotalDataSources(Integer.parseInt(dataSourceHandler.result().toString()));
                    artifacts.setTotalDataModels(Integer.parseInt(dataModelsHandler.result().toString()));
                    res.handle(Future.succeededFuture(artifacts));
                } else {
                    LOGGER.error("Failed in getting topLevelArtifacts compositeFuture handler", asyncHandler.cause());
                    res.handle(Future.failedFuture(asyncHandler.cause()));
                }
            });


        } catch (Exception e) {

            LOGGER.error("Failed in getting topLevelArtifacts", e);
            res.handle(Future.failedFuture(e));
        }
    }

    /**
     * Reads workflow_count from the single grouped row. It returns 0 when the aggregate returned
     * no row or the row lacks the key. getInteger expects the count to fit in an int.
     */
    private Future<Integer> dataWorkflowCount(JsonObject dataWorkflowCount) {

        Future<Integer> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeRunCommand("aggregate", dataWorkflowCount, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get data workflow count query executed successfully");
                    JsonArray workflowArray = resHandler.result().getJsonArray("result");
                    Integer dataWorkflows = workflowArray.size() > 0 ? (workflowArray.getJsonObject(0).containsKey("workflow_count") ?
                            workflowArray.getJsonObject(0).getInteger("workflow_count") : 0) : 0;
                    futureHandler.complete(dataWorkflows);
                } else {
                    LOGGER.error("Failed in getting data workflow count in excecuting queries : ", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in getting data workflow count : ", e);
            futureHandler.fail(e);
        }

        return futureHandler;
    }

    /**
     * Follows the same pattern as the workflow count, reading cubes_count from the first row, or 0
     * when there is none.
     */
    private Future<Integer> dataCubesCount(JsonObject dataCubesCount) {
        Future<Integer> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeRunCommand("aggregate", dataCubesCount, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get data for cubes count query executed successfully");
                    JsonArray cubesArray = resHandler.result().getJsonArray("result");
                    Integer dataCubes = cubesArray.size() > 0 ? (cubesArray.getJsonObject(0).containsKey("cubes_count") ?
                            cubesArray.getJsonObject(0).getInteger("cubes_count") : 0) : 0;
                    futureHandler.complete(dataCubes);
                } else {
                    LOGGER.error("Failed in executing get data cubes count query : ", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing get data cubes count ", e);
            futureHandler.fail(e);
        }

        return futureHandler;
    }

    /**
     * Follows the same pattern, reading source_count from the sources aggregate, or 0 when no row
     * came back.
     */
    private Future<Integer> dataSourceCount(JsonObject dataSourceCount) {
        Future<Integer> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeRunCommand("aggregate", dataSourceCount, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get data source count query executed successfully", resHandler.cause());
                    JsonArray sourceArray = resHandler.result().getJsonArray("result");
                    Integer dataSources = sourceArray.size() > 0 ? (sourceArray.getJsonObject(0).containsKey("source_count") ?
                            sourceArray.getJsonObject(0).getInteger("source_count") : 0) : 0;
                    futureHandler.complete(dataSources);
                } else {
                    LOGGER.error("Failed in executing getting data source count query : ", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing getting data source count", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Follows the same pattern, reading data_model_count from the tables aggregate, or 0 when no
     * row came back.
     */
    private Future<Integer> dataModelCount(JsonObject dataModelCount) {
        Future<Integer> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeRunCommand("aggregate", dataModelCount, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get data model count query executed successfully", resHandler.cause());
                    JsonArray dataModelArray = resHandler.result().getJsonArray("result");
                    Integer dataSources = dataModelArray.size() > 0 ? (dataModelArray.getJsonObject(0).containsKey("data_model_count") ?
                            dataModelArray.getJsonObject(0).getInteger("data_model_count") : 0) : 0;
                    futureHandler.complete(dataSources);
                } else {
                    LOGGER.error("Failed in executing getting data model count query : ", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing getting data model count", e);
            futureHandler.fail(e);
        }

        return futureHandler;
    }

    /**
     * Follows the same pattern, reading the pipelines key from the pipelines aggregate, or 0 when
     * no row came back.
     */
    private Future<Integer> dataPipelineCount(JsonObject dataPipelineCount) {
        Future<Integer> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeRunCommand("aggregate", dataPipelineCount, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get data pipeline count executed successfully", resHandler.cause());
                    JsonArray pipelineArray = resHandler.result().getJsonArray("result");
                    Integer dataPipelines = pipelineArray.size() > 0 ? (pipelineArray.getJsonObject(0).containsKey("pipelines") ?
                            pipelineArray.getJsonObject(0).getInteger("pipelines") : 0) : 0;
                    futureHandler.complete(dataPipelines);
                } else {
                    LOGGER.error("Failed in executing get data pipeline count query", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing get data pipeline count", e);
            futureHandler.fail(e);
        }

        return futureHandler;
    }

    /**
     * Ranks pipelines by how many of their build jobs were created in the window, most first, up
     * to getTopLimit entries. Only id and name are returned, not the counts.
     */
    public void getMostPopularTransPipeline(MostPopularPipelinesRequestDTO mostPopularPipelinesRequestDTO, Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> res) {

        try {

            // Jobs in the window are joined to pipelines on entityId. $unwind drops jobs whose
            // entity is not a pipeline document, and only after that are pipeline_build jobs kept.
            // Grouping by entityId counts builds per pipeline: for example, 4 builds of P and 2 of
            // Q with a limit of 1 return only P. $sort gives ties in count no fixed order.
            JsonArray newDataSourcesExportedPipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt",EMDateUtil.getDateObject(mostPopularPipelinesRequestDTO.getFromDate(), mostPopularPipelinesRequestDTO.getTimestamp()))),
                    JsonFactory.obj().put("$lookup",JsonFactory.obj()
                            .put("from","pipelines")
                            .put("localField","entityId")
                            .put("foreignField","_id")
                            .put("as","job_pipeline")),
                    JsonFactory.obj().put("$unwind","$job_pipeline"),
                    MongoAggregation.$match(JsonFactory.obj().put("jobType","pipeline_build")),
                    MongoAggregation.$group(JsonFactory.obj().put("_id",JsonFactory.obj().put("entityId","$entityId"))
                            .put("name",JsonFactory.obj().put("$addToSet","$job_pipeline.name"))
                            .put("count",MongoAggregation.$sum(1))),
                    MongoAggregation.$sort(JsonFactory.obj().put("count",-1)),
                    MongoAggregation.$limit(mostPopularPipelinesRequestDTO.getTopLimit())
            );

            JsonObject newDataSourcesExportedQuery = EMMetaDBUtil.queryObject("jobs",queryBatch,newDataSourcesExportedPipeline);

            LOGGER.info("Executing most popular transformation pipelines query");
            EMMetaDBUtil.executeRunCommand("aggregate", newDataSourcesExportedQuery, resHandler -> {
                if (resHandler.succeeded()) {

                    LOGGER.info("Get most popular transformation pipelines executed successfully");
                    JsonArray resultArr = resHandler.result().getJsonArray("result");
                    List<MostFrequentlyUsedResourcesDTO> mostFrequentlyUsedResourcesDtoList = new ArrayList<>();
                    resultArr.forEach(item -> {
                        JsonObject itemObj = (JsonObject) item;
                        MostFrequentlyUsedResourcesDTO mostFrequentlyUsedResDto = new MostFrequentlyUsedResourcesDTO();
                        // The id is the $oid string of the grouped entityId.
                        mostFrequentlyUsedResDto.setId(itemObj.getJsonObject("_id").getJsonObject("entityId").getString("$oid"));
                        // name is the $addToSet array of joined pipeline names for the group, and
                        // its first value is used as the display name.
                        mostFrequentlyUsedResDto.setName(((itemObj.getJsonArray("name").getValue(0)).toString()));
                        mostFrequentlyUsedResourcesDtoList.add(mostFrequentlyUsedResDto);
                    });

                    res.handle(Future.succeededFuture(mostFrequentlyUsedResourcesDtoList));

                } else {

                    LOGGER.error("Failed in executing get most popular transformation pipeline query", resHandler.cause());
                    res.handle(Future.failedFuture(resHandler.cause()));
                }
            });


        } catch (Exception e) {

            LOGGER.error("Failed in executing get most popular transformation pipeline request", e);
            res.handle(Future.failedFuture(e));
        }
    }

    /**
     * Ranks workflows by their runs in workflow_runs created in the window, most first, up to
     * getTopLimit entries, and returns id and name.
     */
    public void getPopularWorkflows(PopularWorkflowsRequestDTO popularWorkflowsRequestDTO, Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> res) {

        try {

            // Grouping is on the pair of workflowId and workflowName. Runs of one workflow
            // recorded under two different names therefore count as two separate entries, each
            // with its own count.
            JsonArray workflowsPipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt",EMDateUtil.getDateObject(popularWorkflowsRequestDTO.getFromDate(), popularWorkflowsRequestDTO.getTimestamp()))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id",JsonFactory.obj().put("id","$workflowId")
                            .put("name","$workflowName"))
                            .put("count",MongoAggregation.$sum(1))),
                    MongoAggregation.$sort(JsonFactory.obj().put("count",-1)),
                    MongoAggregation.$limit(popularWorkflowsRequestDTO.getTopLimit())
            );

            JsonObject workflowsQuery = EMMetaDBUtil.queryObject("workflow_runs",queryBatch,workflowsPipeline);

            LOGGER.info("Executed most popular workflows query");
            EMMetaDBUtil.executeRunCommand("aggregate", workflowsQuery, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get most popular workflows query executed successfully");
                    JsonArray resultArr = resHandler.result().getJsonArray("result");
                    List<MostFrequentlyUsedResourcesDTO> mostFrequentlyUsedResourcesDtoList = new ArrayList<>();
                    resultArr.forEach(item -> {
                        JsonObject itemObj = (JsonObject) item;
                        MostFrequentlyUsedResourcesDTO mostFrequentlyUsedResDto = new MostFrequentlyUsedResourcesDTO();
                        // The id is read as an extended JSON ObjectId under $oid, and the name
                        // comes straight from the group key.
                        mostFrequentlyUsedResDto.setId(itemObj.getJsonObject("_id").getJsonObject("id").getString("$oid"));
                        mostFrequentlyUsedResDto.setName(itemObj.getJsonObject("_id").getString("name"));
                        mostFrequentlyUsedResourcesDtoList.add(mostFrequentlyUsedResDto);
                    });

                    res.handle(Future.succeededFuture(mostFrequentlyUsedResourcesDtoList));

                } else {

                    LOGGER.error("Failed in executing get most popular workflow query : ", resHandler.cause());
                    res.handle(Future.failedFuture(resHandler.cause()));
                }
            });

        } catch (Exception e) {

            LOGGER.error("Failed in executing get most popular workflow : ", e);
            res.handle(Future.failedFuture(e));

        }

    }

    /**
     * Ranks domains by the jobs created in the window whose entity belongs to them, across
     * pipeline, workflow and cube jobs. Three aggregates run together, each joining jobs to its
     * entity collection and then to domains. Their per-domain counts are summed here before
     * sorting and keeping the top getTopLimit domains. Only id and name are returned.
     */
    public void  getActiveDomains(ActiveDomainsRequestDTO activeDomainsRequestDTO, Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> res) {

        try {

            List<Future> futureList = new ArrayList<>(3);

            // Two $lookup and $unwind pairs go from job to pipeline, then from the pipeline's
            // domainId to domains. A job whose pipeline is missing, or whose domain has no match,
            // is dropped by an $unwind and counts for no domain.
            JsonArray pipelineObjPipeline = JsonFactory.arr(
                    MongoAggregation.$match(MongoFilters.$and(
                            JsonFactory.obj().put("entityType", "pipeline"),
                            JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(activeDomainsRequestDTO.getFromDate(), activeDomainsRequestDTO.getTimestamp())))),
                    JsonFactory.obj().put("$lookup", JsonFactory.obj()
                            .put("from", "pipelines")
                            .put("localField", "entityId")
                            .put("foreignField", "_id")
                            .put("as", "jobs_pipeline")),
                    JsonFactory.obj().put("$unwind", "$jobs_pipeline"),
                    JsonFactory.obj().put("$lookup", JsonFactory.obj()
                            .put("from", "domains")
                            .put("localField", "jobs_pipeline.domainId")
                            .put("foreignField", "_id")
                            .put("as", "pipeline_domains")),
                    JsonFactory.obj().put("$unwind", "$pipeline_domains"),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", JsonFactory.obj().put("domainId", "$pipeline_domains._id").put("name", "$pipeline_domains.name"))
                            .put("count", MongoAggregation.$sum(1)))
            );

            JsonObject pipelineObj = EMMetaDBUtil.queryObject("jobs", queryBatch, pipelineObjPipeline);
            Future<JsonArray> pipelineHandler = jobCount(pipelineObj);
            futureList.add(pipelineHandler);


            // Same shape for workflow jobs, joined to domains through the workflow's domainId.
            JsonArray workflowObjPipeline = JsonFactory.arr(
                    MongoAggregation.$match(MongoFilters.$and(
                            JsonFactory.obj().put("entityType", "workflow"),
                            JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(activeDomainsRequestDTO.getFromDate(), activeDomainsRequestDTO.getTimestamp())))),
                    JsonFactory.obj().put("$lookup", JsonFactory.obj()
                            .put("from", "workflows")
                            .put("localField", "entityId")
                            .put("foreignField", "_id")
                            .put("as", "jobs_workflow")),
                    JsonFactory.obj().put("$unwind", "$jobs_workflow"),
                    JsonFactory.obj().put("$lookup", JsonFactory.obj()
                            .put("from", "domains")
                            .put("localField", "jobs_workflow.domainId")
                            .put("foreignField", "_id")
                            .put("as", "workflow_domains")),
                    JsonFactory.obj().put("$unwind", "$workflow_domains"),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", JsonFactory.obj().put("domainId", "$workflow_domains._id").put("name", "$workflow_domains.name"))
                            .put("count", MongoAggregation.$sum(1)))
            );


            JsonObject workflowObj = EMMetaDBUtil.queryObject("jobs", queryBatch, workflowObjPipeline);
            Future<JsonArray> workflowHandler = jobCount(workflowObj);
            futureList.add(workflowHandler);


            // Same shape for cube jobs, joined to domains through the cube's domainId.
            JsonArray cubesObjPipeline = JsonFactory.arr(
                    MongoAggregation.$match(MongoFilters.$and(
                            JsonFactory.obj().put("entityType", "cube"),
                            JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(activeDomainsRequestDTO.getFromDate(), activeDomainsRequestDTO.getTimestamp())))),
                    JsonFactory.obj().put("$lookup", JsonFactory.obj()
                            .put("from", "cubes")
                            .put("localField", "entityId")
                            .put("foreignField", "_id")
                            .put("as", "jobs_cubes")),
                    JsonFactory.obj().put("$unwind", "$jobs_cubes"),
                    JsonFactory.obj().put("$lookup", JsonFactory.obj()
                            .put("from", "domains")
                            .put("localField", "jobs_cubes.domainId")
                            .put("foreignField", "_id")
                            .put("as", "cube_domains")),
                    JsonFactory.obj().put("$unwind", "$cube_domains"),
                    MongoAggregation.$group(JsonFactory.obj().put("_id", JsonFactory.obj().put("domainId", "$cube_domains._id").put("name", "$cube_domains.name"))
                            .put("count", MongoAggregation.$sum(1)))
            );

            JsonObject cubesObj = EMMetaDBUtil.queryObject("jobs", queryBatch, cubesObjPipeline);
            Future<JsonArray> cubesHandler = jobCount(cubesObj);
            futureList.add(cubesHandler);


            //futureList to get the result
            CompositeFuture.join(futureList).setHandler(asyncHandler -> {
                if (asyncHandler.succeeded()) {
                    LOGGER.info("Get Active Domains queries executed successfully.");
                    List<JsonArray> result = new ArrayList<>();

                    JsonArray pipelineResult = pipelineHandler.result();
                    JsonArray workflowResult = workflowHandler.result();
                    JsonArray cubesResult = cubesHandler.result();

                    // addAll appends the workflow and cube rows into the pipeline result array, so
                    // pipelineResult itself now holds all three sets of rows.
                    JsonArray allArr = pipelineResult.addAll(workflowResult).addAll(cubesResult);

                    // result holds exactly one array, so the forEach below runs once and res is
                    // handled once.
                    result.add(allArr);

                    //to aggregate domain results together
                    result.forEach(item -> {
                        JsonArray obj = (JsonArray) item;
                        // Counts are keyed by the domain's $oid string. Example: domain D with 3
                        // pipeline jobs and 2 cube jobs arrives as two rows and sums to 5. The
                        // name map keeps the name from the latest row seen for each domain.
                        Map<String, Integer> countList = new HashMap<>();
                        Map<String, String> domainaNameList = new HashMap<>();
                        obj.forEach(itemObj -> {
                            JsonObject domainObj = (JsonObject) itemObj;
                            if (countList.containsKey(domainObj.getJsonObject("_id").getJsonObject("domainId").getString("$oid"))) {
                                countList.put(domainObj.getJsonObject("_id").getJsonObject("domainId").getString("$oid"),
                                        (countList.get(domainObj.getJsonObject("_id").getJsonObject("domainId").getString("$oid"))) + domainObj.getInteger("count"));
                                domainaNameList.put(domainObj.getJsonObject("_id").getJsonObject("domainId").getString("$oid"),
                                        domainObj.getJsonObject("_id").getString("name"));
                            } else {
                                countList.put(domainObj.getJsonObject("_id").getJsonObject("domainId").getString("$oid"), domainObj.getInteger("count"));
                                domainaNameList.put(domainObj.getJsonObject("_id").getJsonObject("domainId").getString("$oid"),
                                        domainObj.getJsonObject("_id").getString("name"));
                            }

                        });

                        // Sorts domains by total count, highest first, keeps the first
                        // getTopLimit, and collects them into a LinkedHashMap that preserves that
                        // order. The keys are already unique, so the merge function never runs.
                        // Order among equal counts is not fixed.
                        Map<String, Integer> sorted = countList.entrySet().stream().sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                                .limit(activeDomainsRequestDTO.getTopLimit().intValue())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                        (e1, e2) -> e1, LinkedHashMap::new));

                        List<MostFrequentlyUsedResourcesDTO> domainsList = new ArrayList<>();
                        sorted.forEach((key, value) -> {

                            if (domainaNameList.containsKey(key)) {
                                MostFrequentlyUsedResourcesDTO mostFrequentlyUsedResDto = new MostFrequentlyUsedResourcesDTO();
                                mostFrequentlyUsedResDto.setId(key);
                                mostFrequentlyUsedResDto.setName(domainaNameList.get(key));
                                domainsList.add(mostFrequentlyUsedResDto);
                            }

                        });

                        // Answers with only the selected domains. An empty result from all three
                        // aggregates gives an empty list.
                        res.handle(Future.succeededFuture(domainsList));

                    });
                } else {
                    LOGGER.error("Failed in get active domains async handler" + asyncHandler.cause());
                    res.handle(Future.failedFuture(asyncHandler.cause()));
                }
            });

        } catch (Exception e) {

            LOGGER.error("Failed in executing get count of active domains request", e);
            res.handle(Future.failedFuture(e));
        }
    }

    /**
     * Runs one aggregate and resolves to its raw result rows, which is an empty array when no job
     * qualifies. getActiveDomains merges these rows.
     */
    private Future<JsonArray> jobCount(JsonObject jobsCountQuery) {
        Future<JsonArray> futureHandler = Future.future();
        try {
            EMMetaDBUtil.executeRunCommand("aggregate", jobsCountQuery, resHandler -> {
                if (resHandler.succeeded()) {
                    LOGGER.info("Get job count query executed successfully.");
                    JsonArray jobCountArray = resHandler.result().getJsonArray("result");
                    futureHandler.complete(jobCountArray);
                } else {
                    LOGGER.error("Failed in executing job count query", resHandler.cause());
                    futureHandler.fail(resHandler.cause());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in executing job count query", e);
            futureHandler.fail(e);
        }
        return futureHandler;
    }

    /**
     * Counts completed jobs per interval in three categories and answers one JobTypeDTO per
     * interval bucket, including empty intervals from the calendar rows. A single aggregate over
     * jobs does the counting. getJobTypeDTOS then merges rows that share an interval end date,
     * which folds monthly groups together for quarter requests whenever EMCalenderUtil gives them
     * the same end date.
     */
    public void getJobTypes(JobTypeRequestDTO jobTypeRequestDTO, Handler<AsyncResult<List<JobTypeDTO>>> resultHandler){
        try {

            String quarterlyIntType = jobTypeRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ? EMIntervalType.month.toString() : jobTypeRequestDTO.getIntervaltype();
            LOGGER.info("Job Types  -> intervalType - " + jobTypeRequestDTO.getIntervaltype() + " timestamp - " + jobTypeRequestDTO.getTimestamp() +
                    " fromDate - " + jobTypeRequestDTO.getFromDate());

            // Each category is a $sum of a $cond that yields 1 or 0 per job. Export counts
            // completed export_data jobs. Ingestion counts completed jobs on source entities that
            // are not export_data, and transformation does the same for pipeline entities.
            // Example: a completed export_data job on a source counts only as export, and a failed
            // job counts nowhere.
            JsonArray jobTypePipeline = JsonFactory.arr(
                    MongoAggregation.$match(JsonFactory.obj().put("createdAt",EMDateUtil.getDateObject(jobTypeRequestDTO.getFromDate(), jobTypeRequestDTO.getTimestamp()))),
                    MongoAggregation.$group(JsonFactory.obj().put("_id",EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
                            .put("createdAt",(JsonFactory.obj().put("$addToSet", "$createdAt")))
                            .put("export_jobs_count",
                                    MongoAggregation.$sum(JsonFactory.obj().put("$cond",JsonFactory.arr(MongoFilters.$and(
                                            JsonFactory.obj().put("$eq",JsonFactory.arr("$jobType","export_data")),
                                            JsonFactory.obj().put("$eq", JsonFactory.arr("$status", "completed"))
                                    ),1,0))))
                            .put("ingestion_jobs_count",
                                    MongoAggregation.$sum(JsonFactory.obj().put("$cond",JsonFactory.arr(MongoFilters.$and(
                                            JsonFactory.obj().put("$eq",JsonFactory.arr("$entityType","source")),
                                            JsonFactory.obj().put("$eq", JsonFactory.arr("$status", "completed")),
                                            JsonFactory.obj().put("$ne", JsonFactory.arr("$jobType", "export_data"))
                                    ),1,0))))
                            .put("transformation_jobs_count",
                                    MongoAggregation.$sum(JsonFactory.obj().put("$cond",JsonFactory.arr(MongoFilters.$and(
                                            JsonFactory.obj().put("$eq",JsonFactory.arr("$entityType","pipeline")),
                                            JsonFactory.obj().put("$eq", JsonFactory.arr("$status", "completed")),
                                            JsonFactory.obj().put("$ne", JsonFactory.arr("$jobType", "export_data"))
                                    ),1,0))))
                    )
            );

            JsonObject jobTypeQuery = EMMetaDBUtil.queryObject("jobs", queryBatch, jobTypePipeline);

            EMMetaDBUtil.executeRunCommand("aggregate", jobTypeQuery, res -> {

                if (res.succeeded()) {
                    // The full query is logged as pretty-printed JSON on every success.
                    LOGGER.info("Executed query : " + Json.encodePrettily(jobTypeQuery));
                    JsonArray resultArr = res.result().getJsonArray("result");
                    List<JobTypeDTO> jobTypeDTO = new ArrayList<>();
                    try {
                        //to merge dates which has null value
                        JsonArray dateList = null;
                        // As in getRecordsCount, calendar rows are appended after the aggregate
                        // rows so that every interval from fromDate to the timestamp's date gets a
                        // bucket.
                        dateList = EMCalenderUtil.dateList(jobTypeRequestDTO.getIntervaltype(), jobTypeRequestDTO.getFromDate(), EMCalenderUtil.getToDate(jobTypeRequestDTO.getTimestamp()));
                        resultArr = resultArr.addAll(dateList);

                        // getJobTypeDTOS wraps its failures in a RuntimeException. The catch turns
                        // them into a failed result, and its return keeps the success call from
                        // also running.
                        jobTypeDTO = getJobTypeDTOS(resultArr, jobTypeRequestDTO);
                    } catch (Exception e) {
                        LOGGER.error("Failed in get job types request", e);
                        resultHandler.handle(Future.failedFuture(e));
                        return;
                    }
                    resultHandler.handle(Future.succeededFuture(jobTypeDTO));

                }
                else {
                    LOGGER.error("Failed in executing query : " + Json.encodePrettily(jobTypeQuery), res.cause());
                    resultHandler.handle(Future.failedFuture(res.cause()));
                }

            });
        } catch (Exception e) {
            // Catches only synchronous failures while building or starting the aggregate. Callback
            // failures go through the else branch above.
            LOGGER.error("Failed in Job Types Implementation", e);
            resultHandler.handle(Future.failedFuture(e));
        }


    }

    /**
     * Folds rows into one JobTypeDTO per interval end date, taking rows in array order. The first
     * row for an end date creates the DTO with its three counts, and later rows add to the
     * matching entries of its job type array. Example: two rows with export counts 2 and 3 that
     * share an end date give an export count of 5.
     */
    private List<JobTypeDTO> getJobTypeDTOS(JsonArray mergedArr, JobTypeRequestDTO jobTypeRequestDTO) {

        List<JobTypeDTO> jobTypeDTOList = new ArrayList<>();
        try {
            LOGGER.info("Preparing GetJobTypeDTOList object for the aggregate response");

            mergedArr.forEach(item -> {
                JsonObject itemObj = (JsonObject) item;
                String dateStr = "";
                String startDateStr = "";
                String endDateStr = "";

                if (itemObj.containsKey("fromDate")) {
                    startDateStr = itemObj.getString("fromDate");
                    endDateStr = itemObj.getString("endDate");
                } else {
                    // Rows without fromDate must carry createdAt or created_at; the jobs aggregate
                    // always yields createdAt. There is no ingested_time path here, so a row with
                    // neither key throws and fails the request.
                    dateStr = itemObj.containsKey("createdAt") ? itemObj.getJsonArray("createdAt").getJsonObject(0).getString("$date") :
                            itemObj.getJsonArray("created_at").getJsonObject(0).getString("$date");
                    startDateStr = EMCalenderUtil.getStartDateForGivenDate(jobTypeRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr));
                    endDateStr = EMCalenderUtil.getEndDateForGivenDate(jobTypeRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getToDate(jobTypeRequestDTO.getTimestamp()), EMCalenderUtil.getDateFormat(dateStr));
                }

                String fromDateStr = endDateStr;
                // Buckets match on the epoch of the first ten characters of the end date, the same
                // rule that getRecordsDTOS uses.
                JobTypeDTO jobTypeDTO = jobTypeDTOList.stream().filter(dataObj -> String.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr.substring(0, 10), "yyyy-MM-dd")).equals(String.valueOf(dataObj.getEndIntervalValue()))).findAny().orElse(null);
                if (jobTypeDTO == null) {
                    jobTypeDTO = new JobTypeDTO();
                    jobTypeDTO.setStartIntervalValue(EMCalenderUtil.getEpochTimestamp(startDateStr.substring(0,10), "yyyy-MM-dd"));
                    jobTypeDTO.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr.substring(0,10), "yyyy-MM-dd"));

                    // The subtype object is filled through getJobType with the keys export_job,
                    // ingestion_job and transformation_job, then flattened by toJsonArray. A
                    // missing count key gives 0.
                    JobSubTypeDTO jobSubTypeDTO = new JobSubTypeDTO();
                    ((JobType) jobSubTypeDTO.getJobType("export_job")).setJobCount(itemObj.containsKey("export_jobs_count") ? itemObj.getInteger("export_jobs_count") : 0);
                    ((JobType) jobSubTypeDTO.getJobType("ingestion_job")).setJobCount(itemObj.containsKey("ingestion_jobs_count") ? itemObj.getInteger("ingestion_jobs_count") : 0);
                    ((JobType) jobSubTypeDTO.getJobType("transformation_job")).setJobCount(itemObj.containsKey("transformation_jobs_count") ? itemObj.getInteger("transformation_jobs_count") : 0);

                    jobTypeDTO.setJobTypes(jobSubTypeDTO.toJsonArray());
                    jobTypeDTOList.add(jobTypeDTO);
                } else {

                    // Later rows update each entry of the job type array by its job_type, adding
                    // to its count field. Entries with any other job_type are left unchanged.
                    jobTypeDTO.getJobTypes().forEach(jobObj -> {

                        JsonObject job = (JsonObject) jobObj;

                        if(job.getString("job_type").equals("export_job")) {
                            job.put("count", job.getInteger("count") + (itemObj.containsKey("export_jobs_count") ? itemObj.getInteger("export_jobs_count") : 0));

                        } else if (job.getString("job_type").equals("ingestion_job"))  {
                            job.put("count",job.getInteger("count")+ (itemObj.containsKey("ingestion_jobs_count") ? itemObj.getInteger("ingestion_jobs_count") : 0));

                        } else if(job.getString("job_type").equals("transformation_job")) {
                            job.put("count",job.getInteger("count")+ (itemObj.containsKey("transformation_jobs_count") ? itemObj.getInteger("transformation_jobs_count") : 0));
                        }

                    });
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed in processing getJobTypeDTOS object : ", e);
            // Any mapping failure leaves as a RuntimeException with this message and the original
            // cause, which getJobTypes then reports.
            throw new RuntimeException("Failed in processing getJobTypeDTOS object ", e);
        }

        return jobTypeDTOList;
    }
}
