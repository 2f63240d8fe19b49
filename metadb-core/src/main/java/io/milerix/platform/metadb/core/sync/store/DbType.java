/*
 * Lists the supported database kinds; MONGODB is the only one and also the default.
 */
package io.milerix.platform.metadb.core.sync.store;

public enum DbType {

	MONGODB;
	
	public static DbType getDefaultDbType(){
		return MONGODB;
	}
}
