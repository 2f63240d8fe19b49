package io.milerix.platform.common.util;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.encryption.EncryptionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class MongoConnectionUtil {

    public static String getMongoURI(Properties mongoClientConf) {
        String metaDBIP = mongoClientConf.getProperty("metadbip");
        String metaDBUserName = mongoClientConf.getProperty("metadbUserName");
        String metaDBPassword = EncryptionUtil.decryptPassword(mongoClientConf.getProperty("metadbPassword"));
        String metaDBName = mongoClientConf.getProperty("metadbName");
        String metaDBConnectionOptions = mongoClientConf.getProperty("metadb_connection_options", "");

        StringBuilder mongoDBURI = new StringBuilder();
        mongoDBURI.append(String.format("mongodb://%s:%s@%s/?authSource=%s", encodeCredential(metaDBUserName), encodeCredential(metaDBPassword), metaDBIP, metaDBName));
        // Options are joined with & because the query part already begins with authSource. They
        // are appended without encoding, and a missing or empty value leaves the URI as it is.
        if (!StringUtils.isEmpty(metaDBConnectionOptions)) {
            mongoDBURI.append(String.format("&%s", metaDBConnectionOptions));
        }
        return mongoDBURI.toString();
    }
    /**
     * A new client is opened on every call and closed in finally, even when the lookup fails. Any
     * exception is rethrown wrapped in RuntimeException, and the result is null when no document
     * matches.
     */
    public static final DBObject getConfigs(String collectionName, DBObject query) {
        MongoClient client = null;
        try {
            MongoClientURI uri = new MongoClientURI(MongoConnectionUtil.getMongoURI(getMongoClientConf()));
            client = new MongoClient(uri);
            DB db = client.getDB(IWConf.getStaticConf().getString("metadbName"));
            return db.getCollection(collectionName).findOne(query);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public static Properties getMongoClientConf() {
        Properties mongoClientConf = new Properties();
        // A host list such as [h1, h2] becomes "h1,h2", which is the form the URI needs.
        List<Object> metaDBHostList = IWConf.getStaticConf().getList("metadbip");
        String metDBHosts = StringUtils.join(metaDBHostList, ",");
        putIfNotNull(mongoClientConf, "metadbip", metDBHosts);
        putIfNotNull(mongoClientConf, "metadbUserName", IWConf.getStaticConf().getString("metadbUserName"));
        putIfNotNull(mongoClientConf, "metadbPassword", IWConf.getStaticConf().getString("metadbPassword"));
        putIfNotNull(mongoClientConf, "metadbName", IWConf.getStaticConf().getString("metadbName"));
        putIfNotNull(mongoClientConf, "metadb_connection_options", IWConf.getStaticConf().getString("metadb_connection_options"));
        putIfNotNull(mongoClientConf, "quartzMetadbName", IWConf.getStaticConf().getString("quartzMetadbName"));
        return mongoClientConf;
    }

    /**
     * Same steps as getMongoURI, except that authSource comes from quartzMetadbName instead of
     * metadbName.
     */
    public static String getQuartzMongoURI(Properties mongoProperties)
    {
        String metaDBIP = mongoProperties.getProperty("metadbip");
        String metaDBUserName = mongoProperties.getProperty("metadbUserName");
        String metaDBPassword = EncryptionUtil.decryptPassword(mongoProperties.getProperty("metadbPassword"));
        String metaDBName = mongoProperties.getProperty("quartzMetadbName");
        String metaDBConnectionOptions = mongoProperties.getProperty("metadb_connection_options", "");
        StringBuilder mongoDBURI = new StringBuilder();
        mongoDBURI.append(String.format("mongodb://%s:%s@%s/?authSource=%s", encodeCredential(metaDBUserName), encodeCredential(metaDBPassword), metaDBIP, metaDBName));
        if (!StringUtils.isEmpty(metaDBConnectionOptions))
        {
            mongoDBURI.append(String.format("&%s", metaDBConnectionOptions));
        }

        return mongoDBURI.toString();
    }
    /**
     * Percent-encoding keeps characters such as @, : or / in a user name or password from being
     * read as URI delimiters; null is returned unchanged.
     */
    private static String encodeCredential(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The check is needed because Properties, being a Hashtable, throws NullPointerException on a
     * null value, so settings that are absent are simply left out.
     */
    private static void putIfNotNull(Properties conf, String confName, Object value) {
        if (conf != null && value != null) {
            conf.put(confName, value);
        }
    }
}
