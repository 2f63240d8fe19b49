/*
 * Exercises the MetaDB store against the shared in-process MongoStandIn in two ways. One is the
 * synchronous service from MetaDBServiceFactory together with IWMetaDBUtil. The other is the
 * asynchronous MetaDBServiceImpl, whose callbacks the call helper turns into blocking results. The
 * database is shared across test methods: tables, users and entity_configs are emptied before
 * every test, and the iw_metering test clears its own collection first. Results are read back as
 * JSON, with ids and dates in extended JSON form.
 */
package io.milerix.platform.metadb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mongodb.BasicDBObject;

import io.milerix.platform.metadb.core.async.model.query.BulkInsertQuery;
import io.milerix.platform.metadb.core.async.model.query.CommandQuery;
import io.milerix.platform.metadb.core.async.model.query.DistinctQuery;
import io.milerix.platform.metadb.core.async.model.query.FindQuery;
import io.milerix.platform.metadb.core.async.model.query.InsertQuery;
import io.milerix.platform.metadb.core.async.model.query.Query;
import io.milerix.platform.metadb.core.async.service.MetaDBService;
import io.milerix.platform.metadb.core.async.service.MetaDBServiceImpl;
import io.milerix.platform.metadb.core.model.DBDelete;
import io.milerix.platform.metadb.core.model.DBUpdate;
import io.milerix.platform.metadb.core.model.entities.billing.Metering;
import io.milerix.platform.metadb.core.sync.service.MetaDBServiceFactory;
import io.milerix.platform.metadb.core.sync.store.DBCursor;
import io.milerix.platform.metadb.core.util.IWMetaDBUtil;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sync store (MetaDBServiceFactory, IWMetaDBUtil) and the async service calls of the config and engagement
 * metrics services, against the in-process MongoDB stand-in.
 */
public class MetaDBStoreTest {
    /**
     * Fetched once, after MongoStandIn.shared() has run, and reused by every test.
     */
    private static io.milerix.platform.metadb.core.sync.service.MetaDBService sync;

    @BeforeClass
    public static void connect() throws Exception {
        // Called first so the shared server is running before the service is obtained.
        MongoStandIn.shared();
        sync = MetaDBServiceFactory.getMetaDBService();
    }

    @Before
    public void emptyDatabase() {
        // An empty filter deletes every document, leaving the collections in place but empty.
        sync.delete("tables", new JsonObject());
        sync.delete("users", new JsonObject());
        sync.delete("entity_configs", new JsonObject());
    }

    @Test
    public void syncJsonCallsInsertFindUpdateAndDelete() {
        // insert returns the new _id as an ObjectId. createdAt is given as {"$date": 0} so it is
        // stored as a date, and rows as a long.
        ObjectId id = sync.insert("tables", new JsonObject().put("name", "orders").put("source", "s1")
                .put("createdAt", new JsonObject().put("$date", 0L)).put("rows", 5L));
        sync.insert("tables", new JsonObject().put("name", "items").put("source", "s2"));

        // The filter matches only the s1 document, so the cursor holds one result, projected to
        // _id, createdAt and rows.
        DBCursor cursor = sync.find(new JsonObject().put("source", "s1"), Arrays.asList("_id", "createdAt", "rows"), "tables");
        JsonObject found = cursor.next();
        assertFalse(cursor.hasNext());
        cursor.close();
        // Documents come back as relaxed extended JSON: the ObjectId as {"$oid": hex}, date 0 as
        // ISO text, and the long as a plain number.
        assertEquals(id.toHexString(), found.getJsonObject("_id").getString("$oid"));
        assertEquals("1970-01-01T00:00:00Z", found.getJsonObject("createdAt").getString("$date"));
        assertEquals(5L, (long) found.getLong("rows"));

        // The last argument is upsert. false here changes the existing orders document to rows 6.
        // true on the next line inserts a document for the unmatched name fresh.
        sync.update("tables", new JsonObject().put("name", "orders"), new JsonObject().put("$set", new JsonObject().put("rows", 6)), false);
        sync.update("tables", new JsonObject().put("name", "fresh"), new JsonObject().put("$set", new JsonObject().put("rows", 1)), true);
        // An _id filter in {"$oid": hex} form matches the stored ObjectId.
        assertEquals(6, (int) sync.findOne(new JsonObject().put("_id", new JsonObject().put("$oid", id.toHexString())), null, "tables").getInteger("rows"));
        assertEquals(1, (int) sync.findOne(new JsonObject().put("name", "fresh"), null, "tables").getInteger("rows"));

        // Deleting by source s2 removes the items document; findOne then gives null rather than
        // throwing.
        sync.delete("tables", new JsonObject().put("source", "s2"));
        assertNull(sync.findOne(new JsonObject().put("name", "items"), null, "tables"));
    }

    @Test
    public void syncBulkOperationsApplyTheDeletes() {
        sync.delete("iw_metering", new JsonObject());
        sync.insert("iw_metering", new JsonObject().put("status", "billed"));
        sync.insert("iw_metering", new JsonObject().put("status", "open"));

        // One bulk call carries a delete and an update against Metering's collection, which the
        // checks below read as iw_metering. Afterwards the open document still matches by status
        // and has price 2, so the update adds the field rather than replacing the document.
        sync.bulkOperations(Arrays.asList(new DBDelete<>().setQueryObj(new BasicDBObject("status", "billed")),
                new DBUpdate<>().setQueryObj(new BasicDBObject("status", "open")).setObj(new BasicDBObject("price", 2))), Metering.class);

        assertNull(sync.findOne(new JsonObject().put("status", "billed"), null, "iw_metering"));
        assertEquals(2, (int) sync.findOne(new JsonObject().put("status", "open"), null, "iw_metering").getInteger("price"));
    }

    @Test
    public void entityConfigHistoryRecordsTheUsersId() throws Exception {
        // The user is inserted through the async service with a string _id. The history update
        // finds the user by the profile email passed below and records that _id as createdBy.
        call((s, h) -> s.insert(new InsertQuery().setCollection("users").setInsert(new JsonObject()
                .put("_id", "user-ana").put("profile", new JsonObject().put("email", "ana@milerix.io"))), h));
        sync.insert("entity_configs", new JsonObject().put("entityType", "table").put("key", "spark.cores").put("value", "2")
                .put("isActive", true).put("history", new JsonArray()));
        JsonObject query = new JsonObject().put("key", "spark.cores");

        // The query selects the config, and the second argument carries the acting user's email.
        // The history entry copies the config's current value, "2".
        IWMetaDBUtil.updateHistoryOfEntityConfigs(query, new JsonObject().put("email", "ana@milerix.io"));

        JsonObject entry = sync.findOne(query, null, "entity_configs").getJsonArray("history").getJsonObject(0);
        assertEquals("user-ana", entry.getString("createdBy"));
        assertEquals("2", entry.getString("value"));
    }

    /**
     * Runs one async call on a new MetaDBServiceImpl and blocks up to 30 seconds. A failed
     * AsyncResult surfaces from get as an ExecutionException wrapping its cause, and a call that
     * never answers ends in TimeoutException.
     */
    private static Object call(BiConsumer<MetaDBService, Handler<AsyncResult<Object>>> call) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        call.accept(new MetaDBServiceImpl(), ar -> {
            if (ar.succeeded()) result.complete(ar.result()); else result.completeExceptionally(ar.cause());
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void asyncFindWithoutOptionsStreamsTheMatches() throws Exception {
        sync.insert("tables", new JsonObject().put("name", "orders").put("source", "s1"));
        Query query = new FindQuery().setCollection("tables").setQuery(new JsonObject().put("source", "s1"));
        // A find without options answers with a JsonArray of all matches.
        assertEquals("orders", ((JsonArray) call((s, h) -> s.find(query, h))).getJsonObject(0).getString("name"));
    }

    @Test
    public void asyncBulkInsertDistinctCountAggregateAndDrop() throws Exception {
        JsonArray docs = new JsonArray().add(new JsonObject().put("kind", "a").put("n", 1))
                .add(new JsonObject().put("kind", "b").put("n", 2)).add(new JsonObject().put("kind", "a").put("n", 3));
        // Three documents: two of kind a with n 1 and 3, and one of kind b with n 2.
        call((s, h) -> s.bulkInsert(new BulkInsertQuery().setCollection("em_scratch").setBulkOperations(docs), h));

        JsonArray kinds = (JsonArray) call((s, h) -> s.distinct(new DistinctQuery().setCollection("em_scratch").setFieldName("kind"), h));
        // distinct returns each value once, so a and b give 2.
        assertEquals(2, kinds.size());
        Query countA = new FindQuery().setCollection("em_scratch").setQuery(new JsonObject().put("kind", "a"));
        assertEquals(2L, (long) ((JsonObject) call((s, h) -> s.count(countA, h))).getLong("count"));

        // A raw aggregate command that groups by kind summing n, then sorts by _id ascending. The
        // first batch therefore starts with kind a, whose total is 1 + 3 = 4. The empty cursor
        // document asks for a cursor-style reply.
        JsonObject aggregate = new JsonObject().put("aggregate", "em_scratch").put("cursor", new JsonObject())
                .put("pipeline", new JsonArray().add(new JsonObject().put("$group", new JsonObject().put("_id", "$kind")
                        .put("total", new JsonObject().put("$sum", "$n")))).add(new JsonObject().put("$sort", new JsonObject().put("_id", 1))));
        // runCommand puts the server's reply under result, and the aggregate reply holds the
        // documents in cursor.firstBatch.
        JsonObject reply = ((JsonObject) call((s, h) -> s.runCommand(new CommandQuery().setCommandName("aggregate").setCommand(aggregate), h)))
                .getJsonObject("result");
        assertEquals(4, (int) reply.getJsonObject("cursor").getJsonArray("firstBatch").getJsonObject(0).getInteger("total"));

        // em_scratch is not among the collections emptied before each test, so it is dropped here,
        // and the collection list is checked for its absence.
        call((s, h) -> s.dropCollection(new io.milerix.platform.metadb.core.async.model.query.CollectionQuery().setCollection("em_scratch"), h));
        assertFalse(((java.util.List<?>) call(MetaDBService::getCollections)).contains("em_scratch"));
    }
}
