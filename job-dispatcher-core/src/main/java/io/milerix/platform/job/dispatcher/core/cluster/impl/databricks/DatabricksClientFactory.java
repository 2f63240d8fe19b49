package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.level11data.databricks.client.AbstractDatabricksClient;
import com.level11data.databricks.client.DbfsClient;
import com.level11data.databricks.client.JobsClient;
import com.level11data.databricks.session.WorkspaceSession;

import io.milerix.platform.common.exception.IWException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for DatabricksClient to fetch instances of client that is required
 */
public class DatabricksClientFactory {
    private static final Logger log = LoggerFactory.getLogger(DatabricksClientFactory.class);

    /**
     * Get Databricks client which is required
     * @param connectionConf  connection configuration
     * @param databricksClientType type of {@link AbstractDatabricksClient}
     * @return instance of {@link AbstractDatabricksClient}
     */
    public static AbstractDatabricksClient getDatabricksClient(DatabricksClusterConnectionConfiguration connectionConf,
                                                               DatabricksClientType databricksClientType) {
        // Each call builds its own WorkspaceSession, so clients of different types share no
        // session. A null type throws NullPointerException here. A constant without a branch below
        // reaches the IWException.
        if (databricksClientType.equals(DatabricksClientType.dbfs)) {
            return new DbfsClient(getSession(connectionConf));
        } else if (databricksClientType.equals(DatabricksClientType.job)) {
            return new JobsClient(getSession(connectionConf));
        } else if (databricksClientType.equals(DatabricksClientType.cluster)) {
            return new DatabricksClustersClient(getSession(connectionConf));
        }
        throw new IWException(String.format("Unsupported databricks client: %s", databricksClientType.name()));
    }

    /**
     * Get instance of {@link WorkspaceSession} built from the client configuration of the connection
     * @param connectionConf connection conf
     * @return Workspace session
     */
    private static WorkspaceSession getSession(DatabricksClusterConnectionConfiguration connectionConf) {
        // Any failure while building the session is wrapped in IWException, with the original
        // exception kept as the cause.
        try {
            return new WorkspaceSession(connectionConf.getClientConfiguration());
        } catch (Exception e) {
            throw new IWException("Failed to create workspace session, Error: ", e);
        }
    }


}
