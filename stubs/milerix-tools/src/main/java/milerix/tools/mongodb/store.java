package milerix.tools.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.util.MongoConnectionUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's tools library (not served anywhere): MetaDB reads and writes through
 * the legacy driver API, with only the members this project calls. It connects with the metadb
 * settings of conf.properties; the empty database name means the metadb database.
 */
public class store {

    private static MongoClient client;

    private final DB db;

    public store(String dbName) {
        this.db = database(dbName);
    }

    private static synchronized DB database(String dbName) {
        if (client == null) {
            client = new MongoClient(new MongoClientURI(MongoConnectionUtil.getMongoURI(MongoConnectionUtil.getMongoClientConf())));
        }
        return client.getDB(StringUtils.isEmpty(dbName) ? IWConf.getStaticConf().getString("metadbName") : dbName);
    }

    public static DBCollection collection(String collection) {
        return database("").getCollection(collection);
    }

    public static DBObject findOne(String collection, DBObject query) {
        return collection(collection).findOne(query);
    }

    public static void set(String collection, DBObject fields, DBObject query) {
        collection(collection).update(query, new BasicDBObject("$set", fields));
    }

    public Iterable<DBObject> find(String collection, DBObject query) {
        return db.getCollection(collection).find(query);
    }

    public void update(String collection, DBObject update, DBObject query, boolean upsert) {
        db.getCollection(collection).update(query, update, upsert, false);
    }

    public void remove(String collection, DBObject query) {
        db.getCollection(collection).remove(query);
    }

    public void insert(String collection, DBObject document) {
        db.getCollection(collection).insert(document);
    }
}
