/*
 * Holds the query object that selects documents to delete; its setter returns this instance so
 * calls can be chained.
 */
package io.milerix.platform.metadb.core.sync.model;

public class DBDelete<T> implements DBOperation {
    T queryObj;

    public T getQueryObj() {
        return queryObj;
    }

    public DBDelete<T> setQueryObj(T queryObj) {
        this.queryObj = queryObj;
        return this;
    }
}
