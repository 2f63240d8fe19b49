package io.milerix.platform.metadb.core.repository;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Short factories for the JSON documents that MongoDB queries and pipelines are built from.
 */
public class JsonFactory {

    public static JsonObject obj() {
        return new JsonObject();
    }

    /**
     * An array of the given items in order, e.g. arr("$jobType", "export_data").
     */
    public static JsonArray arr(Object... items) {
        JsonArray array = new JsonArray();
        for (Object item : items) {
            array.add(item);
        }
        return array;
    }
}
