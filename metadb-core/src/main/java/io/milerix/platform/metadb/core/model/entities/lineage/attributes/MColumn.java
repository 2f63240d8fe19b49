/*
 * Pairs a from id with a to id to record one column-level mapping. Jackson writes them as from_id
 * and to_id and drops nulls; equality and hash use both ids, so duplicate pairs collapse in sets.
 */
package io.milerix.platform.metadb.core.model.entities.lineage.attributes;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.Json;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MColumn {
    private String toId;
    private String fromId;

    public MColumn() {
    }

    /**
     * Takes the from id first, then the to id, which is the reverse of the field order.
     */
    public MColumn(String fromId, String toId) {
        this.fromId = fromId;
        this.toId = toId;
    }

    public String getToId() {
        return toId;
    }

    public MColumn setToId(String toId) {
        this.toId = toId;
        return this;
    }

    public String getFromId() {
        return fromId;
    }

    public MColumn setFromId(String fromId) {
        this.fromId = fromId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MColumn column = (MColumn) o;
        return Objects.equals(toId, column.toId) &&
                Objects.equals(fromId, column.fromId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(toId, fromId);
    }

    /**
     * Renders the pair as indented JSON through Vert.x.
     */
    @Override
    public String toString() {
        return Json.encodePrettily(this);
    }
}
