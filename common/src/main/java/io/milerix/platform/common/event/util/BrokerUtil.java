/*
 * Builds producer and consumer broker settings for one service from the platform-wide
 * configuration JSON. Each public method looks up the service's section through CommonsUtil and
 * fills the fields for its role from the producer or consumer sub-section. It then calls
 * populateBrokerConfig for the exchange settings and RabbitMQ connection JSON that both roles
 * share. No state is kept, and every call builds a new config object.
 */
package io.milerix.platform.common.event.util;

import io.milerix.platform.common.event.broker.config.BrokerConfig;
import io.milerix.platform.common.event.broker.config.ConsumerConfig;
import io.milerix.platform.common.event.broker.config.ProducerConfig;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.ServiceType;
import io.vertx.core.json.JsonObject;

public class BrokerUtil {

  /**
   * Populate Producer Config
   */
  public static ProducerConfig getProducerConfig(ServiceType serviceType, JsonObject platformConfigs) {
    JsonObject serviceConfig = CommonsUtil.getServiceConfig(serviceType, platformConfigs);
    ProducerConfig producerConfig = new ProducerConfig();
    JsonObject producerConf = CommonsUtil.getProducerConfig(serviceConfig);
    {
      // Message properties are set only when the key holds a non-empty object; otherwise the
      // setter is never called and the producer config keeps whatever it had at construction.
      JsonObject messageConfig = producerConf.getJsonObject("message.properties");
      if (messageConfig != null && !messageConfig.isEmpty()) {
        producerConfig.setMessageProperties(messageConfig);
      }
    }
    // The producer name is the enum constant name of the service type, not a value read from
    // configuration.
    producerConfig.setProducerName(serviceType.name());
    // An absent "reset" key means false.
    producerConfig.setReset(producerConf.getBoolean("reset", false));
    {
      JsonObject rabbitMQConfig = CommonsUtil.getRabbitMQConfig(platformConfigs);
      populateBrokerConfig(producerConfig, serviceConfig, rabbitMQConfig);
    }
    return producerConfig;
  }

  /**
   * Populate Consumer Config
   */
  public static ConsumerConfig getConsumerConfig(ServiceType serviceType, String queueName, JsonObject platformConfigs) {
    JsonObject serviceConfig = CommonsUtil.getServiceConfig(serviceType, platformConfigs);
    ConsumerConfig consumerConfig = new ConsumerConfig();
    JsonObject consumerConf = CommonsUtil.getConsumerConfig(serviceConfig);
    {
      // An absent "queue.config" key yields an empty JsonObject, so the queue settings passed on
      // are not left unset for a missing key.
      JsonObject queueConfig = consumerConf.getJsonObject("queue.config", new JsonObject());
      consumerConfig.setQueueConfig(queueConfig);
      consumerConfig.setConsumerName(queueName);
      consumerConfig.setQueueName(queueName);
      // Consumer name and queue name are both the given queue name, and the event bus address
      // appends ".address", e.g. queue "orders" becomes "orders.address".
      consumerConfig.setEventBusAddress(String.join(".", queueName, "address"));
    }
    consumerConfig.setReset(consumerConf.getBoolean("reset", false));
    {
      JsonObject rabbitMQConfig = CommonsUtil.getRabbitMQConfig(platformConfigs);
      populateBrokerConfig(consumerConfig, serviceConfig, rabbitMQConfig);
    }
    return consumerConfig;
  }

  /**
   * Populates common broker config
   */
  private static void populateBrokerConfig(BrokerConfig brokerConfig, JsonObject serviceConfig, JsonObject rabbitMQConfig) {
    JsonObject brokerConf = CommonsUtil.getMessageBrokerConfig(serviceConfig);
    brokerConfig.setExchangeConfig(brokerConf.getJsonObject("exchange.config", new JsonObject()));
    // With no "exchange.name" key the exchange name is set to null.
    brokerConfig.setExchangeName(brokerConf.getString("exchange.name", null));
    // The RabbitMQ connection settings come from the top-level platform configs, while the
    // exchange settings above come from the service's own section.
    brokerConfig.setBrokerConfigsJson(rabbitMQConfig);
  }

}
