package milerix.tools.config;

import com.mongodb.DBCollection;

import milerix.tools.mongodb.store;

/**
 * Stand-in for the maker's tools library (not served anywhere): hands out MetaDB collections
 * through the legacy driver API, with only the members this project calls.
 */
public class MongoDBUtil {

    private static final MongoDBUtil INSTANCE = new MongoDBUtil();

    public static MongoDBUtil instance() {
        return INSTANCE;
    }

    public DBCollection getCollection(String name) {
        return store.collection(name);
    }
}
