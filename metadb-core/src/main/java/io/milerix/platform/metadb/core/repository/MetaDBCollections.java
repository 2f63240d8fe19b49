/*
 * Gives the repositories MongoDB collections by name from the meta store's database as raw
 * Documents, and builds the _id filter they query with.
 */
package io.milerix.platform.metadb.core.repository;

import com.mongodb.client.MongoCollection;

import io.milerix.platform.metadb.core.sync.store.MongoDBMetaStore;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * The MetaDB collections the repositories read and write, reached through the MongoDB meta store.
 */
public class MetaDBCollections {
    public static final String APPLICATIONS = "applications";
    public static final String ENVIRONMENTS = "environments";
    public static final String COMPUTE_TEMPLATES = "environment_compute_templates";
    public static final String STORAGE = "environment_storage";

    /**
     * Each call looks the collection up again from the meta store singleton, cast to
     * MongoDBMetaStore.
     */
    public static MongoCollection<Document> get(String name) {
        return ((MongoDBMetaStore) MongoDBMetaStore.getInstance()).getDB().getCollection(name, Document.class);
    }

    /**
     * The hex string becomes an ObjectId, so the filter matches only documents whose _id is an
     * ObjectId. A malformed hex string throws IllegalArgumentException.
     */
    public static Document byId(String hexId) {
        return new Document("_id", new ObjectId(hexId));
    }
}
