package io.milerix.platform.job.dispatcher.core.execution.api.spark;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF3;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Spark-backed sessions. Every statement goes through sparkSession(), so once a subclass
 * rebuilds a stopped session, later calls use the new one.
 */
public abstract class IWSparkSession implements Session<Dataset<Row>> {

    private static final Logger log = LoggerFactory.getLogger(IWSparkSession.class);
    protected SparkSession sparkSession;


    /**
     *  It will return the spark session object i.e it will hold a reference to spark.
     */
    public abstract SparkSession sparkSession();

    /**
     * It will stop the running sparkSession. It will ensure that closing should
     * not throw exception.
     */
    public abstract void shutdownSparkSession(final SparkSession sparkSession);

    /**
     * Adds the given custom spark listeners.
     */
    public abstract boolean addSparkListeners(List<SparkListener> listeners);

    /**
     * Populates the given spark configurations.
     */
    public abstract boolean addRuntimeSparkConfigurations(IWConfiguration sparkConfigurationSet);

    /**
     * Returns the associated configuration
     */
    public Configuration hdfsConfiguration() {
        return sparkSession().sparkContext().hadoopConfiguration();
    }

    @Override
    public void executeDDLStatement(List<String> queries) {
        // Statements run one at a time in list order. The first one that throws stops the rest,
        // and earlier statements stay applied. An empty list does nothing.
        for (String ddlQuery : queries) {
            executeDDLStatement(ddlQuery);
        }
    }

    @Override
    public void executeDDLStatement(String query) {
        log.info("Executing statement {}",query);
        sparkSession().sql(query);
    }

    @Override
    public Dataset<Row> executeStatement(String query) {
        log.info("Executing statement {}",query);
        return sparkSession().sql(query);
    }

    /**
     * The UDF is registered on the session current at call time. A session built later does not
     * have it.
     */
    protected void registerUDFs(String name, UDF3<?, ?, ?, ?> f, DataType dataType) {
        sparkSession().udf().register(name, f, dataType);
    }
}
