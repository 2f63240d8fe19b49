/*
 * Ingestion variant of Metrics carrying a free-form summary map, written as a JSON object with
 * snake_case names and left out when null; validation adds nothing.
 */
package io.milerix.platform.notification.common.model.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class IngestionMetrics extends Metrics {

    /**
     * Starts as an empty HashMap, so getSummary returns null only after setSummary(null); keys and
     * values are whatever the producer stored.
     */
    Map<String,Object> summary = new HashMap<>();

    public IngestionMetrics(){
        setType("ingestion");
    }


    public Map<String, Object> getSummary() {
        return summary;
    }

    public void setSummary(Map<String, Object> summary) {
        this.summary = summary;
    }

    @Override
    public ValidationContext validate() {
        return new ValidationContext();
    }

    @Override
    public String toString() {
        return "IngestionMetrics{" +
                "summary=" + summary +
                '}';
    }
}
