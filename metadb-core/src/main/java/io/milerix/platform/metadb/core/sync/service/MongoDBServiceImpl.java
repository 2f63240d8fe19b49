/*
 * Reads and writes a MongoDB store through two driver APIs, behind the MetaDBService operations.
 * Calls that take a collection name and a DBObject or JsonObject go through the legacy
 * DBCollection from getDefaultDB(). Calls that take a BaseDocument class go through
 * MongoCollection from getDB(), with the collection name derived by MetaDBUtil.getCollectionName.
 * Where a Transaction is given, it is cast to MongoDBTransaction and its session is passed to
 * every driver call, so the work joins that session; null runs the call standalone. Documents read
 * back are written as JSON with MetaDBUtil's writer settings and mapped to the class through
 * Vert.x JsonObject.mapTo.
 */
package io.milerix.platform.metadb.core.sync.service;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.DeleteManyModel;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UpdateManyModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.util.JSON;

import io.milerix.platform.metadb.core.exception.DBOperationException;
import io.milerix.platform.metadb.core.model.DBDelete;
import io.milerix.platform.metadb.core.model.DBInsert;
import io.milerix.platform.metadb.core.model.DBOperation;
import io.milerix.platform.metadb.core.model.DBUpdate;
import io.milerix.platform.metadb.core.model.entities.BaseDocument;
import io.milerix.platform.metadb.core.sync.store.MetaStore;
import io.milerix.platform.metadb.core.sync.store.MongoDBCursor;
import io.milerix.platform.metadb.core.sync.store.MongoDBMetaStore;
import io.milerix.platform.metadb.core.sync.store.MongoDBTransaction;
import io.milerix.platform.metadb.core.sync.store.Transaction;
import io.milerix.platform.metadb.core.util.MetaDBUtil;
import io.milerix.platform.metadb.core.util.POJOConvertor;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBServiceImpl implements MetaDBService {
	/**
	 * The only state shared by every method; all driver access goes through it, and none of it
	 * changes after construction.
	 */
	private MongoDBMetaStore metaStore;

	private final Logger LOGGER = LoggerFactory.getLogger(MongoDBServiceImpl.class);

	/**
	 * The cast means any MetaStore other than MongoDBMetaStore fails here with ClassCastException;
	 * a null store passes the cast as null and is rejected by the check below.
	 */
	public MongoDBServiceImpl(MetaStore metaStore) {
		this.metaStore = (MongoDBMetaStore) metaStore;
		if (this.metaStore == null) {
			throw new DBOperationException("Failed to initialize meta store");
		}
	}

	@Override
	public ObjectId insert(String collectionName, DBObject insertObj) throws DBOperationException {
		LOGGER.trace("inserting object into collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			collection.insert(insertObj);
			return (ObjectId) insertObj.get("_id");
		} catch (Exception e) {
			LOGGER.error("Error while inserting object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while inserting object", e);
		}
	}

	@Override
	public ObjectId insert(String collectionName, JsonObject insertObj) throws DBOperationException {
		LOGGER.trace("inserting object into collection {}", collectionName);
		try {
			// The JsonObject is encoded to text and re-parsed with the legacy parser into a
			// mutable DBObject, so the driver can store the generated _id on it and the id can be
			// read back after the insert.
			DBObject addObj = (BasicDBObject) JSON.parse(Json.encode(insertObj));
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			collection.insert(addObj);
			return (ObjectId) addObj.get("_id");
		} catch (Exception e) {
			LOGGER.error("Error while inserting object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while inserting object", e);
		}
	}

	@Override
	public ObjectId update(String collectionName, DBObject updateObj, DBObject queryObj, boolean isUpsert)
			throws DBOperationException {
		LOGGER.trace("updating object into collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			// The last argument (multi = false) limits the change to the first matching document;
			// getUpsertedId is null unless an upsert inserted a new document, so a plain update
			// returns null.
			WriteResult updateResult = collection.update(queryObj, updateObj, isUpsert, false);
			return (ObjectId) updateResult.getUpsertedId();
		} catch (Exception e) {
			LOGGER.error("Error while updating object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while updating object", e);
		}
	}
	
	@Override
	public ObjectId set(String collectionName, DBObject updateObj, DBObject queryObj)
			throws DBOperationException {
		// Wrapping the fields in $set changes only the listed fields and keeps the rest of the
		// document; without it the update would replace the whole document. No upsert is done.
		BasicDBObject setObj = new BasicDBObject();
		setObj.put("$set", updateObj);
		return this.update(collectionName, setObj, queryObj, false);
	}

	@Override
	public void delete(String collectionName, DBObject queryObj) throws DBOperationException {
		LOGGER.trace("deleting object into collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			// remove deletes every document that matches, so an empty query empties the
			// collection.
			collection.remove(queryObj);
		} catch (Exception e) {
			LOGGER.error("Error while deleting object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while deleting object", e);
		}
	}

	@Override
	public void delete(String collectionName, JsonObject queryObj) throws DBOperationException {
		LOGGER.trace("deleting object into collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			// The query is logged at info level before the delete runs.
			DBObject query = (BasicDBObject) JSON.parse(Json.encode(queryObj));
			LOGGER.info(query.toString());
			collection.remove(query);
		} catch (Exception e) {
			LOGGER.error("Error while deleting object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while deleting object", e);
		}
	}

	/**
	 * Unlike the DBObject overload, the query comes before the update here; both are re-parsed
	 * from JSON text, and only the first match is updated.
	 */
	@Override
	public ObjectId update(String collectionName, JsonObject queryObj, JsonObject updateObj, boolean isUpsert)
			throws DBOperationException {
		try {
			BasicDBObject query = (BasicDBObject) JSON.parse(Json.encode(queryObj));
			BasicDBObject update = (BasicDBObject) JSON.parse(Json.encode(updateObj));
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			WriteResult updateResult = collection.update(query, update, isUpsert, false);
			return (ObjectId) updateResult.getUpsertedId();
		} catch (Exception e) {
			LOGGER.error("Error while updating object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while updating object", e);
		}
	}

	@Override
	public DBCursor find(String collectionName, DBObject queryObj) throws DBOperationException {
		LOGGER.trace("finding objects in collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			// The returned cursor is live and owned by the caller, who must close it; the query
			// runs only when the cursor is iterated, so server errors then are not wrapped by this
			// catch.
			return collection.find(queryObj);
		} catch (Exception e) {
			LOGGER.error("Error while finding object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while finding object", e);
		}
	}

	@Override
	public DBObject findOne(String collectionName, DBObject queryObj) throws DBOperationException {
		LOGGER.trace("finding object in collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			return collection.findOne(queryObj);
		} catch (Exception e) {
			LOGGER.error("Error while finding object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while finding object", e);
		}
	}

	@Override
	public DBObject findById(String collectionName, String id) throws DBOperationException {
		LOGGER.trace("finding object in collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			DBObject queryObj = new BasicDBObject();
			// new ObjectId rejects a string that is not a valid hex id; the exception is wrapped
			// in DBOperationException rather than giving null. findOne gives null when no document
			// matches.
			queryObj.put("_id", new ObjectId(id));
			return collection.findOne(queryObj);
		} catch (Exception e) {
			LOGGER.error("Error while finding object in collection: {}", collectionName, e);
			throw new DBOperationException("Error while finding object", e);
		}
	}

	@Override
	public Long count(String collectionName, DBObject queryObj) throws DBOperationException {
		LOGGER.trace("counting objects in collection {}", collectionName);
		try {
			DBCollection collection = metaStore.getDefaultDB().getCollection(collectionName);
			return collection.count(queryObj);
		} catch (Exception e) {
			LOGGER.error("Error while counting objects in collection: {}", collectionName, e);
			throw new DBOperationException("Error while counting objects", e);
		}
	}

	@Override
	public <T extends BaseDocument> void insert(T insert, Class<T> aClass) throws DBOperationException {
		// Single documents are wrapped in a one-element list, so each insert path ends in the list
		// overload with insertMany.
		insert(Lists.newArrayList(insert), aClass, null);
	}

	@Override
	public <T extends BaseDocument> void insert(T inserts, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		insert(Lists.newArrayList(inserts), aClass, tx);
	}

	@Override
	public <T extends BaseDocument> void insert(List<T> inserts, Class<T> aClass) throws DBOperationException {
		insert(inserts, aClass, null);
	}

	@Override
	public <T extends BaseDocument> void insert(List<T> inserts, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		try {
			MongoCollection<T> collection = metaStore.getDB().getCollection(MetaDBUtil.getCollectionName(aClass),
					aClass);
			if (tx == null) {
				// The driver rejects an empty list in insertMany, so an empty inserts list ends in
				// DBOperationException.
				collection.insertMany(inserts);
			} else {
				collection.insertMany(((MongoDBTransaction) tx).getSession(), inserts);
			}
			LOGGER.debug("Inserted '{}' records in table '{}'", inserts.size(),
					collection.getNamespace().getCollectionName());
		} catch (Exception e) {
			String msg = String.format("Failed to insert objects of type '%s'", aClass);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public <T extends BaseDocument> void update(T update, T query, Class<T> aClass) throws DBOperationException {
		update(update, query, aClass, null);
	}

	@Override
	public <T extends BaseDocument> void update(T update, T queryObj, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		try {
			// Both objects are turned into documents by POJOConvertor: the query as the filter,
			// and every converted field of the update under $set.
			DBObject query = POJOConvertor.convertToBasicDbObject(queryObj);
			DBObject updateObj = new BasicDBObject();
			updateObj.put("$set", POJOConvertor.convertToBasicDbObject(update));

			MongoCollection<T> collection = metaStore.getDB().getCollection(MetaDBUtil.getCollectionName(aClass),
					aClass);
			UpdateResult updateResult;
			if (tx == null) {
				// With upsert on, every matching document gets the fields; if none match, a new
				// document is built from the filter's equality fields plus the set fields.
				updateResult = collection.updateMany((Bson) query, (Bson) updateObj, new UpdateOptions().upsert(true));
			} else {
				updateResult = collection.updateMany(((MongoDBTransaction) tx).getSession(), (Bson) query,
						(Bson) updateObj, new UpdateOptions().upsert(true));
			}
			// The modified count leaves out an upserted document and matches whose values did not
			// change, so it can be 0 after a successful upsert.
			LOGGER.debug("Updated '{}' record in table '{}'", updateResult.getModifiedCount(),
					collection.getNamespace().getCollectionName());
		} catch (Exception e) {
			String msg = String.format("Failed to update objects of type '%s'", aClass);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public <T extends BaseDocument> void bulkOperations(List<DBOperation> operations, Class<T> aClass)
			throws DBOperationException {
		bulkOperations(operations, aClass, null);
	}

	@Override
	public <T extends BaseDocument> void bulkOperations(List<DBOperation> operations, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		try {
			List<WriteModel<T>> ops = new ArrayList<>();
			// Each DBOperation becomes one write model; objects that are not DBUpdate, DBInsert or
			// DBDelete add nothing and are dropped.
			operations.forEach(o -> {
				if (o instanceof DBUpdate) {
					DBUpdate dbUpdate = (DBUpdate) o;
					// A query that is already a DBObject is used as is; any other object is
					// converted by POJOConvertor.
					DBObject query = (dbUpdate.getQueryObj() instanceof DBObject)
							? (BasicDBObject) dbUpdate.getQueryObj()
							: POJOConvertor.convertToBasicDbObject(dbUpdate.getQueryObj());
					DBObject updateObj = new BasicDBObject();
					// The operator name is "$" plus the update type, e.g. type "set" gives "$set"
					// and "inc" gives "$inc"; the value is passed through or converted like the
					// query.
					updateObj.put("$" + dbUpdate.getUpdateType(),
							(dbUpdate.getObj() instanceof DBObject) ? dbUpdate.getObj()
									: POJOConvertor.convertToBasicDbObject(dbUpdate.getObj()));
					// Each update applies to all matches and upserts when none match, the same as
					// the single typed update.
					ops.add(new UpdateManyModel((Bson) query, (Bson) updateObj, new UpdateOptions().upsert(true)));
				} else if (o instanceof DBInsert) {
					DBInsert<T> dbInsert = (DBInsert) o;
					// The insert object goes in as a T and is encoded by the collection's codec
					// for aClass.
					ops.add(new InsertOneModel((T) dbInsert.getObj()));
				} else if (o instanceof DBDelete) {
					DBDelete dbDelete = (DBDelete) o;
					// The delete removes every document that matches the filter, which is built
					// the same way as an update query.
					ops.add(new DeleteManyModel((Bson) ((dbDelete.getQueryObj() instanceof DBObject)
							? (BasicDBObject) dbDelete.getQueryObj()
							: POJOConvertor.convertToBasicDbObject(dbDelete.getQueryObj()))));
				}
			});

			// Returns early because the driver rejects an empty list in bulkWrite. This case also
			// covers a list made up only of unknown operation types.
			if (ops != null && ops.size() == 0) {
				LOGGER.debug("Empty operations list found. Skipping bulk operation ...");
				return;
			}

			BulkWriteResult bulkWriteResult;
			MongoCollection<T> collection = metaStore.getDB().getCollection(MetaDBUtil.getCollectionName(aClass),
					aClass);
			if (tx == null) {
				// bulkWrite is ordered by default, so the models run in list order and stop at the
				// first failed write.
				bulkWriteResult = collection.bulkWrite(ops);
			} else {
				bulkWriteResult = collection.bulkWrite(((MongoDBTransaction) tx).getSession(), ops);
			}
			LOGGER.debug(
					"Performed bulk operations in table '{}'. insert count: '{}', update count: '{}', delete count: '{}'",
					collection.getNamespace().getCollectionName(), bulkWriteResult.getInsertedCount(),
					bulkWriteResult.getModifiedCount(), bulkWriteResult.getDeletedCount());
		} catch (Exception e) {
			String msg = String.format("Failed to bulk update objects of type '%s'", aClass);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public <T extends BaseDocument> void delete(T query, Class<T> aClass) throws DBOperationException {
		delete(query, aClass, null);
	}

	@Override
	public <T extends BaseDocument> void delete(T queryObj, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		try {
			// The converted object is the filter, and deleteMany removes every document that
			// matches it.
			DBObject query = POJOConvertor.convertToBasicDbObject(queryObj);

			MongoCollection<T> collection = metaStore.getDB().getCollection(MetaDBUtil.getCollectionName(aClass),
					aClass);
			DeleteResult deleteResult;
			if (tx == null) {
				deleteResult = collection.deleteMany((Bson) query);
			} else {
				deleteResult = collection.deleteMany(((MongoDBTransaction) tx).getSession(), (Bson) query);
			}
			LOGGER.debug("Deleted '{}' records from the collection '{}'", deleteResult.getDeletedCount(),
					collection.getNamespace().getCollectionName());
		} catch (Exception e) {
			String msg = String.format("Failed to delete objects of type '%s'", aClass);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public <T extends BaseDocument> List<T> find(T query, List<String> projectionList, Class<T> aClass)
			throws DBOperationException {
		return find(query, projectionList, aClass, null);
	}

	@Override
	public <T extends BaseDocument> List<T> find(T query, List<String> projectionList, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		// This overload builds the filter from Vert.x Json.encode, not POJOConvertor as findOne(T)
		// does, so the same object can give different filters on the two paths.
		Bson queryObj = (BasicDBObject) JSON.parse(Json.encode(query));
		return find(queryObj, projectionList, aClass, tx);
	}

	@Override
	public <T extends BaseDocument> T findOne(T query, List<String> projectionList, Class<T> aClass)
			throws DBOperationException {
		return findOne(query, projectionList, aClass, null);
	}

	@Override
	public <T extends BaseDocument> T findOne(T query, List<String> projectionList, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		try {
			// The typed query is turned into a filter by POJOConvertor, the same way the typed
			// update and delete build theirs.
			Bson queryObj = (BasicDBObject) POJOConvertor.convertToBasicDbObject(query);

			// The collection is opened untyped, so results come back as Document and are mapped
			// through JSON instead of a class codec.
			MongoCollection<org.bson.Document> collection = metaStore.getDB()
					.getCollection(MetaDBUtil.getCollectionName(aClass));
			Bson projection = null;
			// A null projection list returns whole documents; a given list keeps only those
			// fields, plus _id, which Projections.include does not drop.
			if (projectionList != null) {
				projection = Projections.fields(Projections.include(projectionList));
			}
			FindIterable<org.bson.Document> fi;
			if (tx == null) {
				if (projection == null) {
					// limit(1) makes the server return at most one document even when many match.
					fi = collection.find(queryObj).limit(1);
				} else {
					fi = collection.find(queryObj).projection(projection).limit(1);
				}
			} else {
				if (projection == null) {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), queryObj).limit(1);
				} else {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), queryObj).projection(projection)
							.limit(1);
				}
			}

			MongoCursor<org.bson.Document> cursor = fi.iterator();
			T out = null;
			try {
				if (cursor.hasNext()) {
					// A document whose fields do not fit aClass makes mapTo throw, which is
					// wrapped in DBOperationException.
					out = new JsonObject(cursor.next().toJson(MetaDBUtil.getJsonWriterSettings())).mapTo(aClass);
				}
			} finally {
				// The cursor is closed in finally, so it is released even when mapping fails.
				cursor.close();
			}
			// null means nothing matched.
			return out;
		} catch (Exception e) {
			String msg = String.format("Failed to find objects of type '%s'", aClass);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	/**
	 * Shared by the public typed find overloads once they have a Bson filter. Every result is
	 * mapped and collected before return, so the whole result set is held in memory.
	 */
	private <T extends BaseDocument> List<T> find(Bson queryObj, List<String> projectionList, Class<T> aClass,
			Transaction tx) throws DBOperationException {
		try {
			MongoCollection<org.bson.Document> collection = metaStore.getDB()
					.getCollection(MetaDBUtil.getCollectionName(aClass));
			Bson projection = null;
			if (projectionList != null) {
				projection = Projections.fields(Projections.include(projectionList));
			}
			FindIterable<org.bson.Document> fi;
			if (tx == null) {
				if (projection == null) {
					fi = collection.find(queryObj);
				} else {
					fi = collection.find(queryObj).projection(projection);
				}
			} else {
				if (projection == null) {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), queryObj);
				} else {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), queryObj).projection(projection);
				}
			}

			// Each document is written as JSON and mapped to aClass in the order the server
			// returns it; the cursor is closed whatever happens.
			MongoCursor<org.bson.Document> cursor = fi.iterator();
			List<T> out = Lists.newArrayList();
			try {
				while (cursor.hasNext()) {
					out.add(new JsonObject(cursor.next().toJson(MetaDBUtil.getJsonWriterSettings())).mapTo(aClass));
				}
			} finally {
				cursor.close();
			}
			return out;
		} catch (Exception e) {
			String msg = String.format("Failed to find objects of type '%s'", aClass);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public io.milerix.platform.metadb.core.sync.store.DBCursor find(JsonObject query, List<String> projectionList,
			String tableName) throws DBOperationException {
		return find(query, projectionList, tableName, null);
	}

	@Override
	public io.milerix.platform.metadb.core.sync.store.DBCursor find(JsonObject query, List<String> projectionList,
			String tableName, Transaction tx) throws DBOperationException {
		try {
			// The JsonObject is round-tripped through JSON text into a BasicDBObject, which
			// implements Bson and can serve as the filter.
			Bson queryObj = (BasicDBObject) JSON.parse(Json.encode(query));
			MongoCollection<org.bson.Document> collection = metaStore.getDB().getCollection(tableName);
			Bson projection = null;
			if (projectionList != null) {
				projection = Projections.fields(Projections.include(projectionList));
			}
			FindIterable<org.bson.Document> fi;
			if (tx == null) {
				if (projection == null) {
					fi = collection.find(queryObj);
				} else {
					fi = collection.find(queryObj).projection(projection);
				}
			} else {
				if (projection == null) {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), queryObj);
				} else {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), queryObj).projection(projection);
				}
			}

			MongoCursor<org.bson.Document> cursor = fi.iterator();
			// Unlike the other finds, nothing is read here. The open cursor goes to the caller
			// inside MongoDBCursor, and the caller must close it.
			return new MongoDBCursor(cursor);
		} catch (Exception e) {
			String msg = String.format("Failed to find objects in collection '%s'", tableName);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public <T extends BaseDocument> List<T> graphLookup(String query, Class<T> aClass) throws DBOperationException {
		return graphLookup(query, aClass, null);
	}

	@Override
	public <T extends BaseDocument> List<T> graphLookup(String queryObj, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		// Runs the given pipeline string unchanged through aggregate; no graph stage is added
		// here, so the caller's pipeline must contain it.
		return aggregate(queryObj, aClass, tx);
	}

	@Override
	public void createTable(String tableName) throws DBOperationException {
	}

	@Override
	public void truncateTable(String tableName) throws DBOperationException {
		MongoCollection<org.bson.Document> collection = metaStore.getDB().getCollection(tableName);
		// An empty filter matches every document, so all are deleted while the collection and its
		// indexes stay.
		collection.deleteMany(new BasicDBObject());
	}

	@Override
	public <T extends BaseDocument> List<JsonObject> aggregate(String queryObj, Class<T> aClass)
			throws DBOperationException {
		try {
			// The legacy parser turns a JSON array into a BasicDBList, whose elements are
			// BasicDBObject and so Bson. E.g. "[{\"$match\":{\"a\":1}}]" gives a one-stage
			// pipeline; a string that is not an array fails the cast and is wrapped in
			// DBOperationException.
			List<Bson> query = (List<Bson>) JSON.parse(queryObj);
			MongoCollection<org.bson.Document> collection = metaStore.getDB()
					.getCollection(MetaDBUtil.getCollectionName(aClass));
			// This overload takes no transaction and returns the result documents as JsonObject
			// without mapping them to aClass.
			AggregateIterable<org.bson.Document> fi = collection.aggregate((List<? extends Bson>) query);
			MongoCursor<org.bson.Document> cursor = fi.iterator();
			List<JsonObject> out = Lists.newArrayList();
			try {
				while (cursor.hasNext()) {
					out.add(new JsonObject(cursor.next().toJson(MetaDBUtil.getJsonWriterSettings())));
				}
			} finally {
				cursor.close();
			}
			return out;
		} catch (Exception e) {
			String msg = "Failed to aggregate objects";
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public <T extends BaseDocument> List<T> aggregate(String queryObj, Class<T> aClass, Transaction tx)
			throws DBOperationException {
		try {
			// The pipeline is parsed the same way as in the untyped overload, and runs on the
			// collection for aClass.
			List<Bson> query = (List<Bson>) JSON.parse(queryObj);
			MongoCollection<org.bson.Document> collection = metaStore.getDB()
					.getCollection(MetaDBUtil.getCollectionName(aClass));
			AggregateIterable<org.bson.Document> fi;
			if (tx == null) {
				fi = collection.aggregate((List<? extends Bson>) query);
			} else {
				// With a transaction, the pipeline runs inside the session's work.
				fi = collection.aggregate(((MongoDBTransaction) tx).getSession(), (List<? extends Bson>) query);
			}
			MongoCursor<org.bson.Document> cursor = fi.iterator();
			List<T> out = Lists.newArrayList();
			try {
				while (cursor.hasNext()) {
					// Each result is mapped to aClass, so the pipeline's output must fit that
					// class or mapTo throws.
					out.add(new JsonObject(cursor.next().toJson(MetaDBUtil.getJsonWriterSettings())).mapTo(aClass));
				}
			} finally {
				cursor.close();
			}
			return out;
		} catch (Exception e) {
			String msg = String.format("Failed to aggregate objects of type '%s'", aClass);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public JsonObject findOne(JsonObject query, List<String> projectionList, String tableName)
			throws DBOperationException {
		return findOne(query, projectionList, tableName, null);
	}

	@Override
	public JsonObject findOne(JsonObject queryObj, List<String> projectionList, String tableName, Transaction tx)
			throws DBOperationException {
		try {
			// The query is re-parsed from JSON text into a BasicDBObject so it can act as the Bson
			// filter.
			Bson query = (BasicDBObject) JSON.parse(Json.encode(queryObj));
			MongoCollection<org.bson.Document> collection = metaStore.getDB().getCollection(tableName);
			Bson projection = null;
			if (projectionList != null) {
				projection = Projections.fields(Projections.include(projectionList));
			}
			FindIterable<org.bson.Document> fi;
			if (tx == null) {
				if (projection == null) {
					// limit(1) with no sort means that with many matches, which one comes back is
					// up to the server.
					fi = collection.find(query).limit(1);
				} else {
					fi = collection.find(query).projection(projection).limit(1);
				}
			} else {
				if (projection == null) {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), query).limit(1);
				} else {
					fi = collection.find(((MongoDBTransaction) tx).getSession(), query).projection(projection)
							.limit(1);
				}
			}

			MongoCursor<org.bson.Document> cursor = fi.iterator();
			try {
				if (cursor.hasNext()) {
					// The JSON is computed before finally closes the cursor, so the returned
					// object no longer needs it.
					return new JsonObject(cursor.next().toJson(MetaDBUtil.getJsonWriterSettings()));
				}
				// null when no document matches the query.
				return null;
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			String msg = String.format("Failed to find objects in collection '%s'", tableName);
			LOGGER.error(msg, e);
			throw new DBOperationException(msg, e);
		}
	}

	@Override
	public <T extends BaseDocument> List<T> find(JsonObject query, List<String> projectionList, Class<T> aClass)
			throws DBOperationException {
		return find(query, projectionList, aClass, null);
	}

	@Override
	public <T extends BaseDocument> List<T> find(JsonObject query, List<String> projectionList, Class<T> aClass,
			Transaction tx) throws DBOperationException {
		// The query is re-parsed into a BasicDBObject, then handed to the shared private find,
		// which maps each result to aClass.
		Bson queryObj = (BasicDBObject) JSON.parse(Json.encode(query));
		return find(queryObj, projectionList, aClass, tx);
	}

}
