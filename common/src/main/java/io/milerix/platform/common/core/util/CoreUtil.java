/*
 * Static helpers that map entity types to collection names and build the JSON shapes used for ids
 * and timestamps, with ids wrapped under "$oid" and times under "$date". getObjectId and
 * getStringId undo each other.
 */
package io.milerix.platform.common.core.util;

import io.milerix.platform.common.core.EntityType;
import io.vertx.core.json.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CoreUtil {
    /**
     * Checks the type against each case in turn. table and pipeline_target both give "tables",
     * while generic and inmemory match nothing and give an empty string. A null type throws
     * NullPointerException at the first equals call.
     */
    public static String getCollectionName(EntityType entityType) {
        String collectionName = "";
        if (entityType.equals(EntityType.source)) {
            collectionName = "sources";
        } else if (entityType.equals(EntityType.pipeline)) {
            collectionName = "pipelines";
        } else if (entityType.equals(EntityType.pipeline_version)) {
            collectionName = "pipeline_versions";
        } else if (entityType.equals(EntityType.cube)) {
            collectionName = "cubes";
        } else if (entityType.equals(EntityType.table) ||
                entityType.equals(EntityType.pipeline_target)) {
            collectionName = "tables";
        } else if (entityType.equals(EntityType.workflow)) {
            collectionName = "workflows";
        } else if (entityType.equals(EntityType.table_group)) {
            collectionName = "table_groups";
        } else if (entityType.equals(EntityType.domain)) {
            collectionName = "domains";
        }
        return collectionName;
    }

    public static JsonObject getObjectId(String id) {
        return new JsonObject().put("$oid", id);
    }

    public static String getStringId(JsonObject objectId) {
        // A missing wrapper gives null rather than failing, and a wrapper without "$oid" also
        // yields null from getString.
        if (objectId == null) {
            return null;
        }
        return objectId.getString("$oid");
    }

    public static JsonObject getTimeStamp() {
        // A fresh SimpleDateFormat is made on each call because its instances are not thread-safe;
        // the result is UTC time with millisecond precision.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        JsonObject timestamp = new JsonObject();
        timestamp.put("$date", nowAsISO);
        return timestamp;
    }
}
