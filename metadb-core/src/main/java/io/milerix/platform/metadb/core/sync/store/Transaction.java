package io.milerix.platform.metadb.core.sync.store;

/**
 * Database Transaction interface
 * 
 *
 */
public interface Transaction extends AutoCloseable {

	/**
	 * Starts a transaction in the context of this session with default
	 * transaction options. The MongoClient must not be closed while there
	 * is an active transaction.
	 * 
	 * @throws UnsupportedOperationException
	 */
	void startTransaction() throws UnsupportedOperationException;

	/**
	 * Commit a transaction in the context of this session. The
	 * MongoClient must not be closed while there is an active transaction.
	 * 
	 * @throws UnsupportedOperationException
	 */
	void commitTransaction() throws UnsupportedOperationException;

	/**
	 * Abort a transaction in the context of this session. The
	 * MongoClient must not be closed while there is an active transaction.
	 * 
	 * @throws UnsupportedOperationException
	 */
	void abortTransaction() throws UnsupportedOperationException;

	/**
	 * Rollback a transaction in the context of this session. The
	 * MongoClient must not be closed while there is an active transaction.
	 * 
	 * @throws UnsupportedOperationException
	 */
	void rollbackTransaction() throws UnsupportedOperationException;

	/**
	 * Whether there is an active transaction in the context of this session.
	 * 
	 * @return true if there is an active transaction
	 * @throws UnsupportedOperationException
	 */
	boolean hasActiveTransaction() throws UnsupportedOperationException;

	/**
	 * close the db transaction
	 * 
	 * @throws UnsupportedOperationException
	 */
	void closeTransaction() throws UnsupportedOperationException;

	/**
	 * set tranaction options
	 * 
	 * @param transactionOptions
	 * @throws UnsupportedOperationException
	 */
	void setTransactionOptions(TransactionOptions transactionOptions) throws UnsupportedOperationException;

	/**
	 * get the current set tranaction options
	 * 
	 * @throws UnsupportedOperationException
	 */
	TransactionOptions getTransactionOptions() throws UnsupportedOperationException;
}
