/*
 * Request to add one config entry: a config type and component, an optional list of
 * component-property entities, and the key and value to store. Jackson binds it from snake_case
 * JSON. validate checks the type against Constants.CONFIG_TYPE, requires properties for components
 * listed in Constants.COMPONENT_REQUIRES_PROPERTIES, and merges each Entity's own validation
 * errors into one context. toJsonObject and toString render the same fields back as JSON and rely
 * on validate having passed, since they use configType and component without checks.
 */
package io.milerix.platform.config.common.model.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.config.common.model.Component;
import io.milerix.platform.config.common.model.ConfigType;
import io.milerix.platform.config.common.model.Entity;
import io.milerix.platform.config.common.util.Constants;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AddConfigRequest implements RequestBase {

    @JsonProperty(value = "config_type") private ConfigType configType;

    @JsonProperty(value = "component") private Component component;

    /**
     * May be null when the component does not require properties. An empty list counts as
     * supplied.
     */
    @JsonProperty(value = "component_properties") private ArrayList<Entity> componentProperties;

    @JsonProperty(value = "key") private String key;

    /**
     * validate places no rule on this untyped value, so null is allowed and is written as JSON
     * null.
     */
    @JsonProperty(value = "value") private Object value;

    public AddConfigRequest setConfigType(ConfigType configType) {
        this.configType = configType;
        return this;
    }

    public AddConfigRequest setComponent(Component component) {
        this.component = component;
        return this;
    }

    public AddConfigRequest setComponentProperties(ArrayList<Entity> componentProperties) {
        this.componentProperties = componentProperties;
        return this;
    }

    public AddConfigRequest setKey(String key) {
        this.key = key;
        return this;
    }

    public AddConfigRequest setValue(Object value) {
        this.value = value;
        return this;
    }

    public ConfigType getConfigType() {
        return configType;
    }

    public Component getComponent() {
        return component;
    }

    public ArrayList<Entity> getComponentProperties() {
        return componentProperties;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        // A configType passes only if its toString text appears in Constants.CONFIG_TYPE, so a
        // non-null type missing from that set still gets this error.
        if (this.configType == null || !Constants.CONFIG_TYPE.contains(this.configType.toString()))
            vc.addError(ValidationErrorLevel.ERROR, "Config Type cannot be null");
        if (this.component == null)
            vc.addError(ValidationErrorLevel.ERROR, "Component cannot be null");
        // This branch adds either the missing-properties error or the errors from the supplied
        // entities, never both. When component is null, control falls to the else branch, which
        // checks any entities that were given.
        if(this.component != null && this.componentProperties == null && Constants.COMPONENT_REQUIRES_PROPERTIES.contains(this.component.toString()))
            vc.addError(ValidationErrorLevel.ERROR, "The component requires component properties.");
        else {
            if (this.componentProperties != null) {
                this.componentProperties.forEach(entity -> {
                    // Errors from every entity are merged, not just those from the first one that
                    // fails.
                    ValidationContext entityValidate = entity.validate();
                    if (entityValidate.hasErrors())
                        vc.addAll(entityValidate);
                });
            }
        }
        if (this.key == null)
            vc.addError(ValidationErrorLevel.ERROR, "key cannot be null");
        return vc;
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("config_type", this.configType.toString());
        jsonObject.put("component", this.component.toString());
        JsonArray jsonArrayComponentProperties = new JsonArray();
        // component_properties is written only when the list is non-null. An empty list gives an
        // empty JSON array.
        if (this.componentProperties != null) {
            for (Entity entity : this.componentProperties)
                jsonArrayComponentProperties.add(entity.toJsonObject());
            jsonObject.put("component_properties", jsonArrayComponentProperties);
        }
        jsonObject.put("key", this.key);
        jsonObject.put("value", this.value);
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
