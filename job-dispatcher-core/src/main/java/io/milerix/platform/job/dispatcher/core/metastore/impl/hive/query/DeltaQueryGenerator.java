/*
 * Reuses every HiveQueryGenerator statement except create table, which it overrides to return null
 * instead of building a statement.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.hive.query;

import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Table;

public class DeltaQueryGenerator extends HiveQueryGenerator {

    public DeltaQueryGenerator(Engine engine) {
        super(engine);
    }

    //TODO finish implementations

    @Override
    public String generateCreateTableQuery(Table table) {
        return null;
    }

}
