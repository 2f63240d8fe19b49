/*
 * Serves job-related engagement metrics by passing each request DTO and a result handler to one
 * shared EngagementMetricsJobsDAO, whose queries complete that handler asynchronously. Six of the
 * seven methods hand the caller's handler straight to the DAO. getRecords instead passes its own
 * callback, which drops that call's temporary count collections and then relays the DAO's result
 * or cause. Every method wraps its DAO call in a try block, so an exception thrown while starting
 * the query is logged and reported to the caller as a failed future instead of escaping.
 */
package io.milerix.platform.engagementmetrics.service;

import io.milerix.platform.engagementmetrics.dao.EngagementMetricsJobsDAO;
import io.milerix.platform.engagementmetrics.dto.GetRecordsDTO;
import io.milerix.platform.engagementmetrics.dto.JobTypeDTO;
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
import io.milerix.platform.engagementmetrics.util.EngagementMetricsUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsJobsServiceImpl {

  /**
   * Created with the service and shared by every call on it; the service keeps no per-call state
   * in fields.
   */
  EngagementMetricsJobsDAO jobsDAO = new EngagementMetricsJobsDAO();
  private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsJobsDAO.class);

  /**
   * Wraps the caller's handler so the count query's collections are dropped before the result is
   * passed on. Each call has its own collections, named with a suffix of its own, so calls that
   * overlap neither read nor drop each other's rows.
   */
  public void getRecords(RecordsRequestDTO recordsRequestDTO,
                         Handler<AsyncResult<List<GetRecordsDTO>>> resultHandler) {
    try {
    // A UUID string minus its four hyphens is 32 hex characters, so the suffix is an underscore
    // followed by those 32 characters, giving names such as em_history_record_count_ plus 32 hex
    // digits.
    String collectionSuffix = "_" + UUID.randomUUID().toString().replace("-", "");
    // The suffix goes to the DAO, and the callback below drops collections with these prefixes
    // plus the same suffix, so the names on both sides must stay in step.
    jobsDAO.getRecordsCount(recordsRequestDTO, collectionSuffix, asyncResult -> {
      // An AsyncResult is always either succeeded or failed, so this block runs on every
      // completion of the count query.
      if (asyncResult.succeeded() || asyncResult.failed()) {
        // Drop the collections used by the count query, whatever its outcome
        EngagementMetricsUtil.executeDropCollection("em_history_record_count" + collectionSuffix,"em_processed_pipeline_count" + collectionSuffix);
        // The drop has already been issued by the time the caller's handler runs, on both
        // outcomes.
        if(asyncResult.succeeded()){
            resultHandler.handle(Future.succeededFuture(asyncResult.result()));
        } else{
            resultHandler.handle(Future.failedFuture(asyncResult.cause()));
        }
      }
    });
    } catch(Exception ex){
      LOGGER.error("Failed in  get records request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getJobStatus(JobStatusRequestDTO jobStatusRequestDTO,
                         Handler<AsyncResult<List<JobsStatusDTO>>> resultHandler) {
    try {
      // The caller's handler goes straight to the DAO, which alone decides when and how it
      // completes; the remaining methods follow the same pattern.
      jobsDAO.getJobStatus(jobStatusRequestDTO, resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get jobStatus request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getTopLevelArtifacts(TopLevelArtifactsRequestDTO topLevelArtifactsRequestDTO,
                           Handler<AsyncResult<TopLevelArtifactsDTO>> resultHandler) {
    try {
      jobsDAO.getTopLevelArtifacts(topLevelArtifactsRequestDTO, resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get toplevel artifacts request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getMostPopularTransPipeline(MostPopularPipelinesRequestDTO mostPopularPipelinesRequestDTO,
                                          Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> resultHandler) {
    try {
      jobsDAO.getMostPopularTransPipeline(mostPopularPipelinesRequestDTO,resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get most popular transformation pipeline request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getActiveDomains(ActiveDomainsRequestDTO activeDomainsRequestDTO,
                                          Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> resultHandler) {
    try {
      jobsDAO.getActiveDomains(activeDomainsRequestDTO,resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in number of active domains request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getJobTypes(JobTypeRequestDTO jobTypeRequestDTO, Handler<AsyncResult<List<JobTypeDTO>>> resultHandler) {
    try {
      jobsDAO.getJobTypes(jobTypeRequestDTO,resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get jobStatus request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getPopularWorkflows(PopularWorkflowsRequestDTO popularWorkflowsRequestDTO,
                                      Handler<AsyncResult<List<MostFrequentlyUsedResourcesDTO>>> resultHandler) {
    try {
      jobsDAO.getPopularWorkflows(popularWorkflowsRequestDTO,resultHandler);
    } catch(Exception ex){
      LOGGER.error("Failed in get most popular workflow request",ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

}
