/*
 * Iterates stored records as JSON objects through hasNext, next and close.
 */
package io.milerix.platform.metadb.core.sync.store;

import io.vertx.core.json.JsonObject;

public interface DBCursor {
	void close();
	boolean hasNext();
	JsonObject next();
}
