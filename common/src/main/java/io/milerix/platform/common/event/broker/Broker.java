/*
 * Lists the supported message brokers, each paired with the name that getBroker matches against.
 */
package io.milerix.platform.common.event.broker;

import io.milerix.platform.common.event.exception.UnSupportedBrokerException;

public enum Broker {
    RABBITMQ("RabbitMQ"),
    KAFKA("KAFKA");

    public String value;

    Broker(String value) {
        this.value = value;
    }

    public static Broker getBroker(String name) {
        // Matching ignores case, so "rabbitmq" and "Kafka" both resolve. Any other name throws,
        // and a null name fails with NullPointerException.
        if (name.equalsIgnoreCase(RABBITMQ.value)) {
            return RABBITMQ;
        } else if (name.equalsIgnoreCase(KAFKA.value)) {
            return KAFKA;
        }
        throw new UnSupportedBrokerException(String.format("Invalid broker '%s'", name));
    }

}
