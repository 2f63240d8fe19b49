/*
 * Holds one query object of any type as a DBOperation; its setter returns this for chaining.
 */
package io.milerix.platform.metadb.core.model;

public class DBDelete<T> implements DBOperation {
    T queryObj;

    public T getQueryObj() {
        return queryObj;
    }

    public DBDelete<T> setQueryObj(final T queryObj) {
        this.queryObj = queryObj;
        return this;
    }
}
