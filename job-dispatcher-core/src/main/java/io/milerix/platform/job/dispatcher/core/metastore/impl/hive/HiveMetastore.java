/*
 * Runs metastore operations against Hive through the Spark session held by the engine. Each
 * mutating operation asks a HiveQueryGenerator for SQL, logs it and runs it as DDL. Describe and
 * row count instead run their statement through executeStatement and hand the resulting Dataset to
 * a ResultProcessor. Existence checks skip SQL and ask the Spark catalog directly. The boolean
 * operations return true once the statement runs, so a failure reaches the caller only as an
 * exception thrown from the engine.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.hive;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.metastore.api.Metastore;
import io.milerix.platform.job.dispatcher.core.metastore.api.MetastoreConfiguration;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.query.QueryGenerator;
import io.milerix.platform.job.dispatcher.core.metastore.api.query.ResultProcessor;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.query.HiveQueryGenerator;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveMetastore implements Metastore<Dataset<Row>> {

    private final static Logger log = LoggerFactory.getLogger(HiveMetastore.class);

    private final HiveMetastoreConfiguration hiveMetastoreConfiguration;
    private final Engine engine;
    private final QueryGenerator queryGenerator;

    /**
     * The configuration must be a HiveMetastoreConfiguration, or the cast throws
     * ClassCastException. The query generator is always the Hive one, so Delta tables go through
     * its DELTA branch and not through DeltaQueryGenerator.
     */
    public HiveMetastore(MetastoreConfiguration configuration, Engine engine) {
        this.hiveMetastoreConfiguration = (HiveMetastoreConfiguration) configuration;
        this.engine = engine;
        this.queryGenerator = new HiveQueryGenerator(engine);
    }

    @Override
    public boolean createDatabase(Database database) {
        String sql = queryGenerator.generateCreateDatabaseQuery(database);
        executeQuery(sql);
        // True is returned unconditionally with no false path, so callers learn of a failure only
        // through an exception.
        return true;
    }

    @Override
    public boolean createTable(BaseTable table) {
        String sql = queryGenerator.generateCreateTableQuery(table);
        executeQuery(sql);
        return true;
    }

    @Override
    public boolean databaseExists(Database database) {
        // Looks the name up in the Spark session catalog instead of generating SQL, so the
        // generator's exists queries are not used.
        return engine.iwSparkSessionInstance().sparkSession().catalog().databaseExists(database.getName());
    }

    @Override
    public boolean tableExists(Database database, BaseTable table) {
        return engine.iwSparkSessionInstance().sparkSession().catalog().tableExists(database.getName(), table.getName());
    }

    @Override
    public boolean renameTable(BaseTable existingTable, BaseTable renamedTable) {
        String sql = queryGenerator.generateRenameTableQuery(existingTable, renamedTable);
        executeQuery(sql);
        return true;
    }

    @Override
    public boolean refreshPartitionMetadata(BaseTable table) {
        String sql = queryGenerator.generateRefreshPartitionMetadataQuery(table);
        executeQuery(sql);
        return true;
    }

    @Override
    public boolean runCompaction(BaseTable table) {
        String sql = queryGenerator.generateCompactionQuery(table);
        executeQuery(sql);
        return true;
    }

    @Override
    public boolean dropTable(BaseTable table) {
        String sql = queryGenerator.generateDropTableQuery(table);
        executeQuery(sql);
        return true;
    }

    @Override
    public void describeTable(BaseTable table, ResultProcessor<Dataset<Row>> processor) {
        String query = queryGenerator.generateDescribeTableQuery(table);
        executeQuery(query, processor);
    }

    @Override
    public Long getRowCount(BaseTable table) {
        // A StringBuilder carries the value out of the lambda, which can only capture effectively
        // final locals.
        StringBuilder rowCountStr = new StringBuilder();
        String stmt = queryGenerator.generateRowCountQuery(table);
        // The processor runs synchronously inside executeQuery, so rowCountStr is filled before
        // the parse below.
        executeQuery(stmt, out -> {
            List<Row> rows = out.collectAsList();
            // The count is the first value of the first row
            if (rows.isEmpty()) {
                throw new IWException("Failed to get rowcount, got empty rows from dataset");
            }
            if (rows.get(0).size() == 0) {
                throw new IWException("Failed to get rowcount, row size is 0");
            }
            // The cell is appended through its string form, so a count of 42 leaves the builder
            // holding "42".
            rowCountStr.append(rows.get(0).get(0));
        });
        // "42" parses to 42L. A cell that is null or not numeric becomes text that Long.parseLong
        // rejects with NumberFormatException.
        Long rowCount = Long.parseLong(rowCountStr.toString());
        log.info("Row count for table {}: {}", table.getName(), rowCount);
        return rowCount;
    }

    @Override
    public boolean computeStats(BaseTable table) {
        String sql = queryGenerator.generateComputeStatsQuery(table);
        executeQuery(sql);
        return true;
    }

    @Override
    public void executeQuery(String query, ResultProcessor<Dataset<Row>> processor) {
        log.info("Executing query: {}", query);
        // executeStatement returns the rows, unlike executeDDLStatement below, and the processor
        // is called exactly once with them.
        Dataset<Row> dataset = engine.iwSparkSessionInstance().executeStatement(query);
        processor.process(dataset);
    }

    @Override
    public void executeQuery(String query) {
        log.info("Executing query: {}", query);
        // Every mutating operation goes through here, and no result is read.
        engine.iwSparkSessionInstance().executeDDLStatement(query);
    }

    public HiveMetastoreConfiguration getHiveMetastoreConfiguration() {
        return hiveMetastoreConfiguration;
    }

    public Engine getEngine() {
        return engine;
    }

    public QueryGenerator getQueryGenerator() {
        return queryGenerator;
    }

}
