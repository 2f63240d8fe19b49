/*
 * Holds one object of any type as a DBOperation; the setter returns this for chaining.
 */
package io.milerix.platform.metadb.core.model;

public class DBInsert<T> implements DBOperation {
    T obj;

    public T getObj() {
        return obj;
    }

    public DBInsert<T> setObj(final T obj) {
        this.obj = obj;
        return this;
    }
}
