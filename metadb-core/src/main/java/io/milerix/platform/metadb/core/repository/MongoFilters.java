package io.milerix.platform.metadb.core.repository;

import io.vertx.core.json.JsonObject;

/**
 * MongoDB logical operators. The clauses are put in the array as given, so the same documents
 * serve as query filters and as aggregation expressions (e.g. inside $cond).
 */
public class MongoFilters {

    public static JsonObject $and(JsonObject... clauses) {
        return new JsonObject().put("$and", JsonFactory.arr((Object[]) clauses));
    }

    public static JsonObject $or(JsonObject... clauses) {
        return new JsonObject().put("$or", JsonFactory.arr((Object[]) clauses));
    }
}
