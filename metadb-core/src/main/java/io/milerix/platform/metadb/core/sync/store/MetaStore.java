/*
 * Base type for metadata stores, whose one shared operation is close.
 */
package io.milerix.platform.metadb.core.sync.store;

/**
 * 
 * <h1>MetaStore</h1>
 * 
 *
 */
public abstract class MetaStore {

	public abstract void close();
	
}
