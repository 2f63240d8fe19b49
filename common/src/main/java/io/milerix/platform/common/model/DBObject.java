/*
 * Holds a MongoDB id as its hex string. equals and hashCode compare only that string, and toString
 * returns it bare, so two instances with the same hex are interchangeable.
 */
package io.milerix.platform.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A MongoDB object id in extended JSON form: {"$oid": "<hex>"}.
 */
public class DBObject {

    /**
     * Jackson maps the extended-JSON key $oid onto this field when reading and writing.
     */
    @JsonProperty("$oid")
    private String oid;

    public DBObject() {
    }

    public DBObject(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(oid, ((DBObject) o).oid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(oid);
    }

    @Override
    public String toString() {
        return oid;
    }
}
