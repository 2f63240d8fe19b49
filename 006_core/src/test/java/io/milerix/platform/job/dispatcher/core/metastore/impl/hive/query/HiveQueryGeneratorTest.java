package io.milerix.platform.job.dispatcher.core.metastore.impl.hive.query;

import static org.junit.Assert.assertEquals;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Schema;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableFormat;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.model.HiveTableProperties;

import java.util.Arrays;

import org.junit.Test;

/**
 * The Spark SQL statements the Hive metastore runs for a table.
 */
public class HiveQueryGeneratorTest {
    private final HiveQueryGenerator generator = new HiveQueryGenerator(null);

    private static Column column(String name, String type) {
        Column column = new Column();
        column.setName(name);
        column.setType(type);
        return column;
    }

    private static BaseTable table() {
        HiveTableProperties properties = new HiveTableProperties();
        properties.setTableFormat(TableFormat.DELTA);
        properties.setPartitionColumns(Arrays.asList(column("dt", "string"), column("hr", "int")));
        BaseTable table = new BaseTable() {
            @Override
            public Schema getSchema() {
                return null;
            }

            @Override
            public TableProperties getTableProperties() {
                return properties;
            }
        };
        Database database = new Database();
        database.setName("sales");
        table.setName("orders");
        table.setDatabase(database);
        table.setColumns(Arrays.asList(column("id", "bigint"), column("amount", "double")));
        return table;
    }

    @Test
    public void deltaTableIsCreatedWithItsColumnsAndPartitions() {
        assertEquals("CREATE TABLE `sales`.`orders`\n(id bigint,\namount double\n)\nUSING DELTA\nPARTITIONED BY ( dt string, hr int )",
                generator.generateCreateTableQuery(table()));
    }

    @Test
    public void tableStatementsNameTheDatabaseAndTable() {
        BaseTable table = table();
        assertEquals("CREATE DATABASE IF NOT EXISTS sales", generator.generateCreateDatabaseQuery(table.getDatabase()));
        assertEquals("DROP TABLE IF EXISTS sales.orders", generator.generateDropTableQuery(table));
        assertEquals("DESCRIBE `sales`.`orders`", generator.generateDescribeTableQuery(table));
        assertEquals("MSCK REPAIR TABLE `sales`.`orders`", generator.generateRefreshPartitionMetadataQuery(table));
        assertEquals("OPTIMIZE `sales`.`orders`", generator.generateCompactionQuery(table));
        assertEquals("SELECT COUNT(*) AS `ROW_COUNT` FROM `sales`.`orders`", generator.generateRowCountQuery(table));
        assertEquals("ANALYZE TABLE `sales`.`orders` COMPUTE STATISTICS", generator.generateComputeStatsQuery(table));
    }
}
