// Stand-in for a Databricks workspace's REST API 2.0: the error reply of a refused request.
package io.milerix.platform.stubs.databricks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A refused request, answered as Databricks answers it: an HTTP status and {"error_code": ..., "message": ...}.
 */
class ApiError extends RuntimeException {
    final int status;
    final String code;

    ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiError invalid(String message) {
        return new ApiError(400, "INVALID_PARAMETER_VALUE", message);
    }

    static ApiError invalidState(String message) {
        return new ApiError(400, "INVALID_STATE", message);
    }

    static ApiError exists(String path) {
        return new ApiError(400, "RESOURCE_ALREADY_EXISTS", "A file or directory already exists at the input path " + path + ".");
    }

    static ApiError missing(String message) {
        return new ApiError(404, "RESOURCE_DOES_NOT_EXIST", message);
    }

    Map<String, Object> body() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_code", code);
        body.put("message", getMessage());
        return body;
    }
}
