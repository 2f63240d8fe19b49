// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client;

/**
 * A request the workspace refused or could not answer. The message is "HTTP <status> <reason>:<reply body>",
 * so callers find the status code in it and the REST error JSON after its first colon.
 */
public class HttpException extends Exception {
    public HttpException(int status, String reason, String body) {
        super(String.format("HTTP %d %s:%s", status, reason, body == null ? "" : body));
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
