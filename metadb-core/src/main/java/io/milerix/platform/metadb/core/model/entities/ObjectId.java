/*
 * Mutable wrapper around a string id that Jackson writes as an object with one "$oid" key, or
 * omits when the id is null; the explicit JsonProperty name wins over the snake-case strategy.
 * toString encodes the instance through Vert.x Json, so printing it yields that JSON text rather
 * than the bare id.
 */
package io.milerix.platform.metadb.core.model.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.vertx.core.json.Json;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ObjectId {
    @JsonProperty(value = "$oid")
    private String $oid;

    public ObjectId(final String id) {
        this.$oid = id;
    }

    public String get$oid() {
        return $oid;
    }

    public ObjectId set$oid(String $oid) {
        this.$oid = $oid;
        return this;
    }

    @Override
    public String toString() {
        return Json.encode(this);
    }
}
