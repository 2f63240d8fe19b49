package io.milerix.platform.metadb.core.repository;

import io.vertx.core.json.JsonObject;

/**
 * MongoDB aggregation stages and accumulators, each as the document {"$name": argument}.
 */
public class MongoAggregation {

    public static JsonObject $match(JsonObject filter) {
        return new JsonObject().put("$match", filter);
    }

    public static JsonObject $group(JsonObject group) {
        return new JsonObject().put("$group", group);
    }

    public static JsonObject $project(JsonObject projection) {
        return new JsonObject().put("$project", projection);
    }

    public static JsonObject $sort(JsonObject sort) {
        return new JsonObject().put("$sort", sort);
    }

    public static JsonObject $limit(int limit) {
        return new JsonObject().put("$limit", limit);
    }

    /**
     * The accumulator {"$sum": expression}: a number, a "$field" path or an expression document.
     */
    public static JsonObject $sum(Object expression) {
        return new JsonObject().put("$sum", expression);
    }
}
