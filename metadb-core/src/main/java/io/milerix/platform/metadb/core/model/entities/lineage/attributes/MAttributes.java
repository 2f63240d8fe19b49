/*
 * Base of lineage edge mappings. When reading, Jackson uses the existing type property to pick
 * MColumnAttributes, MContainerAttributes or MJobAttributes, and each subclass must implement
 * clone.
 */
package io.milerix.platform.metadb.core.model.entities.lineage.attributes;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The mappings of a lineage edge; type ("column", "container" or "job") names the subclass when read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = MColumnAttributes.class, name = "column"),
        @JsonSubTypes.Type(value = MContainerAttributes.class, name = "container"),
        @JsonSubTypes.Type(value = MJobAttributes.class, name = "job")
})
public abstract class MAttributes implements Cloneable {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Redeclared public and abstract with no throws clause, so callers need not catch
    // CloneNotSupportedException and each subclass must return an MAttributes.
    @Override
    public abstract MAttributes clone();
}
