/*
 * Empty marker interface that DBInsert, DBUpdate and DBDelete implement, adding no methods.
 */
package io.milerix.platform.metadb.core.model;

public interface DBOperation {
}
