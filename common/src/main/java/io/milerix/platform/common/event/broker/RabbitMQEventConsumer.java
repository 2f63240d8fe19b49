/*
 * Builds a RabbitMQ-backed consumer whose whole setup runs inside the constructor. It configures
 * the client, optionally deletes the queue, declares the queue, binds it to the exchange and then
 * binds it to a Vert.x event bus address. It reports either the consumer or the first failure
 * through returnHandler. consume listens on that event bus address, and consumerConfig is assigned
 * only once configure succeeds, so consume must be called only after returnHandler has received
 * success.
 */
package io.milerix.platform.common.event.broker;

import io.milerix.platform.common.event.broker.config.ConsumerConfig;
import io.milerix.platform.common.event.exception.BrokerProcessingException;
import io.milerix.platform.common.event.util.RabbitMQUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQEventConsumer extends RabbitMQBroker implements EventConsumer {
    private final Logger LOGGER = LoggerFactory.getLogger(RabbitMQEventConsumer.class);
    private ConsumerConfig consumerConfig;

    public RabbitMQEventConsumer(ConsumerConfig consumerConfig, Handler<AsyncResult<EventConsumer>> returnHandler) {
        super(consumerConfig.getBrokerConfigsJson());
        configure(confRes -> {
            if (confRes.succeeded()) {
                this.consumerConfig = consumerConfig;
                String consumerName = consumerConfig.getConsumerName();
                String exchangeName = consumerConfig.getExchangeName();
                String queueName = consumerConfig.getQueueName();
                JsonObject queueConfig = consumerConfig.getQueueConfig();
                String eventBusAddress = consumerConfig.getEventBusAddress();
                // The steps are defined in reverse order because each lambda calls the next one,
                // which must already exist as a local variable. The result argument each step
                // receives is ignored; only the call itself matters.
                Handler<AsyncResult<String>> bindQueueToBus = eventBusHandler -> {
                    // Final step: after the queue is bound to the event bus address, the consumer
                    // itself is handed back as the result.
                    RabbitMQUtil.bindQueueToEventBus(client, queueName, eventBusAddress, res -> {
                        if (res.succeeded()) {
                            LOGGER.info("Consumer '{}' ready to consume events from queue '{}'", consumerName, queueName);
                            returnHandler.handle(Future.succeededFuture(this));
                        } else {
                            String msg = String.format("Failed to init consumer '%s'", consumerName);
                            LOGGER.error(msg);
                            returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg)));
                        }
                    });
                };
                Handler<AsyncResult<String>> bindQueue = bindHandler -> {
                    RabbitMQUtil.bindQueue(client, exchangeName, queueName, bindQue -> {
                        if (bindQue.succeeded()) {
                            LOGGER.debug("Successfully bind queue '{}' to exchange {}", queueName, exchangeName);
                            bindQueueToBus.handle(Future.succeededFuture());
                        } else {
                            // Any failing step stops the chain. Every step except the event bus
                            // binding passes its underlying cause inside the
                            // BrokerProcessingException.
                            String msg = String.format("Failed to bind queue '%s' to exchange%s", queueName, exchangeName);
                            LOGGER.error(msg, bindQue.cause());
                            returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, bindQue.cause())));
                        }
                    });
                };
                Handler<AsyncResult<String>> declareQueue = queueHandler -> {
                    RabbitMQUtil.declareQueue(client, queueName, queueConfig, decQue -> {
                        if (decQue.succeeded()) {
                            LOGGER.debug("Successfully declared queue '{}' with configs \n{}", queueName, Json.encodePrettily(queueConfig));
                            bindQueue.handle(Future.succeededFuture());
                        } else {
                            String msg = String.format("Failed to declare queue '%s' with configs \n%s", queueName, Json.encodePrettily(queueConfig));
                            LOGGER.error(msg, decQue.cause());
                            returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, decQue.cause())));
                        }
                    });
                };
                // A successful start is still checked for a live connection before any queue work;
                // if the connection is down, setup fails without touching the queue.
                if (client.isConnected()) {
                    // With reset enabled, the queue is deleted first, dropping any messages it
                    // held, and then declared again. Otherwise declaration runs directly on the
                    // existing name.
                    if (consumerConfig.isReset()) {
                        LOGGER.debug("Resetting RabbitMQ message queue '{}' ...", queueName);
                        RabbitMQUtil.deleteQueue(client, queueName, delQue -> {
                            if (delQue.succeeded()) {
                                LOGGER.debug("Successfully deleted Queue '{}'", queueName);
                                declareQueue.handle(Future.succeededFuture());
                            } else {
                                String msg = String.format("Failed to delete queue '%s'", queueName);
                                LOGGER.error(msg, delQue.cause());
                                returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, delQue.cause())));
                            }
                        });
                    } else {
                        declareQueue.handle(Future.succeededFuture());
                    }
                } else {
                    String msg = "RabbitMQ services are down.";
                    LOGGER.error(msg);
                    returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg)));
                }
            } else {
                // Configuration failures are passed on with their original cause.
                LOGGER.error(confRes.cause().getMessage());
                returnHandler.handle(Future.failedFuture(confRes.cause()));
            }
        });
    }

    @Override
    public void consume(Handler<JsonObject> eventHandler) {
        // Registers a new event bus consumer on each call and needs a current Vert.x context. Each
        // message body is cast to JsonObject, so a body of any other type throws
        // ClassCastException.
        Vertx.currentContext().owner()
                .eventBus()
                .consumer(consumerConfig.getEventBusAddress(), msg -> {
                    JsonObject json = (JsonObject) msg.body();
                    eventHandler.handle(json);
                });
    }
}
