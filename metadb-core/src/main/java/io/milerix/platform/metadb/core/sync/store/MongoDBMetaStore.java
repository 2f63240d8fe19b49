/*
 * Holds one process-wide MongoDB connection for the metadata database. The first getInstance call
 * builds the client from connection properties, with a codec registry that maps POJOs in the
 * entity package automatically. It opens the database named by the metadbName property through
 * both the current and the legacy driver APIs, and registers a shutdown hook. Later callers share
 * the same client and database handles until close.
 */
package io.milerix.platform.metadb.core.sync.store;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import io.milerix.platform.common.util.MongoConnectionUtil;
import io.milerix.platform.metadb.core.sync.service.MongoDBServiceImpl;
import io.milerix.platform.metadb.core.util.MetaDBShutDownHook;

import java.util.Properties;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>MongoDBMetaStore</h1>
 *
 */
public class MongoDBMetaStore extends MetaStore {

	private final Logger LOGGER = LoggerFactory.getLogger(MongoDBServiceImpl.class);
	private MongoClient client;
	private MongoDatabase db;
	private DB defaultDB;
	/**
	 * Singleton slot, filled once under the class lock by getInstance.
	 */
	protected static MetaStore STORE_INSTANCE;
	/**
	 * Packages scanned by the POJO codec provider, so classes there map to documents without
	 * hand-written codecs.
	 */
	private final String[] DOMAIN_PACKAGES = {"io.milerix.platform.metadb.core.model.entities"};
	
	/**
	 * private constructor, call init
	 */
	private MongoDBMetaStore(Properties mongoClientConf) {
		init(mongoClientConf);
	}
	
	private void init(Properties mongoClientConf) {

		LOGGER.info("Initializing mongodb meta store ...");
		// The driver's default registry comes first, so built-in types keep their standard codecs
		// and the POJO provider covers the rest.
		final CodecRegistry codecRegistry = CodecRegistries.fromRegistries(MongoClient.getDefaultCodecRegistry(),
				CodecRegistries
						.fromProviders(PojoCodecProvider.builder().register(DOMAIN_PACKAGES).automatic(true).build()));
		final MongoClientOptions.Builder options = new MongoClientOptions.Builder().codecRegistry(codecRegistry);
		final MongoClientURI uri = new MongoClientURI(MongoConnectionUtil.getMongoURI(mongoClientConf), options);
		client = new MongoClient(uri);
		db = client.getDatabase(mongoClientConf.getProperty("metadbName"));
		// Same database name as db, exposed through the legacy DB API for code that still needs
		// it.
		defaultDB = client.getDB(mongoClientConf.getProperty("metadbName"));
        // The hook is added in init, and the store is a singleton, so it is registered once per
        // process.
        final Thread workerThread = new Thread(new MetaDBShutDownHook());
        workerThread.setPriority(Thread.NORM_PRIORITY);
        Runtime.getRuntime().addShutdownHook(workerThread);
	}
	
	public static synchronized MetaStore getInstance() {
		return getInstance(MongoConnectionUtil.getMongoClientConf());
	}
	
	/**
	 * The properties are used only on the first call; later calls return the existing store and
	 * ignore the argument.
	 */
	public static synchronized MetaStore getInstance(Properties mongoClientConf) {
		if (STORE_INSTANCE == null) {
			STORE_INSTANCE = new MongoDBMetaStore(mongoClientConf);
		}
		return STORE_INSTANCE;
	}
	
	public MongoClient getClient() {
		return this.client;
	}

	public MongoDatabase getDB() {
		return this.db;
	}

	/**
	 * Database handle through the legacy DB API
	 */
	public DB getDefaultDB() {
		return this.defaultDB;
	}

	@Override
	public void close() {
		if(client != null) {
			LOGGER.info("Closing client connection to MongoDB...");
			client.close();
		}
	}
}
