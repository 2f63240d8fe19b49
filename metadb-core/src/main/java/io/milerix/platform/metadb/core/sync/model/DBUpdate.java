/*
 * Describes one update: a query object that selects documents, an object holding the new values,
 * and an update type string that starts as "set". Each setter returns this instance so calls can
 * be chained.
 */
package io.milerix.platform.metadb.core.sync.model;

public class DBUpdate<T> implements DBOperation {
    T obj;
    T queryObj;

    public T getObj() {
        return obj;
    }

    public DBUpdate<T> setObj(T obj) {
        this.obj = obj;
        return this;
    }

    /**
     * Stays "set" unless setUpdateType is called; any string is stored as given, with no check.
     */
    String updateType = "set";

    public String getUpdateType() {
        return updateType;
    }

    public DBUpdate<T> setUpdateType(String updateType) {
        this.updateType = updateType;
        return this;
    }

    public T getQueryObj() {
        return queryObj;
    }

    public DBUpdate<T> setQueryObj(T queryObj) {
        this.queryObj = queryObj;
        return this;
    }
}
