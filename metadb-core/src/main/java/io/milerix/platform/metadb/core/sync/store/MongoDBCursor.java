package io.milerix.platform.metadb.core.sync.store;

import com.mongodb.client.MongoCursor;

import io.vertx.core.json.JsonObject;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * DBCursor over a driver cursor: each document as extended JSON (ObjectId as {"$oid"}, dates as {"$date"}).
 */
public class MongoDBCursor implements DBCursor {
	private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	private final MongoCursor<Document> cursor;

	public MongoDBCursor(MongoCursor<Document> cursor) {
		this.cursor = cursor;
	}

	@Override
	public void close() {
		cursor.close();
	}

	@Override
	public boolean hasNext() {
		return cursor.hasNext();
	}

	@Override
	public JsonObject next() {
		return new JsonObject(cursor.next().toJson(SETTINGS));
	}
}
