/*
 * Holds producer settings on top of BrokerConfig. The constructor calls init, so a new instance
 * has empty exchange and broker JSON plus default message properties. RabbitMQEventProducer reads
 * the exchange fields during setup and attaches messageProperties to every published message.
 */
package io.milerix.platform.common.event.broker.config;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationError;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public class ProducerConfig extends BrokerConfig {

    private String producerName;
    private JsonObject messageProperties;
    private boolean reset = false;

    public ProducerConfig() {
        init();
    }

    /**
     * deliveryMode 2 marks messages as persistent in AMQP, and the content type matches the JSON
     * body produce builds. setMessageProperties replaces the whole object, so any default left out
     * is lost.
     */
    @Override
    protected void init() {
        super.init();
        messageProperties = new JsonObject()
                .put("contentType", "application/json")
                .put("encoding", "UTF-8")
                .put("deliveryMode", 2);
    }

    public JsonObject getMessageProperties() {
        return messageProperties;
    }

    public void setMessageProperties(JsonObject messageProperties) {
        this.messageProperties = messageProperties;
    }

    public String getProducerName() {
        return producerName;
    }

    public void setProducerName(String producerName) {
        this.producerName = producerName;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * Only messageProperties is added to the inherited checks. producerName is not validated.
     */
    @Override
    public void validate(ValidationContext validationContext) {
        super.validate(validationContext);
        if (messageProperties == null) {
            validationContext.addError(new ValidationError(ValidationErrorLevel.ERROR, "Producer message properties cannot be null"));
        }
    }

    /**
     * The exchange name and broker fields are omitted, so the config line produce logs does not
     * show them.
     */
    @Override
    public String toString() {
        return "ProducerConfig{" +
                "producerName='" + producerName + '\'' +
                ", messageProperties=" + messageProperties +
                ", reset=" + reset +
                '}';
    }
}
