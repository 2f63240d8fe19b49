package io.milerix.platform.metadb.core.repository;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Date;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

/**
 * The models' JSON is MongoDB extended JSON for ids and dates ({"$oid": hex}, {"$date": millis}), so a model is a
 * stored document (through Document.parse and Document.toJson) and still round-trips through any ObjectMapper.
 */
public class ExtendedJson {
    /**
     * Unknown properties are ignored, so a stored document with fields the model does not declare
     * still binds.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * Relaxed mode writes ObjectId as {"$oid": hex} and dates as {"$date": ...}. A date from 1970
     * through 9999 is written as ISO-8601 text rather than millis, which is why DateDeserializer
     * also parses text.
     */
    private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    /**
     * The document as a model; null for null.
     */
    public static <T> T fromDocument(Document document, Class<T> type) {
        // find(...).first() gives null when nothing matches, and that maps to null here rather
        // than to an exception.
        if (document == null) {
            return null;
        }
        try {
            return MAPPER.readValue(document.toJson(RELAXED), type);
        } catch (IOException e) {
            // The _id in the message identifies which stored document failed to bind. The checked
            // IOException is wrapped so callers need not declare it.
            throw new UncheckedIOException("Cannot read " + type.getSimpleName() + " from " + document.get("_id"), e);
        }
    }

    /**
     * The model as a document to store (null fields left out).
     */
    public static Document toDocument(Object model) {
        try {
            // Document.parse turns {"$oid"} and {"$date"} objects in the text back into BSON
            // ObjectId and date values, so the stored document carries typed ids and dates rather
            // than nested objects.
            return Document.parse(MAPPER.writeValueAsString(model));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes an ObjectId as {"$oid": "<24 hex characters>"}, the form Document.parse reads back as
     * an ObjectId.
     */
    public static class ObjectIdSerializer extends JsonSerializer<ObjectId> {
        @Override
        public void serialize(ObjectId value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            gen.writeStringField("$oid", value.toHexString());
            gen.writeEndObject();
        }
    }

    /**
     * Takes {"$oid": hex} or a plain hex string.
     */
    public static class ObjectIdDeserializer extends JsonDeserializer<ObjectId> {
        @Override
        public ObjectId deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // A bare string token is taken as the hex id itself. new ObjectId throws
            // IllegalArgumentException when the text is not a valid hex id.
            if (p.currentToken() == JsonToken.VALUE_STRING) {
                return new ObjectId(p.getText());
            }
            // Otherwise the parser is at an object start; reading it as a tree consumes the whole
            // object, and the $oid field supplies the hex.
            JsonNode node = p.readValueAsTree();
            return new ObjectId(node.get("$oid").asText());
        }
    }

    /**
     * Writes epoch milliseconds, e.g. new Date(0) as {"$date": 0}, which Document.parse turns into
     * a BSON date.
     */
    public static class DateSerializer extends JsonSerializer<Date> {
        @Override
        public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            gen.writeNumberField("$date", value.getTime());
            gen.writeEndObject();
        }
    }

    /**
     * Takes {"$date": millis | ISO-8601 text | {"$numberLong": text}} or plain epoch milliseconds.
     */
    public static class DateDeserializer extends JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // A plain integer token is taken as epoch milliseconds.
            if (p.currentToken() == JsonToken.VALUE_NUMBER_INT) {
                return new Date(p.getLongValue());
            }
            // Otherwise $date holds one of three forms. Relaxed output gives ISO text inside 1970
            // to 9999 and {"$numberLong": ...} outside it, while DateSerializer gives a number.
            JsonNode date = ((JsonNode) p.readValueAsTree()).get("$date");
            if (date.isNumber()) {
                return new Date(date.asLong());
            }
            if (date.isObject()) {
                return new Date(Long.parseLong(date.get("$numberLong").asText()));
            }
            // ISO-8601 instant text, e.g. "1970-01-01T00:00:00Z", parses to epoch millisecond 0.
            return Date.from(Instant.parse(date.asText()));
        }
    }
}
