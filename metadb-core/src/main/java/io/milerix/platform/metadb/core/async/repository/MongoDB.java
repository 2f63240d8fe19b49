/*
 * Maps each MetaDB operation onto the single Vert.x MongoClient held by MongoDBClient. Each method
 * first casts the Query to the subtype it expects, so a wrong subtype throws ClassCastException to
 * the caller before any database call. The method then calls the client and, in the callback,
 * passes the raw result on or wraps it in a small JsonObject with a message and counts or ids.
 * Most failures go through handleDBException. The methods bulkInsert, distinct and runCommand
 * instead fail the handler with the raw cause and rethrow synchronous errors as IWException.
 */
package io.milerix.platform.metadb.core.async.repository;

import com.mongodb.MongoCommandException;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.metadb.core.async.model.query.BulkInsertQuery;
import io.milerix.platform.metadb.core.async.model.query.CollectionQuery;
import io.milerix.platform.metadb.core.async.model.query.CommandQuery;
import io.milerix.platform.metadb.core.async.model.query.DeleteQuery;
import io.milerix.platform.metadb.core.async.model.query.DistinctQuery;
import io.milerix.platform.metadb.core.async.model.query.FindQuery;
import io.milerix.platform.metadb.core.async.model.query.InsertQuery;
import io.milerix.platform.metadb.core.async.model.query.Query;
import io.milerix.platform.metadb.core.async.model.query.UpdateQuery;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.BulkOperation;
import io.vertx.ext.mongo.FindOptions;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.mongo.UpdateOptions;
import io.vertx.ext.mongo.WriteOption;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDB implements MetaDB {

  private final Logger LOGGER = LoggerFactory.getLogger(MongoDB.class);
  /**
   * Set to the process-wide client, so every MongoDB instance shares one connection pool.
   */
  private MongoClient mongo;

  public MongoDB() {
    mongo = MongoDBClient.getInstance();
  }

  /**
   * Completes with a JsonArray of matching documents, either from one options-driven query or by
   * collecting a stream of all matches.
   */
  @Override
  public void find(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    FindQuery findQuery = (FindQuery) query;
    // Non-empty options such as a limit, sort or projection take this path; null or empty options
    // fall through to the streamed read with default FindOptions.
    if (findQuery.getOptions() != null && findQuery.getOptions().size() != 0) {
      LOGGER.debug("finding with options ...");
      mongo.findWithOptions(
              findQuery.getCollection(),
              findQuery.getQuery(),
              new FindOptions(findQuery.getOptions()),
              res -> {
                if (res.succeeded()) {
                  // A null result is replaced by an empty array, so callers get an array on both
                  // paths.
                  if (res.result() != null) {
                    asyncResultHandler.handle(Future.succeededFuture(res.result()));
                  } else {
                    asyncResultHandler.handle(Future.succeededFuture(new JsonArray()));
                  }
                } else {
                  LOGGER.error("Failed to execute find query", res.cause());
                  handleDBException(asyncResultHandler, res.cause());
                }
              });
    } else {
      LOGGER.debug("invoking bulk find ...");
      // Filled by the data handler one document at a time and handed to the caller only when the
      // stream ends.
      JsonArray result = new JsonArray();
      // The stream starts reading when its handler is set, so the end handler is set before it.
      mongo.findBatchWithOptions(findQuery.getCollection(), findQuery.getQuery(), new FindOptions())
          .exceptionHandler(exc -> {
              LOGGER.error("Failed to execute find query", exc);
              handleDBException(asyncResultHandler, exc);
          })
          .endHandler((v) -> asyncResultHandler.handle(Future.succeededFuture(result)))
          .handler(result::add);
    }
  }

  /**
   * Save inserts a document without _id and replaces one with an existing _id. The driver returns
   * the new id only for an insert, so a replace yields a response without _id but with the same
   * message.
   */
  @Override
  public void save(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    InsertQuery insertQuery = (InsertQuery) query;
    mongo.saveWithOptions(insertQuery.getCollection(), insertQuery.getInsert(), WriteOption.ACKNOWLEDGED, res -> {
      if (res.succeeded()) {
        JsonObject response = new JsonObject().put("message", "Successfully inserted");
        // Add _id only when the save returned one
        if (res.result() != null) {
          // With useObjectId set in MongoDBClient, the id comes back as a hex string, so it is
          // wrapped in $oid form. For example, "abc" becomes {"_id":{"$oid":"abc"}}.
          response.put("_id", new JsonObject().put("$oid", res.result()));
        }
        asyncResultHandler.handle(Future.succeededFuture(response));
      } else {
        LOGGER.error("Failed to execute save query", res.cause());
        handleDBException(asyncResultHandler, res.cause());
      }
    });
  }

  /**
   * The set document is always wrapped in $set, so this call can only assign fields and never
   * replaces the whole document or uses other update operators.
   */
  @Override
  public void update(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    UpdateQuery updateQuery = (UpdateQuery) query;
    UpdateOptions options = new UpdateOptions(updateQuery.getOptions());
    mongo.updateCollectionWithOptions(
        updateQuery.getCollection(),
        updateQuery.getQuery(),
        new JsonObject().put("$set", updateQuery.getSet()),
        options,
        res -> {
          if (res.succeeded()) {
            // For example, matching 3 documents and changing 2 yields doc_matched 3 and
            // doc_modified 2, and doc_upserted_id stays null unless the options caused an upsert.
            JsonObject response = new JsonObject().put("message", "Successfully updated")
                .put("doc_matched", res.result().getDocMatched())
                .put("doc_modified", res.result().getDocModified())
                .put("doc_upserted_id", res.result().getDocUpsertedId());
            asyncResultHandler.handle(Future.succeededFuture(response));
          } else {
            LOGGER.error("Failed to execute update query", res.cause());
            handleDBException(asyncResultHandler, res.cause());
          }
        });
  }

  @Override
  public void insert(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    InsertQuery insertQuery = (InsertQuery) query;
    mongo.insertWithOptions(insertQuery.getCollection(), insertQuery.getInsert(), WriteOption.ACKNOWLEDGED, res -> {
      if (res.succeeded()) {
        // When the driver returns no id, the document's own _id is reported, so the document must
        // carry one in that case. A plain id is wrapped as {"$oid": ...}; one given as {"$oid": ...}
        // is reported as it is.
        Object givenId = res.result() != null ? null : insertQuery.getInsert().getValue("_id");
        // Traced cases: driver id "abc" gives {"$oid":"abc"}; no driver id and _id {"$oid":"x"}
        // gives {"$oid":"x"}; no driver id and _id 42 gives {"$oid":"42"}.
        JsonObject response = new JsonObject().put("message", "Successfully inserted")
            .put("_id", givenId instanceof JsonObject ? givenId : new JsonObject().put("$oid", res.result() != null ?
                    res.result() :
                    givenId.toString())
            );
        asyncResultHandler.handle(Future.succeededFuture(response));
      } else {
        LOGGER.error("Failed to execute insert query", res.cause());
        handleDBException(asyncResultHandler, res.cause());
      }
    });
  }

  /**
   * The multi flag decides whether every matching document is deleted or only the first match.
   * Both paths answer with the same shape, so on the single path removed_count is 0 or 1.
   */
  @Override
  public void remove(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    DeleteQuery deleteQuery = (DeleteQuery) query;
    if (deleteQuery.isMulti()) {
      mongo.removeDocumentsWithOptions(deleteQuery.getCollection(), deleteQuery.getQuery(), WriteOption.ACKNOWLEDGED, res -> {
        if (res.succeeded()) {
          JsonObject response = new JsonObject().put("message", "Successfully deleted")
              .put("removed_count", res.result().getRemovedCount());
          asyncResultHandler.handle(Future.succeededFuture(response));
        } else {
          LOGGER.error(String.format("Failed to delete documents in collection '%s'", deleteQuery.getCollection()),
                  res.cause());
          handleDBException(asyncResultHandler, res.cause());
        }
      });
    } else {
      mongo.removeDocumentWithOptions(deleteQuery.getCollection(), deleteQuery.getQuery(), WriteOption.ACKNOWLEDGED, res -> {
        if (res.succeeded()) {
          JsonObject response = new JsonObject().put("message", "Successfully deleted")
              .put("removed_count", res.result().getRemovedCount());
          asyncResultHandler.handle(Future.succeededFuture(response));
        } else {
          LOGGER.error(String.format("Failed to delete document in collection '%s'", deleteQuery.getCollection()),
                  res.cause());
          handleDBException(asyncResultHandler, res.cause());
        }
      });
    }
  }

  /**
   * Reuses FindQuery but reads only its collection and filter, so any find options are ignored.
   * For example, 7 matches give {"count":7}.
   */
  @Override
  public void count(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    FindQuery countQuery = (FindQuery) query;
    mongo.count(countQuery.getCollection(), countQuery.getQuery(), res -> {
      if (res.succeeded()) {
        JsonObject response = new JsonObject().put("count", res.result());
        asyncResultHandler.handle(Future.succeededFuture(response));
      } else {
        LOGGER.error("Failed to perform count query", res.cause());
        handleDBException(asyncResultHandler, res.cause());
      }
    });
  }

  @Override
  public void getCollections(Handler<AsyncResult<Object>> asyncResultHandler) {
    // The result is passed on unwrapped, as the list of collection names.
    mongo.getCollections(res -> {
      if (res.succeeded()) {
        asyncResultHandler.handle(Future.succeededFuture(res.result()));
      } else {
        LOGGER.error("Failed to get collections", res.cause());
        handleDBException(asyncResultHandler, res.cause());
      }
    });
  }

  /**
   * The response echoes the collection name. A server refusal arrives through handleDBException as
   * its message text.
   */
  @Override
  public void createCollection(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    CollectionQuery collectionQuery = (CollectionQuery) query;
    mongo.createCollection(collectionQuery.getCollection(), res -> {
      if (res.succeeded()) {
        JsonObject response = new JsonObject().put("message", String.format("Successfully created '%s' collection",
                collectionQuery.getCollection()));
        asyncResultHandler.handle(Future.succeededFuture(response));
      } else {
        LOGGER.error(String.format("Failed to create collection '%s'", collectionQuery.getCollection()), res.cause());
        handleDBException(asyncResultHandler, res.cause());
      }
    });
  }

  @Override
  public void bulkInsert(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    BulkInsertQuery bulkInsertQuery = (BulkInsertQuery) query;
    final List<BulkOperation> bulkOperationList = new ArrayList<>();
    // Each element must be a JsonObject, which becomes one insert operation. A different element
    // throws ClassCastException here, outside the try, before anything is written.
    bulkInsertQuery.getBulkOperations().forEach(operation -> bulkOperationList.add(BulkOperation.createInsert(
        (JsonObject) operation)));
    try {
      LOGGER.debug("Executing Bulk Insert ...");
      mongo.bulkWrite(bulkInsertQuery.getCollection(), bulkOperationList,
                  asyncResult -> {
                    if (asyncResult.succeeded()) {
                      // Success carries a null result, so callers get no inserted ids or counts
                      // from a bulk insert.
                      asyncResultHandler.handle(Future.succeededFuture());
                    } else {
                      LOGGER.error("Failed in executing bulk insert query",
                              asyncResult.cause());
                      asyncResultHandler.handle(Future.failedFuture(asyncResult.cause()));
                    }
                  });
    } catch (Exception ex) {
      LOGGER.error("Failed in executing bulk insert query", ex.getMessage(), ex);
      throw new IWException(ex.getMessage(), ex);
    }
  }

  @Override
  public void distinct(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    DistinctQuery distinctQuery = (DistinctQuery) query;
    try {
      LOGGER.debug("Executing distinct command ...");
      // No filter is passed, so distinct values come from the whole collection. The String class
      // name tells the client to read the values as strings.
      mongo.distinct(distinctQuery.getCollection(),
              distinctQuery.getFieldName(),
              String.class.getName(),
              asyncResult -> {
                if (asyncResult.succeeded()) {
                  JsonArray resArr = asyncResult.result();
                  asyncResultHandler.handle(Future.succeededFuture(resArr));
                } else {
                  LOGGER.error("Failed in executing distinct query", asyncResult.cause());
                  asyncResultHandler.handle(Future.failedFuture(asyncResult.cause()));
                }
              });

    } catch (Exception ex) {
      LOGGER.error("Failed in executing distinct query");
      throw new IWException(ex.getMessage(), ex);
    }
  }

  @Override
  public void runCommand(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    CommandQuery commandQuery = (CommandQuery) query;
    try {
      mongo.runCommand(commandQuery.getCommandName(), commandQuery.getCommand(),
          asyncResult -> {
            LOGGER.info("Executing Run Command ...");
            if (asyncResult.succeeded()) {
              JsonObject resObj = new JsonObject();
              // The raw command reply is nested under "result" instead of being returned at the
              // top level.
              resObj.put("result", asyncResult.result());
              asyncResultHandler.handle(Future.succeededFuture(resObj));
            } else {
              LOGGER.info("Failed in executing query", asyncResult.cause());
              asyncResultHandler.handle(Future.failedFuture(asyncResult.cause()));
            }
          });
    } catch (Exception ex) {
      LOGGER.info("Failed in executing query", ex.getMessage(), ex);
      throw new IWException(ex.getMessage(), ex);
    }
  }

  @Override
  public void dropCollection(Query query, Handler<AsyncResult<Object>> asyncResultHandler) {
    CollectionQuery collectionQuery = (CollectionQuery) query;
    mongo.dropCollection(collectionQuery.getCollection(), res -> {
      if (res.succeeded()) {
        JsonObject response = new JsonObject().put("message", String.format("Successfully dropped '%s' collection",
                collectionQuery.getCollection()));
        asyncResultHandler.handle(Future.succeededFuture(response));
      } else {
        LOGGER.error(String.format("Failed to drop collection '%s'", collectionQuery.getCollection()), res.cause());
        handleDBException(asyncResultHandler, res.cause());
      }
    });
  }

  /**
   * A MongoCommandException is reduced to its server error message, so callers receive a failure
   * carrying only that text, without the error code or exception type. Every other Throwable is
   * passed on unchanged.
   */
  private void handleDBException(Handler<AsyncResult<Object>> asyncResultHandler, Throwable res) {
    if (res instanceof MongoCommandException) {
      asyncResultHandler.handle(Future.failedFuture(((MongoCommandException) res).getErrorMessage()));
    } else {
      asyncResultHandler.handle(Future.failedFuture(res));
    }
  }
}
