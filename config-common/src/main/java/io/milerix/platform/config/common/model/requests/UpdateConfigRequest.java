/*
 * Describes a single configuration update, addressed by config type, component, optional component
 * properties and key, and carrying a new value and an update type. Jackson binds it to snake_case
 * JSON, and it can be assembled with chaining setters. validate checks the addressing fields
 * against lists in Constants and delegates to each Entity. toJsonObject rebuilds the JSON form,
 * and hashCode identifies a request by config type, component and key alone.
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
import io.milerix.platform.config.common.model.UpdType;
import io.milerix.platform.config.common.util.Constants;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Objects;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class UpdateConfigRequest implements RequestBase {

    @JsonProperty("config_type")
    private ConfigType configType;

    @JsonProperty("component")
    private Component component;

    @JsonProperty("component_properties")
    private ArrayList<Entity> componentProperties;

    @JsonProperty("key")
    private String key;

    /**
     * Typed as Object so the value keeps whatever shape it arrived in and is written back
     * unchanged by toJsonObject; validate does not inspect it.
     */
    @JsonProperty("upd_value")
    private Object updValue;

    @JsonProperty("upd_type")
    private UpdType updType;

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

    public Object getUpdValue() {
        return updValue;
    }

    public UpdType getUpdType() {
        return updType;
    }

    public UpdateConfigRequest setConfigType(ConfigType configType) {
        this.configType = configType;
        return this;
    }

    public UpdateConfigRequest setComponent(Component component) {
        this.component = component;
        return this;
    }

    public UpdateConfigRequest setComponentProperties(ArrayList<Entity> componentProperties) {
        this.componentProperties = componentProperties;
        return this;
    }

    public UpdateConfigRequest setKey(String key) {
        this.key = key;
        return this;
    }

    public UpdateConfigRequest setUpdValue(Object updValue) {
        this.updValue = updValue;
        return this;
    }

    public UpdateConfigRequest setUpdType(UpdType updType) {
        this.updType = updType;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();

        // The type must be non-null and its string form must appear in Constants.CONFIG_TYPE;
        // either failure adds the same single error.
        if (this.configType == null || !Constants.CONFIG_TYPE.contains(this.configType.toString())) {
            vc.addError(ValidationErrorLevel.ERROR, "Config Type cannot be null");
        }
        if (this.component == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Component cannot be null");
        }
        // Properties are required only for components listed in
        // Constants.COMPONENT_REQUIRES_PROPERTIES, and only a null list fails, so an empty list
        // passes. When this error fires, the else branch is skipped; otherwise any supplied
        // properties are validated, even when component is null.
        if (this.component != null && componentProperties == null && Constants.COMPONENT_REQUIRES_PROPERTIES.contains(this.component.toString())) {
            vc.addError(ValidationErrorLevel.ERROR, "The component requires component properties.");
        }
        else if (componentProperties != null) {
            componentProperties.forEach(entity -> {
                ValidationContext entityValidate = entity.validate();
                // An entity's context is copied in only when hasErrors reports true for it.
                if(entityValidate.hasErrors()) {
                    vc.addAll(entityValidate);
                }
            });
        }
        // An empty key is rejected like a null one, so "" yields an error.
        if (key == null || key.isEmpty()) {
            vc.addError(ValidationErrorLevel.ERROR, "key cannot be null or empty");
        }
        return vc;
    }

    @Override
    public int hashCode() {
        // Two requests with the same type, component and key hash equally, whatever their
        // properties, value or update type.
        return Objects.hash(this.configType, this.component, this.key);
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // configType and component are dereferenced without null checks, so call this, and
        // toString, only on a request whose validate reported neither as missing.
        jsonObject.put("config_type", this.configType.toString());
        jsonObject.put("component", this.component.toString());
        JsonArray jsonArrayComponentProperties = new JsonArray();
        // component_properties is omitted when the list is null but written as [] when it is
        // empty. upd_type below is likewise omitted when null, while key and upd_value are always
        // written.
        if (this.componentProperties != null) {
            for (Entity entity: this.componentProperties) {
                jsonArrayComponentProperties.add(entity.toJsonObject());
            }
            jsonObject.put("component_properties", jsonArrayComponentProperties);
        }
        jsonObject.put("key", this.key);
        jsonObject.put("upd_value", this.updValue);
        if (this.updType != null) {
            jsonObject.put("upd_type", updType.toString());
        }
        return jsonObject;
    }
    @Override
    public String toString() {
        return this.toJsonObject().toString();
    }
}
