package io.milerix.platform.metadb.core.model.entities.environment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreModel;
import io.milerix.platform.metadb.core.repository.ExtendedJson;

import org.bson.types.ObjectId;

/**
 * An environment (collection environments): its cloud platform and metastore.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentModel {
    @JsonProperty("_id")
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId id;
    private String name;
    private Platform platform;
    private MetastoreModel metastoreModel;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public MetastoreModel getMetastoreModel() {
        return metastoreModel;
    }

    public void setMetastoreModel(MetastoreModel metastoreModel) {
        this.metastoreModel = metastoreModel;
    }
}
