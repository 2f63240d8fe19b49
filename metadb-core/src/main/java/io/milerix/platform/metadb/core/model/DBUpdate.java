/*
 * Holds an object and a query object of the same type, plus an update type string that stays "set"
 * unless setUpdateType replaces it (a null is stored as given); each setter returns this, so calls
 * chain.
 */
package io.milerix.platform.metadb.core.model;

public class DBUpdate<T> implements DBOperation {
    T obj;
    T queryObj;
    String updateType = "set";

    public T getObj() {
        return obj;
    }

    public DBUpdate<T> setObj(final T obj) {
        this.obj = obj;
        return this;
    }

    public String getUpdateType() {
        return updateType;
    }

    public DBUpdate<T> setUpdateType(final String updateType) {
        this.updateType = updateType;
        return this;
    }

    public T getQueryObj() {
        return queryObj;
    }

    public DBUpdate<T> setQueryObj(final T queryObj) {
        this.queryObj = queryObj;
        return this;
    }
}
