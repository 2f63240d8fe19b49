/*
 * Boots one notification event consumer per verticle. It reads the consumer name from the
 * 'consumer.name' system property and the platform configuration from the verticle context, builds
 * a broker consumer configuration for the notification service, and asks EventFactory for the
 * default message consumer. Once the broker reports the consumer ready, the name is mapped to an
 * EventConsumerType and the matching user or artifact handler is attached to receive messages.
 */
package io.milerix.platform.notification.consumer;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.event.broker.EventConsumer;
import io.milerix.platform.common.event.broker.EventFactory;
import io.milerix.platform.common.event.broker.config.ConsumerConfig;
import io.milerix.platform.common.event.util.BrokerUtil;
import io.milerix.platform.common.util.ServiceType;
import io.milerix.platform.notification.consumer.artifact.ArtifactEventConsumer;
import io.milerix.platform.notification.consumer.user.UserEventConsumer;
import io.milerix.platform.notification.consumer.util.EventConsumerType;
import io.milerix.platform.notification.core.exception.ServiceInitializationException;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the event consumer named by the 'consumer.name' system property.
 */
public class ConsumerVerticle extends AbstractVerticle {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerVerticle.class);

    private String consumerName;
    private JsonObject platformConfigs;

    @Override
    public void start() {
        // config() of the context holds the JSON passed with the -conf option. Both values are
        // kept in fields because the asynchronous handler built by messageHandler reads them
        // later.
        this.platformConfigs = vertx.getOrCreateContext().config();
        this.consumerName = System.getProperty("consumer.name");

        // Logged before the null check, so a missing property appears here as 'null' just before
        // Preconditions throws its NullPointerException.
        LOGGER.info("Initializing '{}' consumer ...", consumerName);
        Preconditions
                .checkNotNull(consumerName,
                        "Consumer name not provided. Please provide it using System variable '-Dconsumer.name'");
        Preconditions.checkNotNull(platformConfigs,
                "Platform configurations are not provided. Please provide it using '-conf <file.json>' option.");

        ConsumerConfig consumerConfig = BrokerUtil
                .getConsumerConfig(ServiceType.NOTIFICATION, consumerName, platformConfigs);

        // start() returns without waiting for the broker; message handlers are attached only
        // later, inside the callback built by messageHandler.
        EventFactory.getDefaultMessageConsumer(consumerConfig, messageHandler());
    }


    private Handler<AsyncResult<EventConsumer>> messageHandler() {
        Handler<AsyncResult<EventConsumer>> consumerResultHandler = consumerResult -> {
            if (consumerResult.succeeded()) {
                EventConsumer eventConsumer = consumerResult.result();
                // The type comes from the same name used to build the broker config, so a process
                // started with one name consumes events for that one type.
                EventConsumerType type = EventConsumerType.getConsumer(consumerName);

                if (type.equals(EventConsumerType.USER)) {
                    UserEventConsumer userEventConsumer = new UserEventConsumer(platformConfigs);
                    eventConsumer.consume(userEventConsumer.getUserEventHandler());
                } else if (type.equals(EventConsumerType.ARTIFACT)) {
                    ArtifactEventConsumer artifactEventConsumer = new ArtifactEventConsumer(platformConfigs);
                    eventConsumer.consume(artifactEventConsumer.getArtifactEventHandler());
                }
            } else {
                // A failed broker connection surfaces as ServiceInitializationException thrown
                // from this callback, not from start().
                throw new ServiceInitializationException(String.format("Failed to initialize consumer '%s'", consumerName));
            }
        };

        return consumerResultHandler;
    }


}
