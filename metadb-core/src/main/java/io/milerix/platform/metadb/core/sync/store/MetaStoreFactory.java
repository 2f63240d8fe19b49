/*
 * Maps a DbType to its MetaStore. MONGODB yields the shared MongoDBMetaStore singleton. Any other
 * value is logged and rejected with UnsupportedDBException.
 */
package io.milerix.platform.metadb.core.sync.store;

import io.milerix.platform.metadb.core.exception.UnsupportedDBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaStoreFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetaStoreFactory.class);

	/**
	 * 
	 * Returns the meta store for the default db type
	 * 
	 * @throws UnsupportedDBException
	 */
	public static MetaStore getDefaultMetaStore() throws UnsupportedDBException {
		// Because the default is MONGODB, this returns the same singleton as
		// getMetaStore(MONGODB).
		return getMetaStore(DbType.getDefaultDbType());
	}
	
	public static MetaStore getMetaStore(DbType dbType) throws UnsupportedDBException {
		// A null dbType throws NullPointerException here rather than UnsupportedDBException.
		if (dbType.equals(DbType.MONGODB)) {
			return MongoDBMetaStore.getInstance();
		} else {
			final String errorMsg = String.format("Unsupported database '%s'", dbType);
			LOGGER.error(errorMsg);
			throw new UnsupportedDBException(errorMsg);
		}
	}
}
