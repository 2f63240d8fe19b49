/*
 * Wraps asynchronous Vert.x RabbitMQClient operations in callbacks with one shared shape. The
 * operations are declaring and deleting exchanges and queues, binding a queue to an exchange, and
 * starting consumption from a queue onto an event bus address. Success is reported as a succeeded
 * result with no value, and failure as a BrokerProcessingException wrapping the broker's cause,
 * each logged first. declareExchange, declareQueue and deleteQueue check the connection and fail
 * at once without reaching the broker. The other three methods send their request straight to the
 * client. Because success carries no value, a caller learns only whether each step worked.
 */
package io.milerix.platform.common.event.util;

import io.milerix.platform.common.event.exception.BrokerProcessingException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.rabbitmq.RabbitMQClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQUtil.class);

  /**
   * Declare Exchange
   */
  public static void declareExchange(RabbitMQClient client, String exchangeName, JsonObject exchangeConfig, Handler<AsyncResult<String>> returnHandler) {
    // When disconnected, the handler is invoked synchronously on the caller's thread before the
    // method returns, not later from a broker callback.
    if (!client.isConnected()) {
      returnHandler.handle(Future.failedFuture(new BrokerProcessingException("Client not connected. Make sure that RabbitMQ services are up and running.")));
      return;
    }
    // A null config is replaced with an empty object so that both the debug log and
    // exchangeDeclare receive a real argument.
    if(exchangeConfig == null) {
      exchangeConfig = new JsonObject();
    }
    LOGGER.debug("Declaring exchange '{}' with configs \n{}", exchangeName, Json.encodePrettily(exchangeConfig));
    // The exchange is declared as fanout, durable and not auto-deleted. A fanout exchange delivers
    // each message to every bound queue and ignores routing keys.
    client.exchangeDeclare(exchangeName, "fanout", true, false, exchangeConfig, result -> {
      if (result.succeeded()) {
        LOGGER.info("Exchange '{}' successfully declared.", exchangeName);
        // The succeeded result holds null, since no value is passed.
        returnHandler.handle(Future.succeededFuture());
      } else {
        String msg = String.format("Exchange '%s' failed to declare. Skipping queue declarations.", exchangeName);
        LOGGER.error(msg, result.cause());
        returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, result.cause())));
      }
    });
  }

  /**
   * Declare Queue
   */
  public static void declareQueue(RabbitMQClient client, String queueName, JsonObject queueConfig, Handler<AsyncResult<String>> returnHandler) {
    if (!client.isConnected()) {
      returnHandler.handle(Future.failedFuture(new BrokerProcessingException("Client not connected. Make sure that RabbitMQ services are up and running.")));
      return;
    }
    if(queueConfig == null) {
      queueConfig = new JsonObject();
    }
    LOGGER.debug("Declaring queue '{}' with configs, {}", queueName, Json.encodePrettily(queueConfig));
    // The queue is declared as durable, not exclusive and not auto-deleted, with the extra
    // arguments taken from queueConfig.
    client.queueDeclare(queueName, true, false, false, queueConfig, result -> {
      if (result.succeeded()) {
        LOGGER.info("Queue '{}' successfully declared.", queueName);
        returnHandler.handle(Future.succeededFuture());
      } else {
        String msg = String.format("Failed to declare queue '%s'.", queueName);
        LOGGER.error(msg, result.cause());
        returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, result.cause())));
      }
    });
  }

  /**
   * Delete Queue
   */
  public static void deleteQueue(RabbitMQClient client, String queueName, Handler<AsyncResult<String>> returnHandler) {
    if (!client.isConnected()) {
      returnHandler.handle(Future.failedFuture(new BrokerProcessingException("Client not connected. Make sure that RabbitMQ services are up and running.")));
      return;
    }
    // Unlike the declare methods, there is no config argument here; only the name identifies the
    // queue to delete.
    client.queueDelete(queueName, result -> {
      if (result.succeeded()) {
        LOGGER.info("Queue '{}' successfully deleted.", queueName);
        returnHandler.handle(Future.succeededFuture());
      } else {
        String msg = String.format("Failed to delete queue '%s'.", queueName);
        LOGGER.error(msg, result.cause());
        returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, result.cause())));
      }
    });
  }

  /**
   * Delete exchange
   */
  public static void deleteExchange(RabbitMQClient client, String exchangeName, Handler<AsyncResult<String>> returnHandler) {
    // No connection check is made before this request, in contrast to deleteQueue.
    client.exchangeDelete(exchangeName, result -> {
      if (result.succeeded()) {
        LOGGER.info("Exchange '{}' successfully deleted.", exchangeName);
        returnHandler.handle(Future.succeededFuture());
      } else {
        String msg = String.format(" Failed to delete exchange '%s'", exchangeName);
        LOGGER.error(msg, result.cause());
        returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, result.cause())));
      }
    });
  }

  /**
   * Bind Queue to exchange
   */
  public static void bindQueue(RabbitMQClient client, String exchangeName, String queueName, Handler<AsyncResult<String>> returnHandler) {
    // The routing key joins the exchange and queue names with an underscore, e.g. "events" and
    // "audit" give "events_audit". For fanout exchanges declared by declareExchange, the key has
    // no effect on delivery.
    client.queueBind(queueName, exchangeName, String.format("%s_%s", exchangeName, queueName), result -> {
      if (result.succeeded()) {
        LOGGER.info("Queue '{}' successfully bind to exchange '{}'.", queueName, exchangeName);
        returnHandler.handle(Future.succeededFuture());
      } else {
        String msg = String.format("Failed to bind '%s' to exchange '%s'.", queueName, exchangeName);
        LOGGER.error(msg, result.cause());
        returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, result.cause())));
      }
    });
  }

  /**
   * Bind queue to Event Bus address so that consumer can consume from it
   */
  public static void bindQueueToEventBus(RabbitMQClient client, String queueName, String eventBusAddress, Handler<AsyncResult<String>> returnHandler) {
    // basicConsume forwards messages from the queue to the given event bus address. Success here
    // means consumption started, not that any message has arrived.
    client.basicConsume(queueName, eventBusAddress, result -> {
      if (result.succeeded()) {
        LOGGER.info("Successfully bind '{}' queue to '{}' event bus.", queueName, eventBusAddress);
        returnHandler.handle(Future.succeededFuture());
      } else {
        String msg = String.format("Failed to bind '%s' queue to '%s' event bus.", queueName, eventBusAddress);
        LOGGER.error(msg, result.cause());
        returnHandler.handle(Future.failedFuture(new BrokerProcessingException(msg, result.cause())));
      }
    });
  }

}
