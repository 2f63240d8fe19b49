/*
 * Serves data-source, pipeline and workflow metrics by forwarding each request to one shared
 * EngagementMetricsSourceDAO, which completes a Vert.x result handler asynchronously.
 * getPopularDataSources is the only method that supplies its own callback: it makes a per-call
 * suffix for a temporary ids collection, drops that collection when the DAO finishes, then relays
 * the DAO's result or cause. The other three methods hand the caller's handler to the DAO
 * unchanged. All of them turn an exception thrown while starting the DAO call into a logged failed
 * future.
 */
package io.milerix.platform.engagementmetrics.service;

import io.milerix.platform.engagementmetrics.dao.EngagementMetricsSourceDAO;
import io.milerix.platform.engagementmetrics.dto.MostFrequentlyUsedResourcesDTO;
import io.milerix.platform.engagementmetrics.dto.PipelineDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PipelineRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.PopularDataSourcesRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.SourceSubTypeRequestDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.WorkflowRequestDTO;
import io.milerix.platform.engagementmetrics.dto.SourceTypeDTO;
import io.milerix.platform.engagementmetrics.dto.WorkflowDTO;
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsSourceServiceImpl {

  /**
   * Created with the service and used by every call on it.
   */
  EngagementMetricsSourceDAO sourceDAO = new EngagementMetricsSourceDAO();
  private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsSourceDAO.class);

  public void getPopularDataSources(PopularDataSourcesRequestDTO popularDataSourcesRequestDTO,
                         Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> resultHandler) {
    try {
      // The DAO completes this wrapper, so the ids collection can be dropped before the caller's
      // handler runs. Each call has its own ids collection, so calls that overlap don't add to or
      // drop each other's counts.
      String collectionSuffix = "_" + UUID.randomUUID().toString().replace("-", "");
      sourceDAO.getPopularDataSources(popularDataSourcesRequestDTO, collectionSuffix, asyncResult -> {
        // The ids collection is dropped on success and on failure alike
        if (asyncResult.succeeded() ) {
          EngagementMetricsUtil.executeDropCollection("em_most_popular_data_sources_ids" + collectionSuffix);
          resultHandler.handle(Future.succeededFuture(asyncResult.result()));
        } else {
          EngagementMetricsUtil.executeDropCollection("em_most_popular_data_sources_ids" + collectionSuffix);
          resultHandler.handle(Future.failedFuture(asyncResult.cause()));
        }
      });
    } catch(Exception ex){
      LOGGER.error("Failed in get popular data sources",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getSourceSubtypes(SourceSubTypeRequestDTO sourceSubTypeRequestDTO,
                               Handler<AsyncResult<List<SourceTypeDTO>>> resultHandler) {
    try {
      // The caller's handler is passed through unchanged, as in getPipelines and getWorkflows, so
      // the DAO's result or failure reaches the caller as is.
      sourceDAO.getSourceSubtypes(sourceSubTypeRequestDTO, resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get jobStatus request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getPipelines(PipelineRequestDTO pipelineRequestDTO,
                                       Handler<AsyncResult<List<PipelineDTO>>> resultHandler) {
    try {
      sourceDAO.getPipelines(pipelineRequestDTO, resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get jobStatus request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getWorkflows(WorkflowRequestDTO workflowRequestDTO,
                           Handler<AsyncResult<List<WorkflowDTO>>> resultHandler) {
    try {
      sourceDAO.getWorkflows(workflowRequestDTO, resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get jobStatus request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

}
