/*
 * Abstract base of the polymorphic metrics payloads: Jackson writes and reads a type property and
 * picks the subclass from its value, while each subclass supplies its own validate.
 */
package io.milerix.platform.notification.common.model.message;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        // Maps each value of the type property to the class Jackson builds when reading; by
        // default an unlisted value makes deserialization fail.
        @JsonSubTypes.Type(value = IngestionMetrics.class, name = "ingestion"),
        @JsonSubTypes.Type(value = PipelineMetrics.class, name = "pipeline"),
        @JsonSubTypes.Type(value = CubeMetrics.class, name = "cube"),
        @JsonSubTypes.Type(value = WorkflowMetrics.class, name = "workflow"),
        @JsonSubTypes.Type(value = GenericMetrics.class, name = "generic")
})
public abstract class Metrics {

    // Set by each subclass constructor to its registered name; setType returns this so calls can
    // be chained.
    private String type;

    public String getType() {
        return type;
    }

    public Metrics setType(String type) {
        this.type = type;
        return this;
    }

    public abstract ValidationContext validate();
}
