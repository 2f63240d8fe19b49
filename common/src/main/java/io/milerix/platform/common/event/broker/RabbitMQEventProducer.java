/*
 * Creates a RabbitMQ publisher on top of RabbitMQBroker and reports the outcome through
 * returnHandler. The constructor runs configure. It then checks the connection, optionally deletes
 * the exchange when reset is set, and declares the exchange. It hands back either itself or a
 * BrokerProcessingException. produce wraps each payload with the configured message properties and
 * publishes it to the exchange. The result goes to eventHandler, and a copy of each failed payload
 * goes to the "unpublishEvents" logger. The exchange is declared only on the success path, so
 * callers wait for a successful returnHandler before producing.
 */
package io.milerix.platform.common.event.broker;

import com.rabbitmq.client.AlreadyClosedException;

import io.milerix.platform.common.event.broker.config.ProducerConfig;
import io.milerix.platform.common.event.exception.BrokerProcessingException;
import io.milerix.platform.common.event.util.RabbitMQUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQEventProducer extends RabbitMQBroker implements EventProducer {

    private final Logger LOGGER = LoggerFactory.getLogger(RabbitMQEventProducer.class);
    /**
     * Payloads that could not be published are written here as raw JSON, which keeps a record of
     * each lost event apart from the error log.
     */
    private final Logger UNPUBLISH_EVENT_LOGGER = LoggerFactory.getLogger("unpublishEvents");
    private ProducerConfig producerConfig;

    public RabbitMQEventProducer(ProducerConfig producerConfig, Handler<AsyncResult<EventProducer>> returnHandler) {
        super(producerConfig.getBrokerConfigsJson());
        this.producerConfig = producerConfig;
        // Everything below depends on configure succeeding. If it fails, its cause is passed to
        // returnHandler unchanged rather than wrapped.
        configure(h -> {
            if (h.succeeded()) {
                String exchangeName = producerConfig.getExchangeName();
                JsonObject exchangeConfig = producerConfig.getExchangeConfig();
                // Declaration is held as a handler so the reset path and the plain path share it.
                // Its argument is ignored.
                Handler<AsyncResult<String>> declareExchange = exchangeHandler -> RabbitMQUtil.declareExchange(client, exchangeName, exchangeConfig, decExc -> {
                    if (decExc.succeeded()) {
                        LOGGER.debug("Successfully declared exchange '{}' with configs \n{}", exchangeName, Json.encodePrettily(exchangeConfig));
                        returnHandler.handle(Future.succeededFuture(this));
                    } else {
                        String msg = String.format("Failed to declare exchange '%s' with configs \n%s", exchangeName, Json.encodePrettily(exchangeConfig));
                        LOGGER.error(msg, decExc.cause());
                        returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, decExc.cause())));
                    }
                });
                // The connection is checked once, after configure. When it is down, setup fails at
                // once and no exchange call is attempted.
                if (client.isConnected()) {
                    // Reset deletes and then redeclares the exchange. RabbitMQ drops the
                    // exchange's existing bindings with it, and a delete failure stops setup
                    // before any declare.
                    if (producerConfig.isReset()) {
                        LOGGER.debug("Resetting RabbitMQ message exchange '{}' ...", exchangeName);
                        RabbitMQUtil.deleteExchange(client, exchangeName, delExc -> {
                            if (delExc.succeeded()) {
                                LOGGER.debug("Successfully deleted exchange '{}'", exchangeName);
                                declareExchange.handle(Future.succeededFuture());
                            } else {
                                String msg = String.format("Failed to delete exchange '%s'", exchangeName);
                                LOGGER.error(msg, delExc.cause());
                                returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, delExc.cause())));
                            }
                        });
                    } else {
                        declareExchange.handle(Future.succeededFuture());
                    }
                } else {
                    String msg = "RabbitMQ services are down.";
                    LOGGER.error(msg);
                    returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg)));
                }
            } else {
                LOGGER.error(h.cause().getMessage());
                returnHandler.handle(Future.failedFuture(h.cause()));
            }
        });
    }

    @Override
    public void produce(JsonObject payload, Handler<AsyncResult<String>> eventHandler) {
        JsonObject message = new JsonObject();
        LOGGER.info("producer configs: {}", producerConfig);
        // Encoding and reparsing the payload puts a separate copy into "body", so later edits to
        // the caller's object don't reach the message. The properties object is shared with
        // producerConfig, not copied.
        message.put("properties", producerConfig.getMessageProperties()).put("body", new JsonObject(Json.encode(payload)));
        try {
            // The routing key is empty, so which queues receive the message depends on the
            // exchange type and its bindings.
            client.basicPublish(producerConfig.getExchangeName(), "", message, pubResult -> {
                if (pubResult.succeeded()) {
                    LOGGER.debug("Message published! {}", message);
                    // Success carries a null String; no message id is returned.
                    eventHandler.handle(Future.succeededFuture());
                } else {
                    UNPUBLISH_EVENT_LOGGER.info(payload.toString());
                    LOGGER.error("Failed to publish message " + message, pubResult.cause());
                    eventHandler.handle(Future.failedFuture(new BrokerProcessingException("Error while publishing message to queue: " + pubResult.cause().getMessage())));
                }
            });
        } catch (AlreadyClosedException e) {
            UNPUBLISH_EVENT_LOGGER.info(payload.toString());
            LOGGER.error("Failed to publish message " + payload, e);
            eventHandler.handle(Future.failedFuture(new BrokerProcessingException("Message broker is not connected")));
        }
    }
}
