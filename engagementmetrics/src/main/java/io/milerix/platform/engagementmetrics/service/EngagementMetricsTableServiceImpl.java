/*
 * Returns the data-table jobs count as a JsonObject by passing the request and the caller's
 * handler directly to an EngagementMetricsTableDAO, which completes the handler asynchronously. An
 * exception thrown while starting that call is logged and returned as a failed future.
 */
package io.milerix.platform.engagementmetrics.service;

import io.milerix.platform.engagementmetrics.dao.EngagementMetricsTableDAO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.DataTableJobsRequestDTO;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsTableServiceImpl {

  /**
   * Created with the service and shared by every call on it.
   */
  EngagementMetricsTableDAO tableDAO = new EngagementMetricsTableDAO();
  private static final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsTableServiceImpl.class);

  public void getDataTableJobsCount(DataTableJobsRequestDTO dataTableJobsRequestDTO,
                                      Handler<AsyncResult<JsonObject>> resultHandler) {
    try {
      tableDAO.getDataTableJobsCount(dataTableJobsRequestDTO, resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get trends table data jobs count request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

}
