/*
 * Column-level attributes for a lineage mapping: a list of MColumn pairs, with the inherited type
 * set to "column" in the constructor so every new instance starts with that type. Equality and
 * hashing depend only on the column list.
 */
package io.milerix.platform.metadb.core.model.entities.lineage.attributes;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.Json;

import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MColumnAttributes extends MAttributes {
    private List<MColumn> columns;

    public MColumnAttributes() {
        init();
    }

    private void init() {
        setType("column");
    }

    public List<MColumn> getColumns() {
        return columns;
    }

    public MColumnAttributes setColumns(List<MColumn> columns) {
        this.columns = columns;
        return this;
    }

    /**
     * Returns a new instance of type "column" that shares the same list object, so adding to one
     * instance's columns also changes the clone's.
     */
    @Override
    public MColumnAttributes clone() {
        return new MColumnAttributes()
                .setColumns(columns);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MColumnAttributes that = (MColumnAttributes) o;
        return Objects.equals(columns, that.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columns);
    }

    @Override
    public String toString() {
        return Json.encodePrettily(this);
    }
}
