package io.milerix.platform.job.dispatcher.core.execution.api.spark;

import java.util.List;

/**
 * An abstraction over an engine which is capable of executing statements.
 */
public interface Session<T> {

    /**
     * Execute DDL statements in the session
     */
    void executeDDLStatement(List<String> query);

    /**
     * Execute a single DDL statement in the session
     */
    void executeDDLStatement(String query);

    /**
     * Execute queries in the session
     */
    T executeStatement(String query);
}
