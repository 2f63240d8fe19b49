/*
 * Wraps the single object to insert; its setter returns this instance so calls can be chained.
 */
package io.milerix.platform.metadb.core.sync.model;

public class DBInsert<T> implements DBOperation {
    T obj;

    public T getObj() {
        return obj;
    }

    public DBInsert<T> setObj(T obj) {
        this.obj = obj;
        return this;
    }
}
