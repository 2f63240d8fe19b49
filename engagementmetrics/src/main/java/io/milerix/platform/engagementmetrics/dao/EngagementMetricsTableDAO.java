/*
 * Builds the engagement-metrics "data models, jobs and tables" response from six asynchronous
 * aggregations. Three of them produce overall totals for the requested date range, and three
 * produce per-interval trend buckets. The trend buckets are merged with a zero-filled list of
 * calendar intervals and folded into one DTO per interval end date. All six futures are started
 * before any result is read, and the caller's handler gets exactly one success or one failure.
 */
package io.milerix.platform.engagementmetrics.dao;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.engagementmetrics.dto.DataJobsTableDetailsDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.DataTableJobsRequestDTO;
import io.milerix.platform.engagementmetrics.dto.TotalCountOfDataJobsTableDetails;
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
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsTableDAO {

	private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsTableDAO.class);

	/**
	 * One batch-size cursor option shared by every aggregate command this DAO builds; it is not
	 * modified after construction.
	 */
	private final JsonObject queryBatch = new JsonObject().put("batchSize", EMConstant.QUERY_BATCH_SIZE_VALUE);

	/**
	 * Results reach resultHandler as {"result": per-interval DTO list, "data": one-element list of
	 * totals}. Any exception thrown while the queries are being built, for example a null interval
	 * type reaching equals(), is caught by the outer catch and reported as a failed future.
	 */
	public void getDataTableJobsCount(DataTableJobsRequestDTO dataTableJobsRequestDTO,
			Handler<AsyncResult<JsonObject>> resultHandler) {
		try {
			// Quarter requests are grouped by month in the database. The original interval type is
			// still passed to the calendar helpers later, so monthly buckets are folded into their
			// quarter when end dates coincide.
			String quarterlyIntType = dataTableJobsRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString())
					? EMIntervalType.month.toString()
					: dataTableJobsRequestDTO.getIntervaltype();
			
			LOGGER.info("Tables Results  - intervalType - " + dataTableJobsRequestDTO.getIntervaltype()
					+ " timestamp - " + dataTableJobsRequestDTO.getTimestamp() + " fromDate - "
					+ dataTableJobsRequestDTO.getFromDate());

			// Count of Datamodel API
			JsonObject groupByObj = null;

			// Because this flag is false, each total pipeline takes its else branch and groups
			// every matched document into one "null" group. Each trend pipeline tests !groupByDate
			// and groups by interval instead.
			boolean groupByDate = false;
			if (groupByDate) {
				groupByObj = JsonFactory.obj().put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
						.put("createdAt", JsonFactory.obj().put("$addToSet", "$createdAt"));
			} else {
				// A single constant _id gives one output document whose model_count is the total;
				// bigDataModelCount reads only element 0.
				groupByObj = JsonFactory.obj().put("_id", "null");
			}

			groupByObj.put("model_count", MongoAggregation.$sum(1));

			// The total and the trend pipeline use the same match (createdAt in the requested
			// range, parent_entity_type "pipeline"), so the trend buckets add up to the total.
			JsonArray bigDataModelCountPipeline = JsonFactory.arr(
					MongoAggregation.$match(JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(
							dataTableJobsRequestDTO.getFromDate(), dataTableJobsRequestDTO.getTimestamp()))
							.put("parent_entity_type", "pipeline")),
					MongoAggregation.$group(groupByObj),
					MongoAggregation.$project(JsonFactory.obj().put("_id", 1).put("model_count", 1).put("createdAt", 1)));
			JsonObject bigDataModelCountQuery = EMMetaDBUtil.queryObject("tables", queryBatch,
					bigDataModelCountPipeline);
			LOGGER.info("Executing DataModelCount query for trendline graph");
			Future<Integer> bigDataModelCountHandler = bigDataModelCount(bigDataModelCountQuery);

			// Trendline graph Data model count
			JsonObject groupByObjTrend = null;
			if (!groupByDate) {
				// Trend buckets are keyed by the interval of createdAt. The set of createdAt
				// values is kept so getJobsTableDetailsDTO can recover a date for each bucket.
				groupByObjTrend = JsonFactory.obj()
						.put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
						.put("createdAt", JsonFactory.obj().put("$addToSet", "$createdAt"));
			} else {
				groupByObjTrend = JsonFactory.obj().put("_id", "null");
			}

			groupByObjTrend.put("model_count", MongoAggregation.$sum(1));
			JsonArray bigDataModelCountTrendPipeline = JsonFactory.arr(
					MongoAggregation.$match(JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(
							dataTableJobsRequestDTO.getFromDate(), dataTableJobsRequestDTO.getTimestamp()))
							.put("parent_entity_type", "pipeline")),
					MongoAggregation.$group(groupByObjTrend),
					MongoAggregation.$project(JsonFactory.obj().put("_id", 1).put("model_count", 1).put("createdAt", 1)));
			JsonObject bigDataModelCountTrendQuery = EMMetaDBUtil.queryObject("tables", queryBatch,
					bigDataModelCountTrendPipeline);
			// The raw bucket array is consumed as is; unlike the totals, it is not reduced to a
			// single integer.
			Future<JsonArray> bigDataModelCountTrendHandler = EMMetaDBUtil.runCommand(bigDataModelCountTrendQuery);
			LOGGER.info("Executing bigDataModelCountTrend query for trendline graph ");

			// count of Jobs executed
			JsonObject groupByObjJobs = null;

			if (groupByDate) {
				groupByObjJobs = JsonFactory.obj().put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
						.put("createdAt", JsonFactory.obj().put("$addToSet", "$createdAt"));
			} else {
				groupByObjJobs = JsonFactory.obj().put("_id", "null");
			}

			groupByObjJobs.put("jobs_count", MongoAggregation.$sum(1));

			// Only jobs with status "completed" inside the date range are counted.
			JsonArray jobExecutedCountPipeline = JsonFactory.arr(
					MongoAggregation.$match(MongoFilters.$and(
							JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(
									dataTableJobsRequestDTO.getFromDate(), dataTableJobsRequestDTO.getTimestamp()))
									.put("status", "completed"))),
					MongoAggregation.$group(groupByObjJobs));
			JsonObject jobExecutedCountQuery = EMMetaDBUtil.queryObject("jobs", queryBatch, jobExecutedCountPipeline);
			LOGGER.info("Executing jobExecutedCountQuery query for trendline graph ");

			Future<Integer> jobExecutedCountQueryHandler = jobExecutedCount(jobExecutedCountQuery);
			// Trendline graph count of Jobs executed
			JsonObject groupByObjJobsTrend = null;

			if (!groupByDate) {
				groupByObjJobsTrend = JsonFactory.obj()
						.put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "createdAt"))
						.put("createdAt", JsonFactory.obj().put("$addToSet", "$createdAt"));
			} else {
				groupByObjJobsTrend = JsonFactory.obj().put("_id", "null");
			}

			groupByObjJobsTrend.put("jobs_count", MongoAggregation.$sum(1));

			JsonArray jobExecutedCountTrendPipeline = JsonFactory.arr(
					MongoAggregation.$match(MongoFilters.$and(
							JsonFactory.obj().put("createdAt", EMDateUtil.getDateObject(
									dataTableJobsRequestDTO.getFromDate(), dataTableJobsRequestDTO.getTimestamp()))
									.put("status", "completed"))),
					MongoAggregation.$group(groupByObjJobsTrend));
			JsonObject jobExecutedCountTrendQuery = EMMetaDBUtil.queryObject("jobs", queryBatch,
					jobExecutedCountTrendPipeline);
			Future<JsonArray> jobExecutedCountTrendQueryHandler = EMMetaDBUtil.runCommand(jobExecutedCountTrendQuery);
			LOGGER.info("Executing jobExecuted count query for trendline graph ");

			// Count of ingested Tables
			JsonObject groupByObjTable = null;

			if (groupByDate) {
				// The SaaS ingestion records use the numeric job_start_time field, and the others
				// use the date field. The $addToSet key therefore differs: "ingested_time" versus
				// "createdAt". getJobsTableDetailsDTO tells the two shapes apart by that key.
				if (CommonsUtil.isSAASPlatform()) {
					groupByObjTable = JsonFactory.obj()
							.put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "job_start_time"))
							.put("ingested_time", JsonFactory.obj().put("$addToSet", "$job_start_time"));
				} else {
					groupByObjTable = JsonFactory.obj().put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "date"))
							.put("createdAt", JsonFactory.obj().put("$addToSet", "$date"));
				}
			} else {
				groupByObjTable = JsonFactory.obj().put("_id", "null");
			}

			groupByObjTable.put("table_count", MongoAggregation.$sum(1));
			JsonObject tableIngestedMatchQuery = null;
			// The filters differ by platform in the date field, in how the range is expressed, and
			// in the full-load marker ("FULL_LOAD" on job_type versus "full-load" on ingest_type).
			if (CommonsUtil.isSAASPlatform()) {
				tableIngestedMatchQuery = JsonFactory.obj()
						.put("job_start_time",
								EMDateUtil.getDateObjectInTimeStamp(dataTableJobsRequestDTO.getFromDate(),
										dataTableJobsRequestDTO.getTimestamp()))
						.put("job_type", "FULL_LOAD");
			} else {
				tableIngestedMatchQuery = JsonFactory.obj()
						.put("date",
								EMDateUtil.getDateObject(dataTableJobsRequestDTO.getFromDate(),
										dataTableJobsRequestDTO.getTimestamp()))
						.put("ingest_type", "full-load");
			}

			JsonArray tableIngestedCountPipeline = JsonFactory.arr(MongoAggregation.$match(tableIngestedMatchQuery),
					MongoAggregation.$group(groupByObjTable));
			JsonObject tableIngestedCountQuery = EMMetaDBUtil.queryObject("metrics_table_ingestion", queryBatch,
					tableIngestedCountPipeline);
			LOGGER.info("Executed tableIngested count query for trendline graph ");
			Future<Integer> tableIngestedCountHandler = tableIngestedCount(tableIngestedCountQuery);
			// Trendline graph count of ingested Tables
			JsonObject groupByObjTableTrend = null;

			if (!groupByDate) {
				if (CommonsUtil.isSAASPlatform()) {
					// Storing the set under "ingested_time" causes getJobsTableDetailsDTO to read
					// its first element as a long and convert it to a date string.
					groupByObjTableTrend = JsonFactory.obj()
							.put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "job_start_time"))
							.put("ingested_time", JsonFactory.obj().put("$addToSet", "$job_start_time"));
				} else {
					groupByObjTableTrend = JsonFactory.obj()
							.put("_id", EMDateUtil.getIntervalObj(quarterlyIntType, "date"))
							.put("createdAt", JsonFactory.obj().put("$addToSet", "$date"));
				}
			} else {
				groupByObjTableTrend = JsonFactory.obj().put("_id", "null");
			}

			groupByObjTableTrend.put("table_count", MongoAggregation.$sum(1));
			JsonObject tableIngestedTrendMatchQuery = null;
			if (CommonsUtil.isSAASPlatform()) {
				tableIngestedTrendMatchQuery = JsonFactory.obj()
						.put("job_start_time",
								EMDateUtil.getDateObjectInTimeStamp(dataTableJobsRequestDTO.getFromDate(),
										dataTableJobsRequestDTO.getTimestamp()))
						.put("job_type", "FULL_LOAD");
			} else {
				tableIngestedTrendMatchQuery = JsonFactory.obj()
						.put("date",
								EMDateUtil.getDateObject(dataTableJobsRequestDTO.getFromDate(),
										dataTableJobsRequestDTO.getTimestamp()))
						.put("ingest_type", "full-load");
			}

			JsonArray tableIngestedCountTrendPipeline = JsonFactory.arr(
					MongoAggregation.$match(tableIngestedTrendMatchQuery), MongoAggregation.$group(groupByObjTableTrend));
			JsonObject tableIngestedCountTrend = EMMetaDBUtil.queryObject("metrics_table_ingestion", queryBatch,
					tableIngestedCountTrendPipeline);
			LOGGER.info("Executed tableIngested count query for trendline graph");
			Future<JsonArray> tableIngestedCountTrendHandler = EMMetaDBUtil.runCommand(tableIngestedCountTrend);

			// join waits until all six futures have completed, even if one fails early. The
			// composite succeeds only if every future succeeded, so result() is read only in the
			// success branch.
			CompositeFuture
					.join(bigDataModelCountHandler, bigDataModelCountTrendHandler, jobExecutedCountQueryHandler,
							jobExecutedCountTrendQueryHandler, tableIngestedCountHandler,
							tableIngestedCountTrendHandler)
					.setHandler(asyncHandler -> {
						if (asyncHandler.succeeded()) {
							LOGGER.info("Executed count for datamodels, tables and job executed query for trendline graph");
							try {
								TotalCountOfDataJobsTableDetails totalCountOfDataJobsTableDetails = new TotalCountOfDataJobsTableDetails();
								// The scalar helpers return 0, not null, when no documents match,
								// so the totals are always numbers.
								totalCountOfDataJobsTableDetails.setTotalDataModelCount(bigDataModelCountHandler.result());
								totalCountOfDataJobsTableDetails.setTotalJobsExecutedCount(jobExecutedCountQueryHandler.result());
								totalCountOfDataJobsTableDetails.setTotalTableCount(tableIngestedCountHandler.result());
								List<TotalCountOfDataJobsTableDetails> listTotalCountOfDataJobsTableDetails = new ArrayList<>();
								listTotalCountOfDataJobsTableDetails.add(totalCountOfDataJobsTableDetails);
								
								//Merging all the result objects into single JsonArray
								JsonArray dataModelsGraphRes = bigDataModelCountTrendHandler.result();
								JsonArray jobsExecutedGraphRes = jobExecutedCountTrendQueryHandler.result();
								JsonArray tableIngestedGraphRes = tableIngestedCountTrendHandler.result();
								// addAll appends to dataModelsGraphRes in place and returns it.
								// The merged order is therefore model buckets, then job buckets,
								// then table buckets.
								JsonArray mergedArr = dataModelsGraphRes.addAll(jobsExecutedGraphRes).addAll(tableIngestedGraphRes);
								JsonArray dateList = null;
								//Fill with default zero value based on time interval.
								dateList = EMCalenderUtil.dateList(dataTableJobsRequestDTO.getIntervaltype(), dataTableJobsRequestDTO.getFromDate(),
										EMCalenderUtil.getToDate(dataTableJobsRequestDTO.getTimestamp()));
								// The placeholders are appended last. Intervals that already had
								// data match an existing DTO and add nothing, while empty
								// intervals still get a zero row.
								mergedArr = mergedArr.addAll(dateList);
								List<DataJobsTableDetailsDTO> dataJobsTableDetailsList = getJobsTableDetailsDTO(
										mergedArr, dataTableJobsRequestDTO);
								JsonObject resultDataObject = new JsonObject();
								resultDataObject.put("result", dataJobsTableDetailsList);
								resultDataObject.put("data", listTotalCountOfDataJobsTableDetails);
								
								resultHandler.handle(Future.succeededFuture(resultDataObject));
							}catch (Exception e) {
								LOGGER.error("Failed in compositeFuture for data trend line graph request", e);
								resultHandler.handle(Future.failedFuture(e));
							}
						} else {
							LOGGER.error("Failed in compositeFuture for data trend line graph request",
									asyncHandler.cause());
							resultHandler.handle(Future.failedFuture(asyncHandler.cause()));
						}
					});
		} catch (Exception e) {
			LOGGER.error("Failed in get trendline data count request", e);
			resultHandler.handle(Future.failedFuture(e));
		}
	}

	/**
	 * Each merged item is mapped to a start/end date pair, and items are grouped by the epoch of
	 * their end date. Output order follows the first appearance of each end date in mergedArr, not
	 * chronological order.
	 */
	private List<DataJobsTableDetailsDTO> getJobsTableDetailsDTO(JsonArray mergedArr,
			DataTableJobsRequestDTO dataTableJobsRequestDTO) throws Exception {
		List<DataJobsTableDetailsDTO> dataJobsTableDetailsList = new ArrayList<>();
		try {
			LOGGER.info("Preparing DataJobsTableDetailsDTO object for the aggregate response");
			mergedArr.forEach(item -> {
				JsonObject itemObj = (JsonObject) item;
				String dateStr = "";
				String startDateStr = "";
				String endDateStr = "";
				// Placeholder entries from the calendar list already carry their interval bounds
				// and need no date arithmetic.
				if (itemObj.containsKey("fromDate")) {
					startDateStr = itemObj.getString("fromDate");
					endDateStr = itemObj.getString("endDate");
				} else {

					// Every element of a bucket's $addToSet set falls in that bucket's interval,
					// so element 0 is enough to locate it. A createdAt element is a {"$date":
					// string} object, while an ingested_time element is an epoch long converted
					// with getToDate.
					dateStr = itemObj.containsKey("createdAt")
							? itemObj.getJsonArray("createdAt").getJsonObject(0).getString("$date")
							: EMCalenderUtil
									.getToDate(itemObj.getJsonArray("ingested_time").getLong(0));

					// substring(0, 10) keeps the yyyy-MM-dd prefix that getEpochTimestamp parses
					// below. It requires the helper's result to be at least 10 characters long.
					startDateStr = EMCalenderUtil.getStartDateForGivenDate(
							dataTableJobsRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr)).substring(0, 10);

					endDateStr = EMCalenderUtil.getEndDateForGivenDate(
							dataTableJobsRequestDTO.getIntervaltype(), dateStr,
							EMCalenderUtil.getToDate(dataTableJobsRequestDTO.getTimestamp()), 
							EMCalenderUtil.getDateFormat(dateStr)).substring(0, 10);
				}
				// endDateStr is reassigned above, so the lambda below cannot capture it. This
				// effectively final copy is captured instead.
				String fromDateStr = endDateStr;
				// Matching is done by end-of-interval epoch only. For example, two month buckets
				// whose quarter end is the same date end up in one DTO.
				DataJobsTableDetailsDTO dataJobsTableDetails = dataJobsTableDetailsList.stream()
						.filter(dataObj -> String
								.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr, "yyyy-MM-dd"))
								.equals(String.valueOf(dataObj.getEndIntervalValue())))
						.findAny().orElse(null);
				if (dataJobsTableDetails == null) {
					dataJobsTableDetails = new DataJobsTableDetailsDTO();

					dataJobsTableDetails.setStartIntervalValue(
							EMCalenderUtil.getEpochTimestamp(startDateStr, "yyyy-MM-dd"));
					dataJobsTableDetails.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr, "yyyy-MM-dd"));
					// A new DTO takes whichever count the item carries and starts the others at 0.
					// A placeholder therefore creates an all-zero row.
					dataJobsTableDetails.setDataModelCount(itemObj.containsKey("model_count")
							? itemObj.getInteger("model_count")
							: 0);
					dataJobsTableDetails.setJobsExecutedCount(itemObj.containsKey("jobs_count")
							? itemObj.getInteger("jobs_count")
							: 0);
					dataJobsTableDetails.setTableCount(itemObj.containsKey("table_count")
							? itemObj.getInteger("table_count")
							: 0);
					dataJobsTableDetailsList.add(dataJobsTableDetails);
				} else {
					// Each bucket carries at most one count key, so this else-if chain adds to
					// exactly the matching counter. Placeholders carry none and leave the DTO
					// unchanged.
					if (itemObj.containsKey("model_count")) {
						dataJobsTableDetails.setDataModelCount(
							dataJobsTableDetails.getDataModelCount() + itemObj.getInteger("model_count"));	
					} else if(itemObj.containsKey("jobs_count")) {
						dataJobsTableDetails.setJobsExecutedCount(
								dataJobsTableDetails.getJobsExecutedCount() + itemObj.getInteger("jobs_count"));
					} else if(itemObj.containsKey("table_count")) {
						dataJobsTableDetails.setTableCount(
								dataJobsTableDetails.getTableCount() + itemObj.getInteger("table_count"));
					}
					
				}
			});
			return dataJobsTableDetailsList;
		} catch (Exception e) {
			LOGGER.error("Failed in processing getJobsTableDetailsDTO object", e);
			// Exceptions thrown inside the forEach lambda land here. They are rethrown unchecked
			// and turned into a failed result by the caller's catch.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first result document's table_count is the total, because the pipeline groups everything
	 * under one "null" _id. An empty result, for example no full-load ingestions in range,
	 * completes the future with 0.
	 */
	private Future<Integer> tableIngestedCount(JsonObject tableIngestedCountQuery) {
		Future<Integer> futureHandler = Future.future();
		try {
			EMMetaDBUtil.executeRunCommand("aggregate", tableIngestedCountQuery, asyncResult -> {
				if (asyncResult.succeeded()) {
					LOGGER.info("Executed table ingested count for trendline graph");
					// The aggregate reply is expected to be a JsonObject holding the documents
					// under "result". A different reply type causes a ClassCastException inside
					// this callback.
					JsonArray tableIngestedCountRes = ((JsonObject) asyncResult.result()).getJsonArray("result");
					Integer tableIngestedCountValue = tableIngestedCountRes.size() > 0
							? (tableIngestedCountRes.getJsonObject(0).containsKey("table_count")
									? tableIngestedCountRes.getJsonObject(0).getInteger("table_count")
									: 0)
							: 0;

					futureHandler.complete(tableIngestedCountValue);
				} else {
					LOGGER.error("Failed in fetching table count for trendline", asyncResult.cause());
					futureHandler.fail(asyncResult.cause());
				}
			});
		} catch (Exception e) {
			// Synchronous failures while the command is being submitted fail the returned future
			// instead of propagating. This makes the CompositeFuture in getDataTableJobsCount
			// fail.
			LOGGER.error("Failed in fetching table count for trend-line request", e);
			futureHandler.fail(e);
		}

		return futureHandler;
	}

	/**
	 * This follows the same pattern as tableIngestedCount, but reads jobs_count. If no completed
	 * jobs are in range, the result array is [] and the future completes with 0.
	 */
	private Future<Integer> jobExecutedCount(JsonObject jobExecutedCountQuery) {
		Future<Integer> futureHandler = Future.future();
		try {
			EMMetaDBUtil.executeRunCommand("aggregate", jobExecutedCountQuery, asyncResult -> {
				if (asyncResult.succeeded()) {
					LOGGER.info("Executed jobExecuted  count for trendline graph");
					JsonArray jobsExecutedCountRes = ((JsonObject) asyncResult.result()).getJsonArray("result");
					Integer jobsExecutedCount = jobsExecutedCountRes.size() > 0
							? (jobsExecutedCountRes.getJsonObject(0).containsKey("jobs_count")
									? jobsExecutedCountRes.getJsonObject(0).getInteger("jobs_count")
									: 0)
							: 0;

					futureHandler.complete(jobsExecutedCount);
				} else {
					LOGGER.error("Failed in jobExecuted  count for trendline", asyncResult.cause());
					futureHandler.fail(asyncResult.cause());
				}
			});
		} catch (Exception e) {
			LOGGER.error("Failed in jobExecuted  count for trendline request", e);
			futureHandler.fail(e);
		}

		return futureHandler;
	}

	/**
	 * This follows the same pattern, but reads model_count from the single "null" group of
	 * pipeline-type tables. The future completes with 0 if there are no matches.
	 */
	private Future<Integer> bigDataModelCount(JsonObject bigDataModelCountQuery) {
		Future<Integer> futureHandler = Future.future();
		try {
			EMMetaDBUtil.executeRunCommand("aggregate", bigDataModelCountQuery, asyncResult -> {
				if (asyncResult.succeeded()) {
					LOGGER.info("Executed DataModel count query");
					JsonArray dataModelsCountRes = ((JsonObject) asyncResult.result()).getJsonArray("result");
					Integer dataModelsCount = dataModelsCountRes.size() > 0
							? (dataModelsCountRes.getJsonObject(0).containsKey("model_count")
									? dataModelsCountRes.getJsonObject(0).getInteger("model_count")
									: 0)
							: 0;
					futureHandler.complete(dataModelsCount);
				} else {
					LOGGER.error("Failed in DataModel count query for trendline graph ", asyncResult.cause());
					futureHandler.fail(asyncResult.cause());
				}
			});
		} catch (Exception e) {
			LOGGER.error("Failed in DataModel count query for trendline graph  request", e);
			futureHandler.fail(e);
		}
		return futureHandler;
	}

}
