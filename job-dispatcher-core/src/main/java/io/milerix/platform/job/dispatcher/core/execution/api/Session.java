/*
 * Executes SQL statements; T is the query result type, and the DDL calls return nothing.
 */
package io.milerix.platform.job.dispatcher.core.execution.api;

import java.util.List;

public interface Session<T> {
    void executeDDLStatement(List<String> statement);

    void executeDDLStatement(String statement);

    T executeStatement(String statement);
}
