/*
 * Root of the metastore JSON hierarchy: Jackson uses the value of metastore_type to pick the
 * subclass registered under that name, HiveMetastoreModel for "hive". Because the type id is an
 * existing property, output carries it only through the metastoreType field, so that field must be
 * set before writing or the result cannot be read back.
 */
package io.milerix.platform.metadb.core.model.entities.environment.metastore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreModel;

/**
 * The metastore of an environment. metastore_type picks the subclass.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "metastore_type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = HiveMetastoreModel.class, name = "hive")
})
public abstract class MetastoreModel {
    // visible = true also passes the type id to this setter, so {"metastore_type":"hive"} yields a
    // HiveMetastoreModel whose metastoreType is MetastoreType.hive.
    private MetastoreType metastoreType;

    public MetastoreType getMetastoreType() {
        return metastoreType;
    }

    public void setMetastoreType(MetastoreType metastoreType) {
        this.metastoreType = metastoreType;
    }
}
