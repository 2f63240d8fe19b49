/*
 * Builds a Transaction for a DbType. For MONGODB, each call opens a new session on the shared
 * store; other types are logged and rejected.
 */
package io.milerix.platform.metadb.core.sync.store;

import io.milerix.platform.metadb.core.exception.UnsupportedDBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionFactory.class);

	public static Transaction getTransaction() throws UnsupportedDBException {
		return getTransaction(DbType.getDefaultDbType());
	}

	public static Transaction getTransaction(DbType dbType) throws UnsupportedDBException {
		if (dbType.equals(DbType.MONGODB)) {
			// The caller owns the returned transaction and should close it to end its session.
			return new MongoDBTransaction(MetaStoreFactory.getMetaStore(dbType));
		} else {
			final String errorMsg = String.format("Unsupported database '%s'", dbType);
			LOGGER.error(errorMsg);
			throw new UnsupportedDBException(errorMsg);
		}
	}
}
