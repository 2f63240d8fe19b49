/*
 * Chooses a MetaDBService implementation for a database type. MONGODB yields a new
 * MongoDBServiceImpl built on the default meta store on each call, while any other type is logged
 * and rejected with UnsupportedDBException. The no-argument method delegates using the default
 * database type.
 */
package io.milerix.platform.metadb.core.sync.service;

import io.milerix.platform.metadb.core.exception.UnsupportedDBException;
import io.milerix.platform.metadb.core.sync.store.DbType;
import io.milerix.platform.metadb.core.sync.store.MetaStoreFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDBServiceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDBServiceFactory.class);

    public static MetaDBService getMetaDBService() throws UnsupportedDBException {
        return getMetaDBService(DbType.getDefaultDbType());
    }

    public static MetaDBService getMetaDBService(DbType dbType) throws UnsupportedDBException {
        // equals is called on dbType itself, so a null argument throws NullPointerException
        // instead of the unsupported-database error.
        if (dbType.equals(DbType.MONGODB)) {
            return new MongoDBServiceImpl(MetaStoreFactory.getDefaultMetaStore());
        } else {
            String errorMsg = String.format("Unsupported database '%s'", dbType);
            LOGGER.error(errorMsg);
            throw new UnsupportedDBException(errorMsg);
        }
    }
}
