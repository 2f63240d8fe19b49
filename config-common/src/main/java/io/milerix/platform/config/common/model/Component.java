/*
 * Enumerates the named components that a configuration entry can belong to. Each constant carries
 * the same lowercase, hyphenated text in two places: its JsonProperty value, which Jackson uses to
 * read and write it, and its toString override. Keeping those two strings identical makes JSON and
 * string output agree. name() and valueOf still use the upper-case Java identifiers, so
 * QUERY_SERVICE_TOMCAT appears as queryservice-tomcat in JSON and toString, but valueOf needs
 * "QUERY_SERVICE_TOMCAT".
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public enum Component {
    @JsonProperty("iw-conf") IW_CONF {
        @Override
        public String toString() {
            return "iw-conf";
        }
    },
    @JsonProperty("platform-conf") PLATFORM_CONF {
        @Override
        public String toString() {
            return "platform-conf";
        }
    },
    @JsonProperty("dt-tomcat") DT_TOMCAT {
        @Override
        public String toString() {
            return "dt-tomcat";
        }
    },
    @JsonProperty("postgres") POSTGRES {
        @Override
        public String toString() {
            return "postgres";
        }
    },
    /**
     * The wire form drops the underscore in the Java name: queryservice-tomcat, not
     * query-service-tomcat.
     */
    @JsonProperty("queryservice-tomcat") QUERY_SERVICE_TOMCAT {
        @Override
        public String toString() {
            return "queryservice-tomcat";
        }
    },
    @JsonProperty("cubes") CUBES {
        @Override
        public String toString() {
            return "cubes";
        }
    },
    @JsonProperty("sources") SOURCES {
        @Override
        public String toString() {
            return "sources";
        }
    },
    @JsonProperty("workflows") WORKFLOWS {
        @Override
        public String toString() {
            return "workflows";
        }
    },
    @JsonProperty("pipelines") PIPELINES {
        @Override
        public String toString() {
            return "pipelines";
        }
    },
    @JsonProperty("domains") DOMAINS {
        @Override
        public String toString() {
            return "domains";
        }
    },
    @JsonProperty("admin") ADMIN {
        @Override
        public String toString() {
            return "admin";
        }
    }
}
