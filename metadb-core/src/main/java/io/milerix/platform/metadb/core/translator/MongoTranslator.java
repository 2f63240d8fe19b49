/*
 * Specializes the metadata translator for MongoDB through its translate override.
 */
package io.milerix.platform.metadb.core.translator;

/**
 * <h1>MongoTranslator</h1>
 *
 */
public class MongoTranslator extends MetdataTranslator {

	@Override
	public void translate() {	
	}
}
