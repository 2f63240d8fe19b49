/*
 * Records the outcome of copying files as two string lists, one for successes and one for errors.
 * The adders and setters return this, so calls can be chained.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.cli;

import com.google.common.collect.Lists;

import java.util.List;

public class CopyFilesResponse {
    /**
     * Starts empty so that addSuccess works without a prior setSuccess; setSuccess replaces the
     * list outright, and a null passed in makes later adds throw.
     */
    List<String> success = Lists.newArrayList();
    /**
     * Same rule as success: the list starts empty and setError replaces it.
     */
    List<String> error = Lists.newArrayList();

    public CopyFilesResponse addSuccess(String success) {
        this.success.add(success);
        return this;
    }

    public CopyFilesResponse addError(String error) {
        this.error.add(error);
        return this;
    }

    public List<String> getSuccess() {
        return success;
    }

    public CopyFilesResponse setSuccess(List<String> success) {
        this.success = success;
        return this;
    }

    public List<String> getError() {
        return error;
    }

    public CopyFilesResponse setError(List<String> error) {
        this.error = error;
        return this;
    }

    /**
     * Prints both lists in their insertion order.
     */
    @Override
    public String toString() {
        return "CopyFilesResponse{" +
                "success=" + success +
                ", error=" + error +
                '}';
    }
}
