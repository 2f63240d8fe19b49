/*
 * Declares the database operations offered to callers, in three styles: raw MongoDB DBObject calls
 * that name a table, Vert.x JsonObject variants, and typed calls over BaseDocument subclasses
 * identified by their Class. Each typed call has an overload that also takes a Transaction. Every
 * method can throw DBOperationException. The bulk calls take the core.model DBOperation type
 * imported here, not the sync.model interface of the same name. Instances come from
 * MetaDBServiceFactory.
 */
package io.milerix.platform.metadb.core.sync.service;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import io.milerix.platform.metadb.core.exception.DBOperationException;
import io.milerix.platform.metadb.core.model.DBOperation;
import io.milerix.platform.metadb.core.model.entities.BaseDocument;
import io.milerix.platform.metadb.core.sync.store.Transaction;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.bson.types.ObjectId;

public interface MetaDBService {

    /**
     * The untyped calls name the collection by tableName, and insert hands back an ObjectId.
     */
    ObjectId insert(String tableName, DBObject doc) throws DBOperationException;
    /**
     * find selects the documents and update describes the change; multi has no default, so every
     * caller must choose it explicitly.
     */
    ObjectId update(String tableName, DBObject find, DBObject update, boolean multi) throws DBOperationException;
    /**
     * Unlike update, set takes no multi flag, so callers that need that choice use update.
     */
    ObjectId set(String tableName, DBObject find, DBObject update) throws DBOperationException;
    void delete(String tableName, DBObject query) throws DBOperationException;
    /**
     * Returns the driver's com.mongodb.DBCursor, which is a different type from the store cursor
     * returned by the JsonObject find overloads below.
     */
    DBCursor find(String tableName, DBObject query) throws DBOperationException;
    DBObject findOne(String tableName, DBObject query) throws DBOperationException;
    /**
     * Takes the id as a String, while insert and update return an ObjectId, so callers holding an
     * ObjectId must pass it as text.
     */
    DBObject findById(String tableName, String _id) throws DBOperationException;
    /**
     * Returns a boxed Long, so the declared type allows null.
     */
    Long count(String tableName, DBObject query) throws DBOperationException;

    /**
     * The JsonObject delete, update and insert mirror the DBObject versions for callers working
     * with Vert.x JSON, and none of them has a Transaction overload.
     */
    void delete(String tableName, JsonObject query) throws DBOperationException;
    ObjectId update(String tableName, JsonObject find, JsonObject update, boolean multi) throws DBOperationException;

    ObjectId insert(String tableName, JsonObject doc) throws DBOperationException;

    <T extends BaseDocument> void insert(T obj, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> void insert(T obj, Class<T> clazz, Transaction transaction) throws DBOperationException;
    <T extends BaseDocument> void insert(List<T> obj, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> void insert(List<T> obj, Class<T> clazz, Transaction transaction) throws DBOperationException;
    <T extends BaseDocument> void update(T query, T obj, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> void update(T query, T obj, Class<T> clazz, Transaction transaction) throws DBOperationException;
    <T extends BaseDocument> void delete(T obj, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> void delete(T obj, Class<T> clazz, Transaction transaction) throws DBOperationException;

    <T extends BaseDocument> List<T> find(T query, List<String> includeExclude, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> List<T> find(T query, List<String> includeExclude, Class<T> clazz, Transaction transaction) throws DBOperationException;
    <T extends BaseDocument> List<T> find(JsonObject query, List<String> includeExclude, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> List<T> find(JsonObject query, List<String> includeExclude, Class<T> clazz, Transaction transaction) throws DBOperationException;
    /**
     * Fully qualified because the short name DBCursor already refers to the driver class imported
     * above; this overload names the table by string rather than by a Class.
     */
    io.milerix.platform.metadb.core.sync.store.DBCursor find(JsonObject query, List<String> includeExclude, String tableName) throws DBOperationException;
    io.milerix.platform.metadb.core.sync.store.DBCursor find(JsonObject query, List<String> includeExclude, String tableName, Transaction transaction) throws DBOperationException;
    <T extends BaseDocument> T findOne(T query, List<String> includeExclude, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> T findOne(T query, List<String> includeExclude, Class<T> clazz, Transaction transaction) throws DBOperationException;
    /**
     * Returns a Vert.x JsonObject instead of a typed document, matching the tableName-based find
     * overloads.
     */
    JsonObject findOne(JsonObject query, List<String> includeExclude, String tableName) throws DBOperationException;
    JsonObject findOne(JsonObject query, List<String> includeExclude, String tableName, Transaction transaction) throws DBOperationException;

    <T extends BaseDocument> void bulkOperations(List<DBOperation> docs, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> void bulkOperations(List<DBOperation> docs, Class<T> clazz, Transaction transaction) throws DBOperationException;

    <T extends BaseDocument> List<T> graphLookup(String anchorId, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> List<T> graphLookup(String anchorId, Class<T> clazz, Transaction transaction) throws DBOperationException;

    <T extends BaseDocument> List<JsonObject> aggregate(String tableName, Class<T> clazz) throws DBOperationException;
    <T extends BaseDocument> List<T> aggregate(String tableName, Class<T> clazz, Transaction transaction) throws DBOperationException;

    /**
     * Table management takes only the table name and returns nothing, so failures are reported
     * only through DBOperationException.
     */
    void createTable(String tableName) throws DBOperationException;
    void truncateTable(String tableName) throws DBOperationException;
}
