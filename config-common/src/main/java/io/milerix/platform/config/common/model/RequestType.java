/*
 * Lists eight request kinds: incremental additions, deletes, updates and change logs, plus plain
 * add, delete, update and get. Each constant's Jackson name and its toString return the same
 * snake-case string. Result.toJsonObject writes request through toString, so it produces the same
 * text that Jackson reads back.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RequestType {

    /**
     * The wire form incremental_additions differs from the constant name, so code that matches on
     * strings must use toString, not name().
     */
    @JsonProperty(value = "incremental_additions") INCREMENTAL_ADDITION{
        @Override
        public String toString(){
            return "incremental_additions";
        }
    },
    @JsonProperty(value = "incremental_deletes") INCREMENTAL_DELETES{
        @Override
        public String toString(){
            return "incremental_deletes";
        }
    }, @JsonProperty(value = "incremental_updates") INCREMENTAL_UPDATES{
        @Override
        public String toString(){
            return "incremental_updates";
        }
    },@JsonProperty(value = "change_log") CHANGE_LOG {
        @Override
        public String toString(){
            return "change_log";
        }
    }, @JsonProperty(value = "add") ADDITION{
        @Override
        public String toString(){
            return "add";
        }
    }, @JsonProperty(value = "delete") DELETE{
        @Override
        public String toString(){
            return "delete";
        }
    }, @JsonProperty(value = "update") UPDATE {
        @Override
        public String toString(){
            return "update";
        }
    },
    @JsonProperty(value = "get") GET {
        @Override
        public String toString(){
            return "get";
        }
    },

}
