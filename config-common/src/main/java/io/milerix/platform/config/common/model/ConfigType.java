/*
 * Lists the three kinds of configuration. Each constant writes and reads as the lowercase word in
 * its JsonProperty, and its toString returns that same word.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public enum ConfigType {
    @JsonProperty("system") SYSTEM {
        @Override
        public String toString() {
            return "system";
        }
    },
    @JsonProperty("infrastructure") INFRASTRUCTURE {
        @Override
        public String toString() {
            return "infrastructure";
        }
    },
    @JsonProperty("application") APPLICATION {
        @Override
        public String toString() {
            return "application";
        }
    };
}
