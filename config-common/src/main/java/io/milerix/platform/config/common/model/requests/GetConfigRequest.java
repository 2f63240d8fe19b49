/*
 * Request to read one config entry by config type, component, optional component-property entities
 * and key. Jackson binds it from snake_case JSON, and validate gathers every problem into one
 * ValidationContext. toJsonObject and toString give the JSON form. hashCode combines configType,
 * component and key and leaves the property list out.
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
import java.util.Objects;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)

public class GetConfigRequest implements RequestBase {

    @JsonProperty(value = "config_type")
    private ConfigType configType;

    @JsonProperty(value = "component")
    private Component component;

    @JsonProperty(value = "component_properties")
    private ArrayList<Entity> componentProperties;

    @JsonProperty(value = "key")
    private String key;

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

    public GetConfigRequest setConfigType(ConfigType configType) {
        this.configType = configType;
        return this;
    }

    public GetConfigRequest setComponent(Component component) {
        this.component = component;
        return this;
    }

    public GetConfigRequest setComponentProperties(ArrayList<Entity> componentProperties) {
        this.componentProperties = componentProperties;
        return this;
    }

    public GetConfigRequest setKey(String key) {
        this.key = key;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        // The type must be non-null and its toString must be in Constants.CONFIG_TYPE. Either
        // failure yields the same message.
        if (this.configType == null || !Constants.CONFIG_TYPE.contains(this.configType.toString()))
            vc.addError(ValidationErrorLevel.ERROR, "Config Type cannot be null");
        if (this.component == null)
            vc.addError(ValidationErrorLevel.ERROR, "Component cannot be null");
        // A component that needs properties but has a null list gets one error, and no entities
        // are checked. In every other case, each supplied entity is validated and any errors are
        // merged.
        if(this.component != null && this.componentProperties == null && Constants.COMPONENT_REQUIRES_PROPERTIES.contains(this.component.toString()))
            vc.addError(ValidationErrorLevel.ERROR, "The component requires component properties.");
        else {
            if (this.componentProperties != null) {
                this.componentProperties.forEach(entity -> {
                    ValidationContext entityValidate = entity.validate();
                    if (entityValidate.hasErrors())
                        vc.addAll(entityValidate);
                });
            }
        }
        // An empty key is rejected here as well as a null one, so "" fails even though the delete
        // and add requests accept it.
        if (this.key == null || this.key.isEmpty())
            vc.addError(ValidationErrorLevel.ERROR, "key cannot be null or empty");
        return vc;
    }

    @Override
    public int hashCode() {
        // Property lists are not part of the hash, so requests with the same type, component and
        // key hash alike whatever their properties.
        return Objects.hash(this.configType, this.component, this.key);
    }

    /**
     * Reads configType and component with toString and no null checks, so this expects a request
     * that passed validate.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("config_type", this.configType.toString());
        jsonObject.put("component", this.component.toString());
        JsonArray jsonArrayComponentProperties = new JsonArray();
        // Leaves out component_properties when the list is null, rather than writing an empty
        // array.
        if (this.componentProperties != null) {
            for (Entity entity : this.componentProperties)
                jsonArrayComponentProperties.add(entity.toJsonObject());
            jsonObject.put("component_properties", jsonArrayComponentProperties);
        }
        jsonObject.put("key", this.key);
        return jsonObject;
    }

    @Override
    public String toString() {
        return this.toJsonObject().toString();
    }

}
