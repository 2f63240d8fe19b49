/*
 * Carries driver transaction options to MongoDBTransaction.startTransaction; setOptions returns
 * this for chaining.
 */
package io.milerix.platform.metadb.core.sync.store;

public class MongoDBTransactionOptions implements TransactionOptions {

	/**
	 * Package-private, so MongoDBTransaction reads it directly.
	 */
	com.mongodb.TransactionOptions options;

	public com.mongodb.TransactionOptions getOptions() {
		return this.options;
	}

	public MongoDBTransactionOptions setOptions(com.mongodb.TransactionOptions options) {
		this.options = options;
		return this;
	}
}
