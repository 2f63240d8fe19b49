/*
 * Client-side wrapper that sends configuration requests to a remote configuration service over
 * HTTP. The constructor builds the base URL and a JerseyClient once from a
 * ConfigServiceClientConfig. After that, every public operation follows the same path: validate
 * the request, serialize it to JSON with Jackson, append its endpoint path to the base URL, add a
 * Bearer Authorization header when a token is set, and hand the call to JerseyClient. Each
 * operation returns the raw response body on HTTP 200. It returns null when validation fails and
 * when serialization or the call throws; the logged message is what tells those cases apart.
 */
package io.milerix.platform.config.common.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.MergeConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServiceClient {
    private static final Logger logger = LoggerFactory.getLogger(ConfigServiceClient.class);
    /**
     * Read only by init, which copies every value it needs into fields, so later changes to this
     * same config object do not affect an already built client.
     */
    private ConfigServiceClientConfig config;
    private JerseyClient jerseyClient;
    private String baseUrl;
    /**
     * Stays null when the config has no token, and then no Authorization header is sent.
     */
    private String authToken = null;
    public ConfigServiceClient(ConfigServiceClientConfig config) {
        this.config = config;
        init();
    }

    private void init() {
        // checkNotNull throws NullPointerException with this message, so a missing host or port
        // fails at construction rather than on the first request; a null config fails one step
        // earlier, at getHostName.
        Preconditions.checkNotNull(config.getHostName(), "Configuration service server host name cannot be null");
        Preconditions.checkNotNull(config.getPort(), "Configuration service server port name cannot be null");
        jerseyClient = new JerseyClient();
        // Timeouts are copied into JerseyClient, which applies them to the fresh Jersey Client it
        // creates for each request.
        jerseyClient.setReadTimeout(config.getReadTimeout());
        jerseyClient.setConnectTimeout(config.getConnectTimeout());
        if (config.getAuthToken() != null) {
            authToken = config.getAuthToken();
        }
        // For example, port 8080 with ssl off gives an http base ending in :8080, and the same
        // port with ssl on gives the https form.
        if (config.isSsl()){
            baseUrl= String.format("https://%s:%s",  config.getHostName(), config.getPort());
        } else {
            baseUrl= String.format("http://%s:%s",  config.getHostName(), config.getPort());
        }
    }

    public String getConfig(GetConfigRequest getConfigRequest) {
        // Validation runs before any network work; on errors the list is logged and null is
        // returned without sending anything.
        ValidationContext validationContext = getConfigRequest.validate();
        if (validationContext.hasErrors()) {
            logger.error("Failed to Fetch Configuration : {}", validationContext.getErrorList());
            return null;
        }
        try {
            // Jackson serializes the request using the request class's own annotations to name the
            // JSON fields.
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(getConfigRequest);
            String url= String.format("%s/api/v1/conf/get",  baseUrl);
            Map<String, String> headers = new HashMap<>();
            // The header value is the literal "Bearer " followed by the token.
            if (authToken != null) {
                headers.put("Authorization", "Bearer " + authToken);
            }
            // Fetching is sent as POST so that the serialized request travels as the body;
            // executeGetRequest sends no body.
            return jerseyClient.executePostRequest(url, requestBody, headers);
        } catch (Exception e) {
            // Catches every exception, including the IOException JerseyClient throws for any
            // status other than 200, so a rejected fetch also ends in null.
            logger.error("Failed to Fetch Configuration using Configuration Service  ", e);
        }
        return null;
    }

    public String deleteConfig(DeleteConfigRequest deleteConfigRequest) {
        ValidationContext validationContext = deleteConfigRequest.validate();
        if (validationContext.hasErrors()) {
            logger.error("Failed to Delete Configuration : {}", validationContext.getErrorList());
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(deleteConfigRequest);
            String url= String.format("%s/api/v1/conf/delete",  baseUrl);
            Map<String, String> headers = new HashMap<>();
            if (authToken != null) {
                headers.put("Authorization", "Bearer " + authToken);
            }
            // DELETE is sent with the JSON body, the same as the POST and PUT operations.
            return jerseyClient.executeDeleteRequest(url, requestBody, headers);
        } catch (Exception e) {
            logger.error("Failed to Delete Configuration using Configuration Service  ", e);
        }
        return null;
    }

    public String addConfig(AddConfigRequest addConfigRequest) {
        ValidationContext validationContext = addConfigRequest.validate();
        if (validationContext.hasErrors()) {
            logger.error("Failed to Add Configuration : {}", validationContext.getErrorList());
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(addConfigRequest);
            String url= String.format("%s/api/v1/conf/add",  baseUrl);
            Map<String, String> headers = new HashMap<>();
            if (authToken != null) {
                headers.put("Authorization", "Bearer " + authToken);
            }
            // Adding uses PUT, while update and merge use POST; the endpoint path is what
            // distinguishes them on the server.
            return jerseyClient.executePutRequest(url, requestBody, headers);
        } catch (Exception e) {
            logger.error("Failed to Add Configuration using Configuration Service  ", e);
        }
        return null;
    }

    public String updateConfig(UpdateConfigRequest updateConfigRequest) {
        ValidationContext validationContext = updateConfigRequest.validate();
        if (validationContext.hasErrors()) {
            logger.error("Failed to Update Configuration : {}", validationContext.getErrorList());
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(updateConfigRequest);
            String url= String.format("%s/api/v1/conf/update",  baseUrl);
            Map<String, String> headers = new HashMap<>();
            if (authToken != null) {
                headers.put("Authorization", "Bearer " + authToken);
            }
            // On a status other than 200 this throws, and the catch below turns that into a logged
            // error and a null result.
            return jerseyClient.executePostRequest(url, requestBody, headers);
        } catch (Exception e) {
            logger.error("Failed to Update Configuration using Configuration Service  ", e);
        }
        return null;
    }
    public String mergeConfig(MergeConfigRequest mergeConfigRequest) {
        ValidationContext validationContext = mergeConfigRequest.validate();
        if (validationContext.hasErrors()) {
            logger.error("Failed to Merge Configuration : {}", validationContext.getErrorList());
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(mergeConfigRequest);
            String url= String.format("%s/api/v1/conf/merge",  baseUrl);
            Map<String, String> headers = new HashMap<>();
            if (authToken != null) {
                headers.put("Authorization", "Bearer " + authToken);
            }
            // Like the other operations, returns the response body unparsed; callers decode it
            // themselves.
            return jerseyClient.executePostRequest(url, requestBody, headers);
        } catch (Exception e) {
            logger.error("Failed to Merge Configuration using Configuration Service  ", e);
        }
        return null;
    }
}
