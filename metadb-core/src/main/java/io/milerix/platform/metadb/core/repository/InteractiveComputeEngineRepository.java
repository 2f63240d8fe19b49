package io.milerix.platform.metadb.core.repository;

import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

import java.util.Arrays;

import org.bson.Document;

/**
 * Interactive compute templates (environment_compute_templates): the model, and the state of their cluster as it
 * changes (request status, cluster id and state, error, JDBC URL, org id, times).
 */
public class InteractiveComputeEngineRepository {

    public static ComputeEngineModel findOne(String id) {
        return ComputeEngineRepository.findOne(id);
    }

    /**
     * Stores the cluster's raw state and its platform status, and the request status unless it is null.
     */
    public static void updateStatus(String id, ClusterRequestStatus requestStatus, String clusterState, IWClusterStatus iwClusterStatus) {
        Document fields = new Document("cluster_status", clusterState)
                .append("iw_cluster_status", iwClusterStatus == null ? null : iwClusterStatus.name());
        if (requestStatus != null) {
            fields.append("request_status", requestStatus.name());
        }
        set(id, fields);
    }

    /**
     * Sets the request status to CREATING where it is neither CREATING nor UPDATING, in one update, and tells whether
     * it did; of two concurrent creates only one gets true.
     */
    public static boolean markCreating(String id) {
        return MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateOne(MetaDBCollections.byId(id)
                .append("request_status", new Document("$nin", Arrays.asList(ClusterRequestStatus.CREATING.name(), ClusterRequestStatus.UPDATING.name()))),
                new Document("$set", new Document("request_status", ClusterRequestStatus.CREATING.name()))).getModifiedCount() > 0;
    }

    public static void updateError(String id, String error) {
        set(id, new Document("error", error));
    }

    public static void clearError(String id) {
        unset(id, "error");
    }

    public static void updateClusterId(String id, String clusterId) {
        set(id, new Document("cluster_id", clusterId));
    }

    public static void clearClusterId(String id) {
        unset(id, "cluster_id");
    }

    public static void updateJdbcUrl(String id, String jdbcUrl) {
        set(id, new Document("jdbc_url", jdbcUrl));
    }

    public static void updateOrgId(String id, String orgId) {
        set(id, new Document("org_id", orgId));
    }

    /**
     * When the platform last changed the cluster (epoch milliseconds).
     */
    public static void updateModifiedAt(String id, long modifiedAt) {
        set(id, new Document("modified_at", modifiedAt));
    }

    /**
     * When the cluster's state was last read (epoch milliseconds).
     */
    public static void updateLastUpdatedAt(String id, long lastUpdatedAt) {
        set(id, new Document("last_updated_at", lastUpdatedAt));
    }

    static void set(String id, Document fields) {
        MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateOne(MetaDBCollections.byId(id), new Document("$set", fields));
    }

    static void unset(String id, String field) {
        MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateOne(MetaDBCollections.byId(id), new Document("$unset", new Document(field, "")));
    }
}
