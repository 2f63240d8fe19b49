/*
 * Counts users in the "users" collection for engagement metrics by running MongoDB aggregation
 * pipelines through EMMetaDBUtil and turning the raw rows into DTO lists for Vert.x result
 * handlers. A user counts as active when status.lastLogin.date matches the date filter that
 * EMDateUtil builds from the request's fromDate and timestamp. The two time-bucketed methods
 * append the calendar intervals from EMCalenderUtil.dateList to the aggregate rows and merge
 * everything by interval end epoch, so intervals with no logins still appear with zero counts.
 * Queries that run in parallel are awaited with CompositeFuture.join before their results are
 * read.
 */
package io.milerix.platform.engagementmetrics.dao;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.engagementmetrics.dto.ActiveUserCountByRoleDTO;
import io.milerix.platform.engagementmetrics.dto.ActiveUserCountByRoleSubDTO;
import io.milerix.platform.engagementmetrics.dto.ActiveUsersCountDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.UsersRequestDTO;
import io.milerix.platform.engagementmetrics.dto.UserTotalCountByRoleDTO;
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
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engagement Metrics User DAO Class
 * 
 * */
public class EngagementMetricsUserDAO
{
	private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsUserDAO.class);
	/**
	 * Batch option shared by every aggregation query built in this class through
	 * EMMetaDBUtil.queryObject.
	 */
	private final JsonObject queryBatch = new JsonObject()
			.put("batchSize", EMConstant.QUERY_BATCH_SIZE_VALUE);

	/**
     * Get total user count and active user count by role
     * @param usersRequestDTO 
     * @param resultHandler
     */	
	public void getTotalAndActiveUsersByRoleCount(UsersRequestDTO usersRequestDTO,Handler<AsyncResult<List<UserTotalCountByRoleDTO>>> resultHandler)
	{
		// Catches only exceptions thrown while the pipelines are built and submitted; the join
		// callback runs later, outside this block.
		try
		{			
			LOGGER.info("Executing active user count by role query");
			// MongoDB's $unwind emits one row per role, so a user holding two roles counts once
			// under each, and users with a missing or empty roles array drop out of the count.
			JsonArray activeUsersCountByRolePipeline = new JsonArray()
					.add(MongoAggregation.$match(new JsonObject()
							.put("status.lastLogin.date", EMDateUtil.getDateObject(usersRequestDTO.getFromDate(), usersRequestDTO.getTimestamp())))) 
					.add(JsonFactory.obj().put("$unwind", "$roles"))
					.add(MongoAggregation.$group(new JsonObject()
							.put("_id",new JsonObject().put("roles", "$roles"))
							.put("user_count", MongoAggregation.$sum(1))));
			
			JsonObject activeUsersCountByRoleQuery = EMMetaDBUtil.queryObject("users", queryBatch, activeUsersCountByRolePipeline);
			Future<JsonArray> activeUsersCountByRoleHandler = EMMetaDBUtil.runCommand(activeUsersCountByRoleQuery);
			
			LOGGER.info("Executing get Total & Active user count by role query");
			// Same grouping as the active pipeline but with no $match, so it counts every user per
			// role regardless of login date.
			JsonArray usersCountPipeline = new JsonArray()
					.add(JsonFactory.obj().put("$unwind", "$roles"))
					.add(MongoAggregation.$group(new JsonObject()
							.put("_id", new JsonObject().put("roles", "$roles"))
							.put("user_count", MongoAggregation.$sum(1))));
			
			JsonObject usersCountQuery = EMMetaDBUtil.queryObject("users", queryBatch, usersCountPipeline);
			Future<JsonArray> usersCountHandler = EMMetaDBUtil.runCommand(usersCountQuery);
			
			// join waits for both queries to finish and fails if either fails, so result() on each
			// future is read only after both have succeeded.
			CompositeFuture.join(activeUsersCountByRoleHandler, usersCountHandler).setHandler(asyncHandler -> {
				if (asyncHandler.succeeded())
				{
					LOGGER.info("Get count of users and active users by role executed successfully ");
					List<ActiveUserCountByRoleSubDTO> activeUserCountByRoleSubDtoList = new ArrayList<ActiveUserCountByRoleSubDTO>(); 
					JsonArray resultArr = activeUsersCountByRoleHandler.result();
					resultArr.forEach(item ->
					{
						JsonObject itemObj = (JsonObject) item;
						ActiveUserCountByRoleSubDTO activeUserCountByRoleSubDto = new ActiveUserCountByRoleSubDTO();
						activeUserCountByRoleSubDto.setUserRole((itemObj.getJsonObject("_id").getString("roles")));
						activeUserCountByRoleSubDto.setUserCount(itemObj.getInteger("user_count"));
						activeUserCountByRoleSubDtoList.add(activeUserCountByRoleSubDto);
					});
					
					JsonArray userResultArr = usersCountHandler.result();
					List<UserTotalCountByRoleDTO> userTotalCountByRoleList = new ArrayList<UserTotalCountByRoleDTO>(); 
					userResultArr.forEach(item ->
					{
						JsonObject itemObj = (JsonObject) item;						
						UserTotalCountByRoleDTO userTotalCountByRoleDto = new UserTotalCountByRoleDTO();
						userTotalCountByRoleDto.setUserRole((itemObj.getJsonObject("_id").getString("roles")));
						userTotalCountByRoleDto.setTotalUserCount(itemObj.getInteger("user_count"));
						
						// Role names are compared case-insensitively; for example, a total row
						// "Admin" with 10 users and an active row "admin" with 4 gives
						// totalUserCount 10 and activeUserCount 4.
						ActiveUserCountByRoleSubDTO activeUserCountByRoleDto = activeUserCountByRoleSubDtoList.stream()
								.filter(user -> itemObj.getJsonObject("_id").getString("roles").toLowerCase().equals(user.getUserRole().toLowerCase()))
								.findAny()
								.orElse(null);
						// A role with users but no login in the date range has no active row, so
						// its active count is set to 0 instead of being left unset.
						if (activeUserCountByRoleDto == null)
						{
							userTotalCountByRoleDto.setActiveUserCount(0);
						}
						else
						{
							userTotalCountByRoleDto.setActiveUserCount(activeUserCountByRoleDto.getUserCount());
						}
						userTotalCountByRoleList.add(userTotalCountByRoleDto);
					});
					// The output holds one entry per row of the total query, in the order those
					// rows were returned.
					resultHandler.handle(Future.succeededFuture(userTotalCountByRoleList));
				}
				else
				{
					LOGGER.error("Failed in compositeFuture for getTotalAndActiveUsersByRoleCount", asyncHandler.cause());
					resultHandler.handle(Future.failedFuture(asyncHandler.cause()));
				}
			});					
		}
		catch (Exception ex)
		{
			LOGGER.error("Failed in get total & active user count by role request", ex);
			resultHandler.handle(Future.failedFuture(ex));
		}
	}
	
	/**
     * Get Active user count
     * @param usersRequestDTO 
     * @param resultHandler
     */	
	public void getActiveUsersCount(UsersRequestDTO usersRequestDTO,Handler<AsyncResult<List<ActiveUsersCountDTO>>> resultHandler)
	{
		try
		{
			// Quarters are aggregated month by month; the monthly groups are folded into quarter
			// buckets later, because the start and end dates are computed with the original
			// interval type.
			String quarterlyIntType = usersRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ? 
					EMIntervalType.month.toString() : usersRequestDTO.getIntervaltype();
			LOGGER.info("Users Count  - intervalType - " + usersRequestDTO.getIntervaltype() + " timestamp - " + usersRequestDTO.getTimestamp() + " fromDate - " + usersRequestDTO.getFromDate());
			LOGGER.info("Executed get active users count query");
			
			// Each group collects its login dates with $addToSet, so a representative date is
			// available when the group is mapped to its interval start and end.
			JsonArray activeUsersCountPipeline = new JsonArray()
					.add(MongoAggregation.$match(new JsonObject().put("status.lastLogin.date", EMDateUtil.getDateObject(usersRequestDTO.getFromDate(), usersRequestDTO.getTimestamp()))))
					.add(MongoAggregation.$group(new JsonObject()
							.put("_id", EMDateUtil.getIntervalObj(quarterlyIntType,"status.lastLogin.date"))
							.put("user_count", MongoAggregation.$sum(1))
							.put("lastLoginDate", new JsonObject().put("$addToSet", "$status.lastLogin.date"))));

			JsonObject activeUsersCountQuery = EMMetaDBUtil.queryObject("users", queryBatch, activeUsersCountPipeline);
			// Unlike runCommand, executeRunCommand delivers the whole command reply, so the rows
			// are taken from its "result" array.
			EMMetaDBUtil.executeRunCommand("aggregate", activeUsersCountQuery, resHandler->{
				if (resHandler.succeeded())
				{
					LOGGER.info("Get active users count executed successfully");
					JsonArray resultArr = ((JsonObject) resHandler.result()).getJsonArray("result");
					List<ActiveUsersCountDTO> activeUsersCountDtoList = new ArrayList<ActiveUsersCountDTO>();
					try
					{
						JsonArray dateList = null;
						dateList = EMCalenderUtil.dateList(usersRequestDTO.getIntervaltype(), usersRequestDTO.getFromDate(), EMCalenderUtil.getToDate(usersRequestDTO.getTimestamp()));
						// Vert.x addAll appends to resultArr and returns it, so the aggregate rows
						// come first and the zero-count calendar rows follow them.
						resultArr = resultArr.addAll(dateList);
						resultArr.forEach(item ->
						{
							JsonObject itemObj = (JsonObject) item;
							String dateStr = "";
							String startDateStr = "";
							String endDateStr = "";
							
							// Calendar rows from dateList carry fromDate and endDate directly;
							// aggregate rows lack those keys and get their bounds from a login
							// date.
							if(itemObj.containsKey("fromDate")) {
								startDateStr = itemObj.getString("fromDate");
								endDateStr = itemObj.getString("endDate");
							}
							else {
								// The first collected date stands for the whole group;
								// substring(0,10) keeps the yyyy-MM-dd part that getEpochTimestamp
								// parses below.
								dateStr = itemObj.getJsonArray("lastLoginDate").getJsonObject(0).getString("$date");
								startDateStr = EMCalenderUtil.getStartDateForGivenDate(usersRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr)).substring(0,10);
								endDateStr = EMCalenderUtil.getEndDateForGivenDate(usersRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getToDate(usersRequestDTO.getTimestamp()), EMCalenderUtil.getDateFormat(dateStr)).substring(0,10);
							}
							// endDateStr is assigned in two branches, so it cannot be captured by
							// the filter lambda; this copy is effectively final.
							String fromDateStr = endDateStr;
							// Buckets are matched by end-of-interval epoch, so rows that map to
							// the same end date share one DTO.
							ActiveUsersCountDTO activeUsersCountDto = activeUsersCountDtoList
									.stream()
									.filter(user -> String.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr, "yyyy-MM-dd")).equals(String.valueOf(user.getEndIntervalValue())))
									.findAny().orElse(null);
									
							if (activeUsersCountDto == null)
							{
								activeUsersCountDto = new ActiveUsersCountDTO();
								activeUsersCountDto.setStartIntervalValue(EMCalenderUtil.getEpochTimestamp(startDateStr, "yyyy-MM-dd"));
								activeUsersCountDto.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr, "yyyy-MM-dd"));
								// Calendar rows have no user_count, so they create empty buckets
								// with 0 for intervals that had no logins.
								activeUsersCountDto.setUserCount(
										itemObj.containsKey("user_count") ? itemObj.getInteger("user_count") : 0
									);
								activeUsersCountDtoList.add(activeUsersCountDto);
							}
							else
							{
								// For a quarter request, the January and February month rows of
								// one quarter give the same end date when the calendar util maps
								// them to it; counts of 3 and 4 then merge into a single bucket of
								// 7.
								activeUsersCountDto
									.setUserCount(activeUsersCountDto.getUserCount()
											+ (itemObj.containsKey("user_count") ? itemObj.getInteger("user_count") : 0));
							}
						});						
						// The list follows result-array order, with buckets from the aggregation
						// first and zero buckets after them; it is not sorted here.
						resultHandler.handle(Future.succeededFuture(activeUsersCountDtoList));
					}
					catch (Exception e)
					{
						LOGGER.error("Failed in get active users count handler", e);
						resultHandler.handle(Future.failedFuture(e));
					}
				}
				else
				{
					LOGGER.error("Failed in get active users count handler", resHandler.cause());
					resultHandler.handle(Future.failedFuture(resHandler.cause()));
				}
			});			
		}
		catch (Exception e)
		{
			LOGGER.error("Failed in get active users count", e);
			resultHandler.handle(Future.failedFuture(e));
		}		
	}
	
	/**
     * Get Active user count by role
     * @param usersRequestDTO 
     * @param resultHandler
     */	
	public void getActiveUsersCountByRole(UsersRequestDTO usersRequestDTO,Handler<AsyncResult<List<ActiveUserCountByRoleDTO>>> resultHandler)
	{
		try
		{
			// Quarters are grouped by month here as well and merged into quarter buckets by end
			// date below.
			String quarterlyIntType = usersRequestDTO.getIntervaltype().equals(EMIntervalType.quarter.toString()) ? 
					EMIntervalType.month.toString() : usersRequestDTO.getIntervaltype();
			LOGGER.info("Users Count  - intervalType - " + usersRequestDTO.getIntervaltype() + " timestamp - " + usersRequestDTO.getTimestamp() + " fromDate - " + usersRequestDTO.getFromDate());
			// The group key combines the interval fields with the role, so each row is one role in
			// one interval. An ascending MongoDB sort on the lastLoginDate array orders by its
			// smallest element.
			JsonArray activeUsersCountByRolePipeline = new JsonArray()
					.add(MongoAggregation.$match(new JsonObject()
							.put("status.lastLogin.date", EMDateUtil.getDateObject(usersRequestDTO.getFromDate(), usersRequestDTO.getTimestamp())))) 
					.add(JsonFactory.obj().put("$unwind", "$roles"))
					.add(MongoAggregation.$group(new JsonObject()
							.put("_id",EMDateUtil.getIntervalObj(quarterlyIntType,"status.lastLogin.date")
									.put("roles", "$roles"))
							.put("user_count", MongoAggregation.$sum(1))
							.put("lastLoginDate", new JsonObject().put("$addToSet", "$status.lastLogin.date"))))
							.add(MongoAggregation.$sort(new JsonObject()
									.put("lastLoginDate", 1)));
			
			JsonObject activeUsersCountByRoleQuery = EMMetaDBUtil.queryObject("users", queryBatch, activeUsersCountByRolePipeline);
			LOGGER.info("Executed  get active users count by role query");
			Future<JsonArray> activeUsersCountByRoleHandler = EMMetaDBUtil.runCommand(activeUsersCountByRoleQuery);
			// The distinct role list is fetched in parallel and used to give each new bucket one
			// entry per known role.
			Future<JsonArray> getDistinctRolesHandler = getDistinctRoles();
			
			CompositeFuture.join(activeUsersCountByRoleHandler, getDistinctRolesHandler).setHandler(asyncHandler -> {
				if (asyncHandler.succeeded())
				{
					LOGGER.info("Get active users count by role query executed successfully");
					JsonArray resultArr = activeUsersCountByRoleHandler.result();
					JsonArray rolesArr = getDistinctRolesHandler.result();
					try {
						JsonArray dateList = null;
						dateList = EMCalenderUtil.dateList(usersRequestDTO.getIntervaltype(), usersRequestDTO.getFromDate(), EMCalenderUtil.getToDate(usersRequestDTO.getTimestamp()));
						LOGGER.info("Tables User Type Count is as follows : "+dateList.toString());
						// Aggregate rows come before calendar rows, so buckets with logins are
						// created with their counts first and calendar rows only fill gaps.
						JsonArray resultList = resultArr.addAll(dateList);
						List<ActiveUserCountByRoleDTO> activeUserCountByRoleList = new ArrayList<ActiveUserCountByRoleDTO>(); 
						resultList.forEach(item ->
						{
							// Marks whether this row created the bucket, so that a bucket is
							// appended to the output list only once.
							boolean newObj = false;
							JsonObject itemObj = (JsonObject) item;
							String dateStr = "";
							String startDateStr = "";
							String endDateStr = "";
							if(itemObj.containsKey("fromDate")) {
								startDateStr = itemObj.getString("fromDate");
								endDateStr = itemObj.getString("endDate");
							}
							else {
								dateStr = itemObj.getJsonArray("lastLoginDate").getJsonObject(0).getString("$date");
								try {
									startDateStr = EMCalenderUtil.getStartDateForGivenDate(usersRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getDateFormat(dateStr)).substring(0,10);
									endDateStr = EMCalenderUtil.getEndDateForGivenDate(usersRequestDTO.getIntervaltype(), dateStr, EMCalenderUtil.getToDate(usersRequestDTO.getTimestamp()), EMCalenderUtil.getDateFormat(dateStr)).substring(0,10);
								} catch (IWException ex) {
									// forEach takes a Consumer, which cannot throw the checked
									// IWException, so it is rethrown unchecked and reported by the
									// catch below as a failed future.
									throw new RuntimeException(ex);
								}
								
							}
							// Effectively final copy of endDateStr for the filter lambda.
							String fromDateStr = endDateStr;
							ActiveUserCountByRoleDTO activeUserCountByRoleDto = activeUserCountByRoleList
									.stream()
									.filter(user -> String.valueOf(EMCalenderUtil.getEpochTimestamp(fromDateStr, "yyyy-MM-dd")).equals(String.valueOf(user.getEndIntervalValue())))
									.findAny().orElse(null);
									
							ActiveUserCountByRoleSubDTO activeUserCountByRoleSubDto = null;
							List<ActiveUserCountByRoleSubDTO> activeUserCountByRoleSubDtoList = new ArrayList<ActiveUserCountByRoleSubDTO>(); 
									
							// Example: with roles ["admin","viewer"], the row (January, admin, 3)
							// creates January with admin 3 and viewer 0; the row (January, viewer,
							// 2) then finds viewer at 0 and sets it to 2.
							if (activeUserCountByRoleDto == null)
							{
								activeUserCountByRoleDto = new ActiveUserCountByRoleDTO();
								activeUserCountByRoleDto.setStartIntervalValue(EMCalenderUtil.getEpochTimestamp(startDateStr, "yyyy-MM-dd"));
								activeUserCountByRoleDto.setEndIntervalValue(EMCalenderUtil.getEpochTimestamp(endDateStr, "yyyy-MM-dd"));
								for (Object role : rolesArr)
								{
									String roleStr = (String) role;
									ActiveUserCountByRoleSubDTO activeUserCountByRoleValuesSubDto = new ActiveUserCountByRoleSubDTO();
									// A calendar row takes this path only for an interval with no
									// logins, so every role is set to 0 there.
									if(!itemObj.containsKey("fromDate") && roleStr.toLowerCase().equals(itemObj.getJsonObject("_id").getString("roles").toLowerCase()))
									{
										activeUserCountByRoleValuesSubDto.setUserRole(itemObj.getJsonObject("_id").getString("roles"));
										activeUserCountByRoleValuesSubDto.setUserCount(itemObj.getInteger("user_count")); 
									}
									else
									{
										activeUserCountByRoleValuesSubDto.setUserRole(roleStr);
										activeUserCountByRoleValuesSubDto.setUserCount(0);
									}
									activeUserCountByRoleSubDtoList.add(activeUserCountByRoleValuesSubDto);									
								}
								newObj = true;
							}
							else
							{
								// This is the bucket's own list, so changes to its entries update
								// the bucket directly; setValues below stores the same list again.
								activeUserCountByRoleSubDtoList = activeUserCountByRoleDto.getValues();
								// A calendar row for an interval that already has a bucket leaves
								// it unchanged.
								if(!itemObj.containsKey("fromDate"))
								{
									activeUserCountByRoleSubDto = activeUserCountByRoleSubDtoList 
											.stream()
											.filter(role -> itemObj.getJsonObject("_id").getString("roles").toLowerCase().equals(role.getUserRole().toLowerCase()))
											.findAny()
											.orElse(null);
									if(activeUserCountByRoleSubDto == null)
									{
										for (Object role : rolesArr)
										{
											JsonObject roleObj = (JsonObject) role;
											ActiveUserCountByRoleSubDTO activeUserCountByRoleValuesSubDto = new ActiveUserCountByRoleSubDTO();
											if(roleObj.getString("role").toLowerCase().equals(itemObj.getJsonObject("_id").getString("roles")))
											{
											activeUserCountByRoleValuesSubDto.setUserRole(itemObj.getJsonObject("_id").getString("roles"));
											activeUserCountByRoleValuesSubDto.setUserCount(itemObj.getInteger("user_count")); 
											}
											else
											{
												activeUserCountByRoleValuesSubDto.setUserRole(roleObj.getString("role"));
												activeUserCountByRoleValuesSubDto.setUserCount(0);
											}
											activeUserCountByRoleSubDtoList.add(activeUserCountByRoleValuesSubDto);
										}
									}
									else
									{
										// Adds this row's count to the role entry, which merges
										// monthly rows into one quarter when both months give the
										// same end date.
										activeUserCountByRoleSubDto.setUserRole(itemObj.getJsonObject("_id").getString("roles"));
										activeUserCountByRoleSubDto.setUserCount(activeUserCountByRoleSubDto.getUserCount() 
												+ itemObj.getInteger("user_count"));
									}
									newObj = false;
								}
							}
							activeUserCountByRoleDto.setValues(activeUserCountByRoleSubDtoList);	
							// Only rows that created a bucket add it to the list; later rows for
							// that interval have already updated it in place.
							if(newObj)
							{
								activeUserCountByRoleList.add(activeUserCountByRoleDto);								
							}
						});
						resultHandler.handle(Future.succeededFuture(activeUserCountByRoleList));
					}
					catch(Exception e)
					{
						LOGGER.error("Failed in compositeFuture for active users count by role", e);
						resultHandler.handle(Future.failedFuture(e));
					}
				}
				else
				{
					LOGGER.error("Failed in compositeFuture for active users count by role", asyncHandler.cause());
					resultHandler.handle(Future.failedFuture(asyncHandler.cause()));
				}
			});			
		}
		catch (Exception e)
		{
			LOGGER.error("Failed in get active users count by role request: ", e);
			resultHandler.handle(Future.failedFuture(e));
		}
	}
	
	/**
     * Get distinct roles
     */	
	private Future<JsonArray> getDistinctRoles() 
	{
		// Adapts the callback-based distinct command to a Future so it can be joined with the
		// aggregation query.
		Future<JsonArray> futureHandler = Future.future();
		try
		{
			// Yields each distinct value of the roles field across all users; the role-bucketed
			// method casts these values to strings when it builds new buckets.
			EMMetaDBUtil.runMongoDistinctCommand("users", "roles",rolesHandler ->{
				if (rolesHandler.succeeded())
				{
					LOGGER.info("Data model count query for trendline executed successfully");
					JsonArray rolesArr =  rolesHandler.result();
					futureHandler.complete(rolesArr);
				}
				else
				{
					LOGGER.error("Failed in data model count for trendline", rolesHandler.cause());
					futureHandler.fail(rolesHandler.cause());
				}
			});
		}
		catch (Exception e)
		{
			LOGGER.error("Failed in get active users count by role request", e);
			// A synchronous failure while issuing the command fails the future, so the join
			// waiting on it still completes.
			futureHandler.fail(e);
		}
		// Returned before the distinct callback has run; it completes or fails once that callback
		// fires.
		return futureHandler;
	}	
}
