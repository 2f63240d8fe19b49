// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the REST entities: fields carry their JSON names, unset (null) fields are left out, keys without a field
 * are kept as read and written back (so a template or a reply survives a round trip whole), and toString() is the
 * entity's JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class JsonEntity {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    @JsonAnySetter
    public void setOtherProperty(String key, Object value) {
        otherProperties.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
