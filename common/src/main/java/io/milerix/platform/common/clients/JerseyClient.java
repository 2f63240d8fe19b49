/*
 * Sends a single HTTP GET, POST, PUT or DELETE to a URL and returns the response body as a string,
 * treating any status other than 200 as a failure. Each public request method builds a fresh
 * Jersey client with the current timeouts. It then hands a request builder, a method name and an
 * optional body to the shared execute helper. That helper adds headers, sends the request, reads
 * and logs the body, checks the status and closes the response. Timeouts can be changed between
 * calls through the chaining setters, and the next request uses them.
 */
package io.milerix.platform.common.clients;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyClient{

    private static final Logger LOGGER = LoggerFactory.getLogger(JerseyClient.class);

    private boolean retryGet = false;

    /**
     * Read and connect timeouts are in milliseconds, as Jersey's client expects, and both default
     * to 20000, that is 20 seconds. They are read when each request is built, so changing them
     * affects only later calls.
     */
    private int readTimeout = 20000;

    private int connectTimeout = 20000;

    public JerseyClient(){
        init();
    }

    private void init() {

    }

    public String executeGetRequest(String url, Map<String,String> headers) throws IOException {
        try{
            // A new Client is made on every call so that the timeouts in effect right now are
            // applied; the other three request methods follow the same pattern.
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(),"GET",headers,null);

        }catch (IOException e){
            // Any IOException from execute, including the one for a non-200 status, is replaced by
            // a new IOException whose message names only the URL.
            throw new IOException("Failed to execute get request for url " + url);
        }
    }

    public String executePostRequest(String url,String postRequestData, Map<String,String> headers) throws IOException {
        try{
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(),"POST",headers,postRequestData);

        }catch (IOException e){
            throw new IOException("Failed to execute post request for url " + url);
        }
    }

    public String executePutRequest(String url,String putRequestData, Map<String,String> headers) throws IOException {
        try{
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(),"PUT",headers,putRequestData);

        }catch (IOException e){
            throw new IOException("Failed to execute put request for url " + url);
        }
    }

    public String executeDeleteRequest(String url, Map<String,String> headers) throws IOException {
        try{
            Client client = Client.create();
            client.setConnectTimeout(connectTimeout);
            client.setReadTimeout(readTimeout);
            WebResource webResource = client.resource(url);
            return execute(webResource.getRequestBuilder(),"DELETE",headers,null);

        }catch (IOException e){
            throw new IOException("Failed to execute delete request for url " + url);
        }
    }


    /**
     * Sends the prepared request and returns its body only when the status is exactly 200.
     * requestType is matched case-insensitively, so "post" behaves like "POST", and body is used
     * only for POST and PUT.
     */
    private String execute(WebResource.Builder builder, String requestType, Map<String,String> headers,String body) throws IOException {
        String responseString;
        ClientResponse response = null;

        try {

            // Headers must be set before the get/post/put/delete call below, because that call is
            // what actually sends the request.
            setHeaders(builder, headers);

            long start = System.currentTimeMillis();

            if(requestType.equalsIgnoreCase("GET")){
                response = builder.get(ClientResponse.class);
            }else if(requestType.equalsIgnoreCase("POST")){
                response = builder.post(ClientResponse.class, body);
            }else if(requestType.equalsIgnoreCase("PUT")){
                response = builder.put(ClientResponse.class, body);
            }else if(requestType.equalsIgnoreCase("DELETE")){
                response = builder.delete(ClientResponse.class);
            }else{
                // An unrecognised method sends nothing and returns null; response is still null,
                // so the finally block has nothing to close.
                LOGGER.debug("Http method not supported. {}",requestType);
                return null;
            }

            long end = System.currentTimeMillis();
            int statusCode = response.getStatus();

            // The body is read before the status check so that an error response's text can be put
            // into the exception message.
            responseString = response.getEntity(String.class);

            LOGGER.debug("Response status code {}\nResponse : {}\nTime for call in ms: {}",
                    statusCode,responseString,(end - start));

            // Only 200 counts as success: a 201 or 204 response reaches this line and throws
            // IOException("Invalid response 201 with response ...") with the body appended.
            if (statusCode != 200) {
                throw new IOException("Invalid response " + statusCode + " with response \n" + responseString);
            }
            retryGet = false;
            return responseString;

        } finally {
            // Closing here releases the response whether the call returned or threw; response is
            // null only when sending failed or the method was unsupported.
            if (response != null) {
                response.close();
            }
        }
    }

    private void setHeaders(WebResource.Builder builder, Map<String,String> headers) {

        // Every request carries a JSON content type and keep-alive, and then each caller header is
        // added; a null map adds nothing more.
        builder.header("Content-Type", "application/json");
        builder.header("Connection","keep-alive");
        if(headers!=null){
            for(String key : headers.keySet()){
                builder.header(key,headers.get(key));
            }
        }
    }

    public void close() throws IOException {
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Returns this so setters can be chained; the new value is used from the next request onward.
     */
    public JerseyClient setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public JerseyClient setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }
}
