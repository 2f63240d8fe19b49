/*
 * Thin HTTP helper over the Jersey 1.x client API that sends one request and returns the response
 * body as a string. Each execute*Request method builds a new Client with the current connect and
 * read timeouts, points it at the URL and passes the request builder to execute. execute sets the
 * headers, dispatches on the method name and accepts only status 200. Any IOException is rethrown
 * as a new IOException that names the method and URL, and the two timeouts are the only fields the
 * requests read.
 */
package io.milerix.platform.config.common.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyClient {
    private static final Logger logger = LoggerFactory.getLogger(JerseyClient.class);
    private boolean retryGet = false;
    private int readTimeout = 20000; // ms
    private int connectTimeout = 20000; // ms

    /**
     * Package-private, so only classes in this package, such as ConfigServiceClient, can create
     * one.
     */
    JerseyClient() {
        init();
    }

    private void init() {
    }

    String executeGetRequest(String url, Map<String,String> headers) throws Exception {
        try{
            // A new Client per call means timeout changes made through the setters take effect on
            // the next request.
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(), "GET", headers, null);
        }
        catch (IOException e) {
            throw new IOException("Failed to execute get request for url "+ url);
        }
    }

    String executePostRequest(String url, String postRequestData, Map<String,String> headers) throws Exception {
        try{
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(), "POST", headers, postRequestData);
        }
        catch (IOException e) {
            throw new IOException("Failed to execute post request for url " + url);
        }
    }

    String executePutRequest(String url, String putRequestData, Map<String,String> headers) throws Exception {
        try{
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(), "PUT", headers, putRequestData);
        }
        catch (IOException e) {
            throw new IOException("Failed to execute put request for url " + url);
        }
    }

    String executeDeleteRequest(String url, String deleteRequestData, Map<String,String> headers) throws Exception {
        try{
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(), "DELETE", headers, deleteRequestData);
        }
        catch (IOException e) {
            throw new IOException("Failed to execute delete request for url " + url);
        }
    }

    /**
     * Dispatches on the method name without regard to case. For an unsupported name it returns
     * null before any request is sent. Otherwise it reads the whole body, logs the status, body
     * and elapsed milliseconds, and returns the body only when the status is exactly 200, so 201
     * or 204 also throw.
     */
    private String execute(WebResource.Builder builder, String requestType, Map<String,String> headers, String body)
            throws Exception {
        ClientResponse response = null;
        int statusCode;
        String responseString;
        try {
            setHeaders(builder, headers);
            long start = System.currentTimeMillis();
            if (requestType.equalsIgnoreCase("GET")) {
                response = builder.get(ClientResponse.class);
            } else if (requestType.equalsIgnoreCase("POST")) {
                response = builder.post(ClientResponse.class, body);
            } else if (requestType.equalsIgnoreCase("PUT")) {
                response = builder.put(ClientResponse.class, body);
            } else if (requestType.equalsIgnoreCase("DELETE")) {
                // Jersey's delete overload that takes an entity is used so that the JSON body goes
                // with the DELETE.
                response = builder.delete(ClientResponse.class, body);
            } else {
                logger.debug("Http method not supported. {}", requestType);
                return null;
            }
            long end = System.currentTimeMillis();
            statusCode = response.getStatus();
            // The body is read before the status check, so an error response's text goes into the
            // exception message raised just below.
            responseString = response.getEntity(String.class);
            logger.debug("Response status code {}\nResponse : {}\nTime for call in ms: {}", statusCode, responseString, (end - start));

            if (statusCode != 200) {
                throw new IOException("Invalid response " + statusCode + " with response \n" + responseString);
            }
            this.retryGet = false;
            return responseString;
        } finally {
            // Runs on every path, including a thrown status error; response stays null if the
            // request itself threw, so nothing is closed then.
            if(response != null) {
                response.close();
            }
        }
    }

    /**
     * JSON content type and keep-alive are set first on every request, and then each caller header
     * is added, for example the Authorization header from ConfigServiceClient; a null map adds
     * nothing beyond these two.
     */
    private void setHeaders(WebResource.Builder builder, Map<String,String> headers) {
        builder.header("Content-Type", "application/json");
        builder.header("Connection","keep-alive");
        if(headers != null) {
            for(String key : headers.keySet()) {
                builder.header(key, headers.get(key));
            }
        }
    }

    public void close() throws Exception {
        // nothing to release; a new client is created for every request
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Package-private fluent setters; the value is in milliseconds and is applied when the next
     * request builds its Client.
     */
    JerseyClient setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    JerseyClient setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

}
