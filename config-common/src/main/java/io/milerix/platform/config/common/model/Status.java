/*
 * Two-valued outcome for a Result, success or failure. Each constant's Jackson name and its
 * toString give the same lowercase word, and Result.toJsonObject writes that word into status.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public enum Status {

    @JsonProperty(value="success") SUCCESS{
        @Override
        public String toString(){
            return "success";
        }
    },@JsonProperty(value="failure") FAILURE{
        @Override
        public String toString(){
            return "failure";
        }
    }
}
