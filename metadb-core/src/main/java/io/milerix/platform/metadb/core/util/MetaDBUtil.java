/*
 * Resolves the store collection name from an entity class's StoreTable annotation, and builds JSON
 * writer settings for rendering BSON as plain JSON.
 */
package io.milerix.platform.metadb.core.util;

import io.milerix.platform.common.exception.MetaDBCommunicationException;
import io.milerix.platform.metadb.core.annotation.StoreTable;
import io.milerix.platform.metadb.core.model.entities.BaseDocument;

import org.bson.json.JsonWriterSettings;
import org.bson.json.StrictJsonWriter;

public class MetaDBUtil {
    public static <T extends BaseDocument> String getCollectionName(Class<T> aClass) {
        StoreTable storeTable = aClass.getAnnotation(StoreTable.class);
        if (storeTable != null && storeTable.name() != null) {
            return storeTable.name();
        } else {
            // A class without StoreTable fails here instead of falling back to a derived name.
            throw new MetaDBCommunicationException(
                    String.format("Collection name not found for entity '%s'.", aClass));
        }
    }

    /**
     * Writes 64-bit integers as bare numbers rather than wrapped objects, and dates as a quoted
     * string of their millisecond value, so 1500 becomes "1500".
     */
    public static JsonWriterSettings getJsonWriterSettings() {
        return JsonWriterSettings.builder()
                .int64Converter((Long value, StrictJsonWriter writer) -> writer.writeNumber(value.toString()))
                .dateTimeConverter((Long value, StrictJsonWriter writer) -> writer.writeString(value.toString()))
                .build();
    }
}
