/*
 * Wraps one MongoDB client session from the shared store as a Transaction. The session opens in
 * the constructor and lives until closeTransaction or close. Start, commit and abort delegate to
 * it, and rollback is not supported.
 */
package io.milerix.platform.metadb.core.sync.store;

import com.mongodb.client.ClientSession;

import io.milerix.platform.metadb.core.exception.InvalidStateException;

/**
 * A database Transaction that has a session
 * 
 *
 */
public class MongoDBTransaction implements Transaction, AutoCloseable {

	private MongoDBMetaStore mongoDBMetaStore;
	private ClientSession clientSession;
	private TransactionOptions transactionOptions;

	/**
	 * The store must be a MongoDBMetaStore, or the cast throws ClassCastException.
	 */
	public MongoDBTransaction(MetaStore mongoDBMetaStore) throws InvalidStateException {
		this.mongoDBMetaStore = (MongoDBMetaStore) mongoDBMetaStore;
		this.clientSession = ((MongoDBMetaStore) mongoDBMetaStore).getClient().startSession();
	}

	/**
	 * get current client session
	 */
	public ClientSession getSession() {
		return clientSession;
	}

	@Override
	public void startTransaction() {
		// Options must be set before this call to take effect, and must be a
		// MongoDBTransactionOptions, or the cast throws ClassCastException.
		if (transactionOptions != null)
			clientSession.startTransaction(((MongoDBTransactionOptions) transactionOptions).options);
		else {
			clientSession.startTransaction();
		}

	}

	@Override
	public void commitTransaction() {
		clientSession.commitTransaction();
	}

	@Override
	public void abortTransaction() {
		clientSession.abortTransaction();
	}

	@Override
	public void rollbackTransaction() throws UnsupportedOperationException {
		// Always throws, so abortTransaction is the way to discard a transaction here.
		throw new UnsupportedOperationException("Rollback not supported.");

	}

	@Override
	public boolean hasActiveTransaction() {
		return clientSession.hasActiveTransaction();
	}

	@Override
	public void closeTransaction() {
		if (clientSession != null) {
			clientSession.close();
		}
	}

	@Override
	public void setTransactionOptions(TransactionOptions transactionOptions) {
		this.transactionOptions = transactionOptions;
	}

	@Override
	public TransactionOptions getTransactionOptions() {
		return this.transactionOptions;
	}

	@Override
	public void close() throws Exception {
		// Lets try-with-resources release the session.
		closeTransaction();
	}
}
