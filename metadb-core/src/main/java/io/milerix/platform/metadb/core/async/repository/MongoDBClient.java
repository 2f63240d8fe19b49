/*
 * Builds one non-shared Vert.x MongoClient, with its own Vertx instance, during class
 * initialization from settings supplied by MongoConnectionUtil, and hands every caller that same
 * client.
 */
package io.milerix.platform.metadb.core.async.repository;

import io.milerix.platform.common.util.MongoConnectionUtil;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.MongoClient;

public class MongoDBClient {

  /**
   * The useObjectId flag makes the client store ids as ObjectIds and return them as hex strings,
   * which MongoDB wraps as $oid.
   */
  private static JsonObject configs = new JsonObject()
      .put("db_name", MongoConnectionUtil.getMongoClientConf().getProperty("metadbName"))
      .put("connection_string", MongoConnectionUtil.getMongoURI(MongoConnectionUtil.getMongoClientConf()))
      .put("useObjectId", true);

  private static final MongoClient instance = MongoClient.createNonShared(Vertx.vertx(), configs);

  public static MongoClient getInstance() {
    return instance;
  }
}
