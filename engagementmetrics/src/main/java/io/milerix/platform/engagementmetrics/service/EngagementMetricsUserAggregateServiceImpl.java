/*
 * Serves user counts (total and active by role, active overall, and active by role) by passing
 * each UsersRequestDTO and the caller's handler straight to one shared EngagementMetricsUserDAO.
 * The DAO completes the handler asynchronously. The service adds only a try block that logs an
 * exception thrown while starting a query and reports it to the caller as a failed future. All
 * three methods take the same request type and differ only in the DAO query they call and the
 * element type of the returned list.
 */
package io.milerix.platform.engagementmetrics.service;

import io.milerix.platform.engagementmetrics.dao.EngagementMetricsUserDAO;
import io.milerix.platform.engagementmetrics.dto.ActiveUserCountByRoleDTO;
import io.milerix.platform.engagementmetrics.dto.ActiveUsersCountDTO;
import io.milerix.platform.engagementmetrics.dto.RequestDTO.UsersRequestDTO;
import io.milerix.platform.engagementmetrics.dto.UserTotalCountByRoleDTO;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngagementMetricsUserAggregateServiceImpl {

  private final Logger LOGGER = LoggerFactory.getLogger(EngagementMetricsUserAggregateServiceImpl.class);
  /**
   * One DAO per service object, used by all three methods.
   */
  EngagementMetricsUserDAO userDAO = new EngagementMetricsUserDAO();

  public void getTotalAndActiveUsersByRoleCount(UsersRequestDTO usersRequestDTO,
                                                Handler<AsyncResult<List<UserTotalCountByRoleDTO>>> resultHandler) {
    try {
      // The handler is passed through unchanged, so the DAO's list or failure reaches the caller
      // as is.
      userDAO.getTotalAndActiveUsersByRoleCount(usersRequestDTO, resultHandler);
    } catch (Exception ex) {
      LOGGER.error("Failed in get Total & Active user count by role", ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getActiveUsers(UsersRequestDTO usersRequestDTO,
                             Handler<AsyncResult<List<ActiveUsersCountDTO>>> resultHandler) {
    try {
      // Delegates to the DAO's getActiveUsersCount, whose list the handler receives directly.
      userDAO.getActiveUsersCount(usersRequestDTO, resultHandler);
    } catch (Exception ex) {
      LOGGER.error("Failed in get active users count", ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }

  public void getActiveUsersByRole(UsersRequestDTO usersRequestDTO,
                             Handler<AsyncResult<List<ActiveUserCountByRoleDTO>>> resultHandler) {
    try {
      // Delegates to the DAO's getActiveUsersCountByRole; only the query and the list's element
      // type differ from the other methods.
      userDAO.getActiveUsersCountByRole(usersRequestDTO, resultHandler);
    } catch (Exception ex) {
      LOGGER.error("Failed in get active users count by role", ex);
      resultHandler.handle(Future.failedFuture(ex));
    }
  }
}
