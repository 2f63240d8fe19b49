/*
 * Holds extra details of a lineage node, carried in MNode's properties field and serialized with
 * it. Each setter returns this, so several values can be set in one chained call.
 */
package io.milerix.platform.metadb.core.model.entities.lineage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Written as parent_id, parent_type, parent_name and active_version, with nulls left out. The
 * parent fields describe the parent by id, type and name rather than holding the parent node.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MNodeProperties {

    private String parentId;
    private MNodeType parentType;
    private String parentName;
    private Boolean activeVersion;

    public MNodeProperties() {
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Kept as a plain string, unlike MNode's ObjectId ids, and stored unchecked.
     */
    public MNodeProperties setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public MNodeType getParentType() {
        return parentType;
    }

    public MNodeProperties setParentType(MNodeType parentType) {
        this.parentType = parentType;
        return this;
    }

    public String getParentName() {
        return parentName;
    }

    public MNodeProperties setParentName(String parentName) {
        this.parentName = parentName;
        return this;
    }

    /**
     * Jackson's default is-getter detection covers only primitive boolean, so this explicit name
     * is what serializes the Boolean as active_version.
     */
    @JsonProperty("active_version")
    public Boolean isActiveVersion() {
        return activeVersion;
    }

    /**
     * A null here, unlike false, leaves active_version out of the JSON.
     */
    public MNodeProperties setActiveVersion(Boolean activeVersion) {
        this.activeVersion = activeVersion;
        return this;
    }
}
