/*
 * Builds producers and consumers for a chosen broker; the default methods fix the broker to
 * RabbitMQ. Only RABBITMQ is handled. The created object gets the caller's handler in its
 * constructor, and the RabbitMQ consumer must not be used before that handler reports success.
 * Consumer creation can only be reached through getDefaultMessageConsumer.
 */
package io.milerix.platform.common.event.broker;

import io.milerix.platform.common.event.broker.config.ConsumerConfig;
import io.milerix.platform.common.event.broker.config.ProducerConfig;
import io.milerix.platform.common.event.exception.UnSupportedBrokerException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventFactory.class);
    private static final Broker DEFAULT_BROKER = Broker.RABBITMQ;

    public static EventProducer getMessageProducer(Broker broker, ProducerConfig producerConfig, Handler<AsyncResult<EventProducer>> returnHandler) {
        if (broker.equals(Broker.RABBITMQ)) {
            return new RabbitMQEventProducer(producerConfig, returnHandler);
        }
        // For any other broker, such as KAFKA, the handler first receives a failed future and then
        // the same exception type is thrown, so the caller sees the failure both ways. A null
        // broker throws NullPointerException before the handler is called.
        String message = String.format("Unsupported broker '%s'", broker);
        LOGGER.error(message);
        returnHandler.handle(Future.failedFuture(new UnSupportedBrokerException(message)));
        throw new UnSupportedBrokerException(message);
    }

    private static EventConsumer getMessageConsumer(Broker broker, ConsumerConfig consumerConfig, Handler<AsyncResult<EventConsumer>> returnHandler) {
        if (broker.equals(Broker.RABBITMQ)) {
            return new RabbitMQEventConsumer(consumerConfig, returnHandler);
        }
        String message = String.format("Unsupported broker '%s'", broker);
        LOGGER.error(message);
        returnHandler.handle(Future.failedFuture(new UnSupportedBrokerException(message)));
        throw new UnSupportedBrokerException(message);
    }

    public static EventProducer getDefaultMessageProducer(
            ProducerConfig producerConfig,
            Handler<AsyncResult<EventProducer>> returnHandler) {
        return getMessageProducer(DEFAULT_BROKER, producerConfig, returnHandler);
    }

    public static EventConsumer getDefaultMessageConsumer(
            ConsumerConfig consumerConfig,
            Handler<AsyncResult<EventConsumer>> returnHandler) {
        return getMessageConsumer(DEFAULT_BROKER, consumerConfig, returnHandler);
    }
}
