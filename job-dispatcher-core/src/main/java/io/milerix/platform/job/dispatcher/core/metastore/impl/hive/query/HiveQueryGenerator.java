/*
 * Builds Hive and Delta SQL statement strings from table and database models by string formatting.
 * Most statements qualify the table as `db`.`table`. Create table assembles its statement in a
 * StringBuilder through helper appenders and picks a Delta or a Hive layout by table format. The
 * engine is used only to fetch the Hadoop default filesystem when a location is given.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.hive.query;

import com.google.common.collect.Lists;

import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Table;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableFormat;
import io.milerix.platform.job.dispatcher.core.metastore.api.query.QueryGenerator;

import java.util.List;

import org.apache.hadoop.conf.Configuration;

public class HiveQueryGenerator implements QueryGenerator {

    private final Engine engine;

    public HiveQueryGenerator(Engine engine) {
        this.engine = engine;
    }

    @Override
    public String generateCreateTableQuery(Table table) {
        StringBuilder createStmt = new StringBuilder();
        // Delta tables get CREATE TABLE ... USING DELTA with columns and optional partitions,
        // ignoring the external flag, format keyword and location. A null table format throws
        // NullPointerException here.
        if (table.getTableProperties().getTableFormat().equals(TableFormat.DELTA)) {
            // Creating deltalake table
            createStmt.append(String.format("CREATE TABLE `%s`.`%s`", table.getDatabase().getName(), table.getName()));
            appendColumns(table.getColumns(), createStmt);
            createStmt.append("\nUSING DELTA");
            appendPartitionCreateClause(table.getTableProperties().getPartitionColumns(), createStmt);
        } else {
            // Yields "EXTERNAL " or a single space, so the statement reads CREATE EXTERNAL  TABLE
            // or CREATE   TABLE. The extra spaces do not change the parsed SQL.
            String external = String.format("%s ", table.getTableProperties().isExternal() ? "EXTERNAL" : "");
            createStmt.append(String.format("CREATE %s TABLE `%s`.`%s`", external, table.getDatabase().getName(), table.getName()));
            appendColumns(table.getColumns(), createStmt);
            // Hive expects PARTITIONED BY before STORED AS and LOCATION, which is the append order
            // used here.
            appendPartitionCreateClause(table.getTableProperties().getPartitionColumns(), createStmt);
            appendTableFormat(table.getTableProperties().getTableFormat(), createStmt);
            appendLocation(table.getTableProperties().getLocation(), createStmt);
        }
        return createStmt.toString();
    }

    @Override
    public String generateCreateDatabaseQuery(Database database) {
        // IF NOT EXISTS makes a repeat call for an existing database succeed instead of failing.
        return String.format("CREATE DATABASE IF NOT EXISTS %s", database.getName());
    }

    @Override
    public String generateDatabaseExistsQuery(Database database) {
        return null;
    }

    @Override
    public String generateTableExistsQuery(Database database, Table table) {
        return null;
    }

    @Override
    public String generateRenameTableQuery(Table existingTable, Table renamedTable) {
        return null;
    }

    @Override
    public String generateDropTableQuery(Table table) {
        // IF EXISTS lets the drop of a missing table succeed.
        return String.format("DROP TABLE IF EXISTS %s.%s", table.getDatabase().getName(), table.getName());
    }

    @Override
    public String generateDescribeTableQuery(Table table) {
        return String.format("DESCRIBE `%s`.`%s`", table.getDatabase().getName(), table.getName());
    }

    @Override
    public String generateRefreshPartitionMetadataQuery(Table table) {
        // MSCK REPAIR TABLE scans the table's storage location and registers partitions found
        // there that the metastore lacks.
        return String.format("MSCK REPAIR TABLE `%s`.`%s`", table.getDatabase().getName(), table.getName());
    }

    @Override
    public String generateCompactionQuery(Table table) {
        StringBuilder stmt = new StringBuilder();
        // OPTIMIZE is a Delta Lake command that compacts a table's small files.
        stmt.append(String.format("OPTIMIZE `%s`.`%s`", table.getDatabase().getName(), table.getName()));
        return stmt.toString();
    }

    @Override
    public String generateRowCountQuery(Table table) {
        // HiveMetastore.getRowCount reads the first column of the first row, so the count must
        // stay the first selected column.
        return String.format("SELECT COUNT(*) AS `ROW_COUNT` FROM `%s`.`%s`", table.getDatabase().getName(), table.getName());
    }

    @Override
    public String generateComputeStatsQuery(Table table) {
        return String.format("ANALYZE TABLE `%s`.`%s` COMPUTE STATISTICS", table.getDatabase().getName(), table.getName());
    }

    /**
     * Writes one unquoted name-type pair per line, so columns id INT and name STRING give "(\nid
     * INT,\nname STRING\n)". An empty list yields empty parentheses.
     */
    private void appendColumns(List<Column> columns, StringBuilder createStmt) {
        createStmt.append("\n(");
        List<String> colStmts = Lists.newArrayList();
        for (Column c : columns) {
            colStmts.add(c.getName() + " " + c.getType());
        }
        createStmt.append(String.join(",\n", colStmts));
        createStmt.append("\n)");
    }

    /**
     * A null or empty list adds nothing. Otherwise the columns are joined by comma and space, so a
     * single dt STRING gives PARTITIONED BY ( dt STRING ).
     */
    private void appendPartitionCreateClause(List<Column> partitionColumns, StringBuilder createStmt) {
        if (partitionColumns == null || partitionColumns.isEmpty()) {
            return;
        }
        List<String> colStmts = Lists.newArrayList();
        colStmts.clear();
        for (Column c : partitionColumns) {
            colStmts.add(c.getName() + " " + c.getType());
        }
        createStmt.append(String.format("\nPARTITIONED BY ( %s )", String.join(", ", colStmts)));
    }

    private void appendTableFormat(TableFormat tableFormat, StringBuilder createStmt) {
        // Writes the enum constant's name verbatim, so the constant names must be valid Hive
        // storage-format keywords. No newline precedes this clause.
        createStmt.append(String.format("STORED AS %s", tableFormat.name()));
    }

    private void appendLocation(String location, StringBuilder createStmt) {
        if (location == null) {
            return;
        }
        Configuration configuration = engine.iwSparkSessionInstance().sparkSession().sparkContext().hadoopConfiguration();
        // Location is prefixed with the default filesystem URI
        String scheme = configuration.get("fs.defaultFS");
        createStmt.append(String.format("\nLOCATION '%s%s'", scheme, location));
    }
}
