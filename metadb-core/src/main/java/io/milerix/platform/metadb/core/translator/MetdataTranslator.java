/*
 * Base type for metadata translators, exposing a single translate step.
 */
package io.milerix.platform.metadb.core.translator;

/**
 * <h1>MetdataTranslator</h1>
 *
 */
public abstract class MetdataTranslator {
	
	public abstract void translate();
}
