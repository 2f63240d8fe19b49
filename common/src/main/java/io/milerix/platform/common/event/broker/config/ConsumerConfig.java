/*
 * Holds consumer settings on top of BrokerConfig: consumer name, queue name and configuration,
 * event bus address and a reset flag. Unlike ProducerConfig it never calls init. exchangeConfig
 * and brokerConfigsJson therefore start null, and validate reports them until they are set.
 */
package io.milerix.platform.common.event.broker.config;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationError;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public class ConsumerConfig extends BrokerConfig {

    private String consumerName;
    private String eventBusAddress;
    private String queueName;
    private JsonObject queueConfig;
    private boolean reset = false;
    /**
     * String.matches needs the whole string to match. "orders1" passes, while "order-events",
     * "order events" and "" fail.
     */
    private String alphaNum = "[A-Za-z0-9]+";

    public String getConsumerName() {
        return consumerName;
    }

    public void setConsumerName(String consumerName) {
        this.consumerName = consumerName;
    }

    public String getEventBusAddress() {
        return eventBusAddress;
    }

    public void setEventBusAddress(String eventBusAddress) {
        this.eventBusAddress = eventBusAddress;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public JsonObject getQueueConfig() {
        return queueConfig;
    }

    public void setQueueConfig(JsonObject queueConfig) {
        this.queueConfig = queueConfig;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * Each checked field yields at most one error: a null message or a format message, never both.
     * The inherited errors come first.
     */
    @Override
    public void validate(ValidationContext validationContext) {
        super.validate(validationContext);
        if (consumerName == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Consumer name cannot be null"));
        } else if (!consumerName.matches(alphaNum)) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Invalid consumer name, " + consumerName));
        }
        if (queueName == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Consumer queue name cannot be null"));
        } else if (!queueName.matches(alphaNum)) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Invalid consumer queue name, " + queueName));
        }
        if (queueConfig == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Consumer queue configs cannot be null"));
        }
        if (eventBusAddress == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Consumer event bus address cannot be null"));
        }
    }

    /**
     * The inherited exchange and broker fields are left out of this text.
     */
    @Override
    public String toString() {
        return "ConsumerConfig{" +
                "consumerName='" + consumerName + '\'' +
                ", eventBusAddress='" + eventBusAddress + '\'' +
                ", queueName='" + queueName + '\'' +
                ", queueConfig=" + queueConfig +
                ", reset=" + reset +
                ", alphaNum='" + alphaNum + '\'' +
                '}';
    }
}
