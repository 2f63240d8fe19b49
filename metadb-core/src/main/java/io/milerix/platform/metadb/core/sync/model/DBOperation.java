/*
 * Marker interface with no methods, implemented by the insert, update and delete model classes.
 */
package io.milerix.platform.metadb.core.sync.model;

public interface DBOperation {

}
