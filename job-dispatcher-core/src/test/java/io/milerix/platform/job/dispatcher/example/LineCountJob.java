package io.milerix.platform.job.dispatcher.example;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.Metastore;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Schema;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableFormat;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.model.HiveTableProperties;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.Collections;

import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

/**
 * Example job of the cluster-side launchers: counts the lines of a text file of the storage and writes
 * {"lines": n} to another. Its parameters (paramJson): {"input": uri, "output": uri} and, for execute,
 * {"table": "db.table", "day": "2024-05-01", "location": path on the cluster's default file system}.
 * <ul>
 * <li>{@code ClusterJobLauncher -execClass LineCountJob} calls {@link #execute}: it appends the lines as the day's
 * partition of a Hive table (parquet, on the Spark of the runtime context), repairs the table's partitions, counts
 * its rows and computes its statistics through the context's metastore.</li>
 * <li>{@code EMRClusterJobLauncher -execClass LineCountJob} (a batch EMR step) calls {@link #main}
 * ({@code -appConf A -paramJson P}): it counts through the cluster's file system, without Spark.</li>
 * </ul>
 */
public class LineCountJob {

    public void execute(Context context, IWConfiguration configuration) throws IOException {
        RunTimeContext runTimeContext = (RunTimeContext) context;
        JsonObject params = new JsonObject(configuration.get("paramJson"));
        SparkSession spark = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
        spark.read().text(params.getString("input")).withColumn("day", functions.lit(params.getString("day")))
                .write().mode(SaveMode.Append).partitionBy("day").parquet(params.getString("location"));

        String[] name = params.getString("table").split("\\.");
        BaseTable table = table(name[0], name[1], params.getString("location"));
        Metastore<?> metastore = runTimeContext.metastore();
        metastore.createDatabase(table.getDatabase());
        if (!metastore.tableExists(table.getDatabase(), table)) {
            metastore.createTable(table);
        }
        metastore.refreshPartitionMetadata(table);
        spark.catalog().refreshTable(params.getString("table"));
        long lines = metastore.getRowCount(table);
        metastore.computeStats(table);
        runTimeContext.dataLake().fs().write(params.getString("output"), new JsonObject().put("lines", lines).encode());
    }

    public static void main(String[] args) throws IOException {
        String appConf = null;
        String paramJson = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-appConf")) appConf = args[i + 1];
            if (args[i].equals("-paramJson")) paramJson = args[i + 1];
        }
        RunTimeContext runTimeContext = BatchApplicationContext.applicationContext().runtimeContext(appConf);
        JsonObject params = new JsonObject(paramJson);
        long lines = runTimeContext.clusterFS().readFileToString(params.getString("input")).lines().count();
        runTimeContext.clusterFS().write(params.getString("output"), new JsonObject().put("lines", lines).encode());
    }

    /** An external parquet table (line string) partitioned by day. */
    public static BaseTable table(String databaseName, String tableName, String location) {
        HiveTableProperties properties = new HiveTableProperties();
        properties.setExternal(true);
        properties.setTableFormat(TableFormat.PARQUET);
        properties.setLocation(location);
        properties.setPartitionColumns(Collections.singletonList(column("day", "string")));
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
        database.setName(databaseName);
        table.setDatabase(database);
        table.setName(tableName);
        table.setColumns(Collections.singletonList(column("value", "string")));
        return table;
    }

    private static Column column(String name, String type) {
        Column column = new Column();
        column.setName(name);
        column.setType(type);
        return column;
    }
}
