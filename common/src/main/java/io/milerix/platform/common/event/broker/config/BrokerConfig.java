/*
 * Holds the settings that producers and consumers share: exchange name, exchange configuration and
 * broker connection JSON. validate does not throw. It adds one ERROR per null field to the given
 * ValidationContext, and subclasses extend it by calling super.validate first.
 */
package io.milerix.platform.common.event.broker.config;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationError;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public abstract class BrokerConfig {

    protected String exchangeName;

    protected JsonObject exchangeConfig;

    private JsonObject brokerConfigsJson;

    /**
     * Only subclasses that call init get empty JSON defaults. exchangeName stays null, so
     * validation still demands it.
     */
    protected void init() {
        brokerConfigsJson = new JsonObject();
        exchangeConfig = new JsonObject();
    }

    public JsonObject getBrokerConfigsJson() {
        return brokerConfigsJson;
    }

    public void setBrokerConfigsJson(JsonObject brokerConfigsJson) {
        this.brokerConfigsJson = brokerConfigsJson;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public JsonObject getExchangeConfig() {
        return exchangeConfig;
    }

    public void setExchangeConfig(JsonObject exchangeConfig) {
        this.exchangeConfig = exchangeConfig;
    }

    /**
     * Only null is checked, so an empty exchange name or empty JSON objects pass.
     */
    public void validate(ValidationContext validationContext) {
        if (exchangeName == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Broker message exchange name cannot be null"));
        }
        if (exchangeConfig == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Exchange configs cannot be null"));
        }
        if (brokerConfigsJson == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Broker configs cannot be null"));
        }
    }

    @Override
    public String toString() {
        return "BrokerConfig{" +
                "brokerConfigsJson=" + brokerConfigsJson +
                ", exchangeName='" + exchangeName + '\'' +
                ", exchangeConfig=" + exchangeConfig +
                '}';
    }
}
