/*
 * Refreshes lineage for a single entity after it is created, deleted, imported from SQL, cloned or
 * has its configuration migrated. The constructor builds one lineage client from the platform
 * host, port and default delegation token, and every method reuses that client. Only the create
 * path waits for the synchronous refresh; the other four use the asynchronous call. Each method
 * passes the entity id and type through with a fixed operation value and returns the client's
 * string result unchanged.
 */
package io.milerix.platform.common.util;

import io.milerix.platform.common.clients.lineage.LineageClient;
import io.milerix.platform.common.clients.lineage.LineageClientConfig;
import io.milerix.platform.common.core.LineageRefreshOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineageUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LineageUtil.class);
    private final String platformHost;
    private final int platformPort;
    private final String delegationToken;
    private final LineageClient lineageClient;
    private final LineageClientConfig lineageClientConfig;

    /**
     * Host, port and token are read once here into final fields, so an instance keeps these values
     * for its whole lifetime.
     */
    public LineageUtil () {
        this.delegationToken = CommonsUtil.getDefaultDelegationToken();
        this.platformHost = CommonsUtil.getPlatformHost();
        this.platformPort = CommonsUtil.getPlatformPort();
        this.lineageClientConfig =  new LineageClientConfig()
                .setHostName(platformHost)
                .setPort(platformPort)
                .setAuthToken(delegationToken);
        this.lineageClient = new LineageClient(lineageClientConfig);
    }

    /**
     * Unlike the other methods, this one uses the DEFAULT operation rather than one named for
     * creation, and it calls the synchronous refresh.
     */
    public String refreshCreateEntityLineageSync(String entityId, String entityType) {
        return lineageClient.refreshLineageSync(entityId, entityType, LineageRefreshOperation.DEFAULT);
    }

    public String refreshDeleteEntityLineageAsync(String entityId, String entityType) {
        return lineageClient.refreshLineageAsync(entityId, entityType, LineageRefreshOperation.DELETE);
    }

    public String refreshSQLImportLineageAsync(String entityId, String entityType) {
        return lineageClient.refreshLineageAsync(entityId, entityType, LineageRefreshOperation.SQL_IMPORT);
    }

    public String refreshCloneEntityLineageAsync(String entityId, String entityType) {
        return lineageClient.refreshLineageAsync(entityId, entityType, LineageRefreshOperation.CLONE);
    }

    public String refreshEntityConfigMigrationLineageAsync(String entityId, String entityType) {
        return lineageClient.refreshLineageAsync(entityId, entityType, LineageRefreshOperation.CONFIG_MIGRATION);
    }
}
