/*
 * A Spark-backed Session whose statement methods get the SparkSession from getSparkSession on each
 * call and run SQL through it. Subclasses decide how that session is created and shut down, and
 * which listeners are attached to it.
 */
package io.milerix.platform.job.dispatcher.core.execution.api;

import java.util.List;

import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF3;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IWSparkSession implements Session<Dataset<Row>> {

    private static final Logger log = LoggerFactory.getLogger(IWSparkSession.class);

    public abstract SparkSession getSparkSession();

    public abstract SparkSession getSparkSession(List<SparkListener> sparkListeners);

    public abstract void shutdownSparkSession();

    @Override
    public void executeDDLStatement(List<String> statements) {
        // Runs the statements in list order. An empty list does nothing, and an exception stops
        // the loop with the earlier statements already applied.
        for (String statement : statements) {
            executeDDLStatement(statement);
        }
    }

    @Override
    public void executeDDLStatement(String statement) {
        log.info("Executing statement {}", statement);
        SparkSession sparkSession = getSparkSession();
        // The returned Dataset is discarded, since Spark runs DDL commands when sql is called.
        sparkSession.sql(statement);
    }

    @Override
    public Dataset<Row> executeStatement(String statement) {
        log.info("Executing statement {}", statement);
        SparkSession sparkSession = getSparkSession();
        return sparkSession.sql(statement);
    }

    protected void registerUDFs(String name, UDF3<?, ?, ?, ?> f, DataType returnType) {
        getSparkSession().udf().register(name, f, returnType);
    }
}
