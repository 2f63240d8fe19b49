/*
 * Two update modes, append and overwrite, which RequestUpdates carries in upd_type. Jackson reads
 * these lowercase names, and toString returns the same word that RequestUpdates.toJsonObject
 * writes out.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public enum UpdType {
    @JsonProperty(value = "append") APPEND{
        @Override
        public String toString(){
            return "append";
        }
    },@JsonProperty(value = "overwrite") OVERWRITE{
        @Override
        public String toString(){
            return "overwrite";
        }
    }
}
