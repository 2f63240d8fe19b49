/*
 * Pipeline form of a dependent entity that also records which versions are depended on. The
 * constructor wraps the id in a DBObject and fixes the type to pipeline.
 */
package io.milerix.platform.common.model.dependency;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.DBObject;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class PipelineDependentEntity extends DependentEntity {
    List<String> dependentVersions;

    public PipelineDependentEntity(String id) {
        this.entityId = new DBObject(id);
        this.entityType = EntityType.pipeline;
    }

    public List<String> getDependentVersions() {
        return dependentVersions;
    }

    public PipelineDependentEntity setDependentVersions(List<String> dependentVersions) {
        this.dependentVersions = dependentVersions;
        return this;
    }

    /**
     * Creates the list on first use, so dependent_versions is absent from JSON until a version is
     * added, and duplicates are kept. A list given to setDependentVersions is stored as is, so it
     * must be mutable for later adds.
     */
    public void addDependentVersion(String dependentVersion) {
        if (dependentVersions == null) {
            dependentVersions = Lists.newArrayList();
        }
        dependentVersions.add(dependentVersion);
    }
}
