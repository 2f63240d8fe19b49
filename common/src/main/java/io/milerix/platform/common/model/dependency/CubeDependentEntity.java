/*
 * Marks a cube as a dependent entity: the constructor wraps the id string in a DBObject and fixes
 * the type to cube. Jackson skips unknown input properties, leaves null fields such as an unset
 * name out of its output, and writes snake case names.
 */
package io.milerix.platform.common.model.dependency;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.DBObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class CubeDependentEntity extends DependentEntity {
    public CubeDependentEntity(String id) {
        this.entityId = new DBObject(id);
        this.entityType = EntityType.cube;
    }
}
