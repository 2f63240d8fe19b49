/*
 * Attributes with no fields of their own for a container-level mapping; the constructor sets the
 * inherited type to "container".
 */
package io.milerix.platform.metadb.core.model.entities.lineage.attributes;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.Json;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MContainerAttributes extends MAttributes {

    public MContainerAttributes() {
        setType("container");
    }

    /**
     * Copies nothing explicitly; the new instance gets its type from the constructor.
     */
    @Override
    public MContainerAttributes clone() {
        return new MContainerAttributes();
    }

    @Override
    public String toString() {
        return Json.encodePrettily(this);
    }
}
