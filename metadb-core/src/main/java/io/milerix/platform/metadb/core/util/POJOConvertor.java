package io.milerix.platform.metadb.core.util;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import java.io.IOException;

import org.mongojack.MongoJsonMappingException;
import org.mongojack.internal.MongoJackModule;
import org.mongojack.internal.object.BsonObjectGenerator;
import org.mongojack.internal.object.BsonObjectTraversingParser;

/**
 * POJOConvertor
 * Converts between POJOs and MongoDB DBObjects using an ObjectMapper configured by
 * {@link org.mongojack.internal.MongoJackModule}.
 */
public class POJOConvertor {
    /**
     * One mapper is shared by all calls. It is configured once here and only read afterwards,
     * which Jackson allows across threads.
     */
    private static final ObjectMapper DEFAULT_OBJECT_MAPPER =
            MongoJackModule.configure(new ObjectMapper());

    /**
     * Converts a POJO to a MongoDB DBObject.
     *
     * @param object The object to convert.
     * @param <T>    The type of the object to convert.
     * @return The converted object, or null if the given object is null.
     * @throws com.mongodb.MongoException if there is an exception during serialization
     */
    public static <T> DBObject convertToBasicDbObject(T object) throws MongoException {
        // A null input gives null rather than an empty DBObject.
        if (object == null) return null;
        ObjectMapper objectMapper = DEFAULT_OBJECT_MAPPER;
        BsonObjectGenerator generator = new BsonObjectGenerator();
        try {
            objectMapper.writeValue(generator, object);
        } catch (JsonMappingException jsonException) {
            throw new MongoJsonMappingException(jsonException);
        } catch (IOException ioException) {
            throw new MongoException("Unknown error occurred converting object to BSON", ioException);
        }
        return generator.getDBObject();
    }

    /**
     * Converts a MongoDB DBObject to a POJO.
     *
     * @param dbObject The object to convert.
     * @param clazz    The type information for the object to convert.
     * @param <S>      The type information for the object to convert.
     * @return The converted object, or null if the given object is null.
     * @throws com.mongodb.MongoException if there is an exception during deserialization
     */
    public static <S> S convertFromDbObject(DBObject dbObject, Class<S> clazz) throws MongoException {
        // A null document gives null, so callers must handle a null result.
        if (dbObject == null) return null;
        try {
            ObjectMapper objectMapper = DEFAULT_OBJECT_MAPPER;
            // Both exception paths below rethrow as MongoException subtypes. Callers therefore see
            // only unchecked Mongo exceptions.
            return objectMapper.readValue(new BsonObjectTraversingParser(null, dbObject, objectMapper), clazz);
        } catch (JsonMappingException jsonException) {
            throw new MongoJsonMappingException(jsonException);
        } catch (IOException ioException) {
            throw new MongoException("Unknown error occurred converting BSON to object", ioException);
        }
    }
}
