/*
 * Publishes notification events over HTTP. The constructor reads host, port, scheme and timeouts
 * from a NotificationClientConfig once, then builds a JerseyClient and a base URL. publishEvent
 * validates an event, serializes it to JSON and POSTs it to the publish endpoint, adding a bearer
 * token taken from the config or set later through addAuthToken. Validation failures and request
 * errors are logged and return null.
 */
package io.milerix.platform.notification.common.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import io.milerix.platform.common.clients.JerseyClient;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.notification.common.exception.PublishEventException;
import io.milerix.platform.notification.common.model.NotificationEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationClient.class);
    private NotificationClientConfig config;
    private JerseyClient jerseyClient;
    private String baseUrl;
    /**
     * Stays null unless the config or addAuthToken supplies a token; while it is null, requests
     * carry no Authorization header.
     */
    private String authToken = null;

    public NotificationClient(NotificationClientConfig config) {
        this.config = config;
        init();
    }

    private void init() {
        // checkNotNull rejects only null, so an empty host name gets past this point, unlike in
        // NotificationClientConfig.validate.
        Preconditions.checkNotNull(config.getHostName(), "Notification server host name cannot be null");
        Preconditions.checkNotNull(config.getPort(), "Notification server port name cannot be null");

        this.jerseyClient = new JerseyClient();
        this.jerseyClient.setReadTimeout(config.getReadTimeout());
        this.jerseyClient.setConnectTimeout(config.getConnectTimeout());

        if (config.getAuthToken() != null) {
            this.authToken = config.getAuthToken();
        }

        if (config.isSsl()) {
            this.baseUrl = String.format("https://%s:%s", config.getHostName(), config.getPort());
        } else {
            this.baseUrl = String.format("http://%s:%s", config.getHostName(), config.getPort());
        }
    }

    /**
     * Replaces the token used by later publishEvent calls; passing null drops the header.
     */
    public void addAuthToken(String authToken) {
        this.authToken = authToken;
    }


    /**
     * Returns whatever executePostRequest returns, or null when the event is invalid or the
     * request fails.
     */
    public String publishEvent(NotificationEvent event) throws PublishEventException {
        ValidationContext validationContext = event.validate();
        // Invalid events are never sent; the errors are only logged.
        if (validationContext.hasErrors()) {
            LOGGER.error("Failed to publish event with errors: {}", validationContext.getErrorList());
            return null;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(event);
            String url = String.format("%s/api/v1/notification/publish", baseUrl);
            Map<String, String> headers = new HashMap<>();
            if (authToken != null) {
                headers.put("Authorization", "Bearer " + authToken);
            }
            return jerseyClient.executePostRequest(url, requestBody, headers);
        } catch (Exception e) {
            LOGGER.error("Failed to publish event to notification service", e);
            return null;
        }
    }
}
