/*
 * Base class that holds one RabbitMQ client for its subclasses. configure builds the client from a
 * JSON config, decrypting the password on a copy and optionally using an address list, then starts
 * the client and reports through the handler. isConnected and cleanup both act on that client, so
 * configure must run first. The client is created on the Vert.x instance that owns the calling
 * context, so configure has to be called from a Vert.x thread.
 */
package io.milerix.platform.common.event.broker;

import com.rabbitmq.client.Address;

import io.milerix.platform.common.encryption.EncryptionUtil;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.rabbitmq.RabbitMQClient;
import io.vertx.rabbitmq.RabbitMQOptions;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RabbitMQBroker implements MessageBroker {
    private final Logger LOGGER = LoggerFactory.getLogger(RabbitMQBroker.class);
    protected RabbitMQClient client;
    protected JsonObject rabbitMQConfigs;

    public RabbitMQBroker(JsonObject rabbitMQConfigs) {
        this.rabbitMQConfigs = rabbitMQConfigs;
    }

    @Override
    public void configure(Handler<AsyncResult<String>> returnHandler) {
        LOGGER.debug("Creating RabbitMQ client with configs: {}", withoutPassword(rabbitMQConfigs));
        try {
            // Decrypting a copy leaves rabbitMQConfigs holding the stored value, so a second
            // configure call decrypts the original again rather than an already-decrypted
            // password.
            JsonObject cloneRabbitMQConfigs = new JsonObject(rabbitMQConfigs.encode()); //Cloning the object
            parseCredentials(cloneRabbitMQConfigs);
            RabbitMQOptions rabbitMQOptions = new RabbitMQOptions(cloneRabbitMQConfigs);
            // A comma-separated host:port list, parsed by the RabbitMQ client library, overrides
            // the host settings the options read from the JSON.
            String addresses = rabbitMQConfigs.getString("addresses");
            if (addresses != null) {
                LOGGER.info("Using rabbitMQ address list");
                rabbitMQOptions.setAddresses(Arrays.asList(Address.parseAddresses(addresses)));
            }
            client = RabbitMQClient.create(getVertx(), rabbitMQOptions);
            LOGGER.info("Starting RabbitMQ client ...");
            client.start(onStartCompleted -> {
                if (onStartCompleted.succeeded()) {
                    LOGGER.info("Started RabbitMQ client successfully.");
                    returnHandler.handle(Future.succeededFuture());
                } else {
                    LOGGER.error("Failed to Start RabbitMQ client", onStartCompleted.cause());
                    // Only a fixed message reaches the caller; the underlying cause is only logged
                    // here.
                    returnHandler.handle(Future.failedFuture("Failed to Start RabbitMQ client"));
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed to configure rabbitmq client");
            // Anything thrown while building the options or the client, including the failure when
            // no Vert.x context is current, goes to the handler instead of escaping.
            returnHandler.handle(Future.failedFuture(e));
        }
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public void cleanup(Handler<AsyncResult<String>> returnHandler) {
        LOGGER.info("Stopping RabbitMQ client ...");
        client.stop(onStopComplete -> {
            if (onStopComplete.succeeded()) {
                LOGGER.info("Stopped RabbitMQ client");
                returnHandler.handle(Future.succeededFuture());
            } else {
                LOGGER.error("Failed to Stop RabbitMQ client", onStopComplete.cause());
                returnHandler.handle(Future.failedFuture("Failed to Stop RabbitMQ client"));
            }
        });
    }

    private void parseCredentials(JsonObject configs) {
        if (configs == null)
            return;
        String encryptedPassword = configs.getString("password");
        try {
            String decryptedPassword = EncryptionUtil.decryptPassword(encryptedPassword);
            configs.put("password", decryptedPassword);
        } catch (Exception e) {
            LOGGER.error("Error while decrypting password");
        }
    }

    // Copy of the configs without the password, safe for logging
    private static JsonObject withoutPassword(JsonObject configs) {
        if (configs == null)
            return null;
        JsonObject copy = configs.copy();
        copy.remove("password");
        return copy;
    }

    private Vertx getVertx() {
        return Vertx.currentContext().owner();
    }
}
