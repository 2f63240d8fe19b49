/*
 * Lists the kinds of object an Entity can refer to. Each constant writes and reads as its
 * lowercase JsonProperty name, and toString returns the same word. Entity and Error use toString
 * when they build JsonObjects, so the hand-built JSON matches what Jackson produces.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public enum EntityType {
    @JsonProperty("source") SOURCE {
        @Override
        public String toString() {
            return "source";
        }
    },
    @JsonProperty("table") TABLE {
        @Override
        public String toString() {
            return "table";
        }
    },
    @JsonProperty("pipeline") PIPELINE {
        @Override
        public String toString() {
            return "pipeline";
        }
    },
    @JsonProperty("workflow") WORKFLOW {
        @Override
        public String toString() {
            return "workflow";
        }
    },
    @JsonProperty("cube") CUBE {
        @Override
        public String toString() {
            return "cube";
        }
    },
    @JsonProperty("domain") DOMAIN {
        @Override
        public String toString() {
            return "domain";
        }
    };
}
