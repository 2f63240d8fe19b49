/*
 * Compares the exact text of the statements HiveQueryGenerator builds from table models, spaces
 * and newlines included, so any change to its formatting shows up here. Tables come either from
 * LineCountJob.table or are built by hand with no partitions or location.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.hive.query;

import static org.junit.Assert.assertEquals;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableFormat;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.model.HiveTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.model.HiveTableProperties;
import io.milerix.platform.job.dispatcher.example.LineCountJob;

import java.util.Collections;

import org.junit.Test;

/**
 * The Spark SQL statements the Hive metastore runs for a table.
 */
public class HiveQueryGeneratorTest {
    private final HiveQueryGenerator generator = new HiveQueryGenerator(null);

    @Test
    public void deltaTableIsCreatedWithItsColumnsAndPartitions() {
        // As the expected text shows, this table has one string column, value, and is partitioned
        // by a string day column.
        BaseTable table = LineCountJob.table("sales", "orders", null);
        ((HiveTableProperties) table.getTableProperties()).setTableFormat(TableFormat.DELTA);
        // The DELTA format turns into a USING DELTA clause, followed by the partition columns.
        assertEquals("CREATE TABLE `sales`.`orders`\n(value string\n)\nUSING DELTA\nPARTITIONED BY ( day string )",
                generator.generateCreateTableQuery(table));
    }

    @Test
    public void managedHiveTableWithoutPartitionsOrLocationIsCreatedInTheWarehouse() {
        // Built by hand, so it has neither partitions nor a location.
        HiveTable table = new HiveTable();
        Database database = new Database();
        database.setName("sales");
        table.setDatabase(database);
        table.setName("orders");
        Column column = new Column();
        column.setName("value");
        column.setType("string");
        table.setColumns(Collections.singletonList(column));
        ((HiveTableProperties) table.getTableProperties()).setTableFormat(TableFormat.PARQUET);
        // The run of spaces after CREATE and the missing newline before STORED AS are part of the
        // expected text.
        assertEquals("CREATE   TABLE `sales`.`orders`\n(value string\n)STORED AS PARQUET", generator.generateCreateTableQuery(table));
    }

    /** The statements ClusterJobLauncherTest does not run (create database, repair, count and analyze it does). */
    @Test
    public void tableStatementsNameTheDatabaseAndTable() {
        BaseTable table = LineCountJob.table("sales", "orders", null);
        // Only the drop statement leaves the names unquoted; the others wrap each name in
        // backticks.
        assertEquals("DROP TABLE IF EXISTS sales.orders", generator.generateDropTableQuery(table));
        assertEquals("DESCRIBE `sales`.`orders`", generator.generateDescribeTableQuery(table));
        assertEquals("OPTIMIZE `sales`.`orders`", generator.generateCompactionQuery(table));
    }
}
