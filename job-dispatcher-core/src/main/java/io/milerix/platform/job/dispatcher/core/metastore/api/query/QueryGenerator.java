/*
 * Declares one method per metastore operation, each turning database or table models into a SQL
 * statement string for a caller to run. HiveMetastore pairs its operations with the matching
 * method here and executes the result through the Spark engine.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.query;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Table;

/**
 * Metastore specific query generation
 */
public interface QueryGenerator {

    String generateCreateTableQuery(Table table);
    String generateCreateDatabaseQuery(Database database);

    String generateDatabaseExistsQuery(Database database);
    String generateTableExistsQuery(Database database, Table table);

    String generateRenameTableQuery(Table existingTable, Table renamedTable);
    String generateDropTableQuery(Table table);
    String generateDescribeTableQuery(Table table);
    String generateRefreshPartitionMetadataQuery(Table table);
    String generateCompactionQuery(Table table);
    String generateRowCountQuery(Table table);
    String generateComputeStatsQuery(Table table);

}
