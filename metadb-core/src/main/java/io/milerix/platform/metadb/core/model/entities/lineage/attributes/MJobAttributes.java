/*
 * Attributes with no fields of their own for a job-level mapping; the constructor sets the
 * inherited type to "job".
 */
package io.milerix.platform.metadb.core.model.entities.lineage.attributes;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.Json;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MJobAttributes extends MAttributes {

    public MJobAttributes() {
        setType("job");
    }

    /**
     * Returns a new instance whose type comes from the constructor; nothing else is copied here.
     */
    @Override
    public MJobAttributes clone() {
        return new MJobAttributes();
    }

    @Override
    public String toString() {
        return Json.encodePrettily(this);
    }

}
