package io.milerix.platform.metadb.core.sync.store;

/**
 * Transaction option interface used by sub implementations
 * 
 *
 */
public interface TransactionOptions {

}
