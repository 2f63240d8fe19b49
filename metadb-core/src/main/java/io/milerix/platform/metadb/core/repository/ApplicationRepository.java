package io.milerix.platform.metadb.core.repository;

import com.mongodb.client.model.Sorts;

import io.milerix.platform.metadb.core.model.entities.application.Application;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Applications (runs of a job for an entity) in the applications collection.
 */
public class ApplicationRepository {

    /**
     * The latest application of the job for the entity and sub-entity; a null sub-entity stands for the entity itself
     * (an application always has a sub-entity). Null when there is none.
     */
    public static Application findByJobAndEntity(String jobId, String entityId, String subEntityId) {
        Document found = MetaDBCollections.get(MetaDBCollections.APPLICATIONS).find(jobAndEntity(jobId, entityId, subEntityId))
                .sort(Sorts.descending("_id")).first();
        return ExtendedJson.fromDocument(found, Application.class);
    }

    /**
     * Sets the application's fields on the latest application of the job for the entity and sub-entity.
     */
    public static void updateByJobAndEntity(String jobId, String entityId, String subEntityId, Application application) {
        Application existing = findByJobAndEntity(jobId, entityId, subEntityId);
        if (existing != null) {
            updateById(existing.getId().toHexString(), application);
        }
    }

    /**
     * Sets the application's fields (those not null) on the application with that id.
     */
    public static void updateById(String id, Application application) {
        Document fields = ExtendedJson.toDocument(application);
        fields.remove("_id");
        MetaDBCollections.get(MetaDBCollections.APPLICATIONS).updateOne(MetaDBCollections.byId(id), new Document("$set", fields));
    }

    /**
     * Stores a new application and gives it its id.
     */
    public static void insert(Application application) {
        if (application.getId() == null) {
            application.setId(new ObjectId());
        }
        MetaDBCollections.get(MetaDBCollections.APPLICATIONS).insertOne(ExtendedJson.toDocument(application));
    }

    private static Document jobAndEntity(String jobId, String entityId, String subEntityId) {
        return new Document("job_id", new ObjectId(jobId))
                .append("entity_id", new ObjectId(entityId))
                .append("sub_entity_id", new ObjectId(subEntityId != null ? subEntityId : entityId));
    }
}
