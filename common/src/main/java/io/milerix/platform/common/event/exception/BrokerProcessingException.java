/*
 * Unchecked exception that RabbitMQEventProducer puts in failed futures when exchange setup or
 * publishing fails, often wrapping the client's cause.
 */
package io.milerix.platform.common.event.exception;

public class BrokerProcessingException extends RuntimeException {

    public BrokerProcessingException() {
    }

    public BrokerProcessingException(String message) {
        super(message);
    }

    public BrokerProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
