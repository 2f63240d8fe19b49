/*
 * Jackson deserializer that reads the current JSON value as a tree and builds a BSON ObjectId from
 * the text under its "$oid" key, returning null when no tree is read or that key is absent.
 */
package io.milerix.platform.metadb.core.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.bson.types.ObjectId;

public class ObjectIdDeserializer extends JsonDeserializer<ObjectId> {
    @Override
    public ObjectId deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode n = p.readValueAsTree();
        if (n == null) {
            return null;
        }
        if (n.get("$oid") == null) {
            return null;
        }
        // Text that is not a valid ObjectId hex form makes the constructor throw instead of
        // returning null.
        String hexString = n.get("$oid").textValue();
        ObjectId objectId = new ObjectId(hexString);
        return objectId;
    }
}
