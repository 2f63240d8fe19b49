/*
 * Keeps one process-wide Hive-enabled Spark session for Databricks jobs, built from any
 * SparkEngineConfiguration. getInstance creates the singleton, whose constructor reads the
 * cluster-credentials flag and then builds the session; sparkSession() rebuilds it whenever it is
 * missing or stopped, putting storage and then user settings on the builder. The storage settings
 * are copied into the session and Hadoop configurations only when cluster credentials are
 * disabled, and each build registers a shutdown hook that stops the current session.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.databricks;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.SparkEngineConfiguration;

import java.util.List;
import java.util.Map;

import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksSparkSession extends IWSparkSession {

    private static final Logger log = LoggerFactory.getLogger(DatabricksSparkSession.class);
    private final SparkEngineConfiguration sparkEngineConfiguration ;
    private static DatabricksSparkSession instance = null;
    private final boolean clusterCredentialEnabled;

    private DatabricksSparkSession(SparkEngineConfiguration configuration)
    {
        this.sparkEngineConfiguration = configuration;
        // Must be set before sparkSession() below, because addStorageToHadoopConf reads it; the
        // flag comes from the storage configuration, with "true" passed as the default argument.
        this.clusterCredentialEnabled = configuration.getStorageConfiguration().getBoolean("databricks.cluster.credentials.enabled","true");
        this.sparkSession = sparkSession();
    }


    public static synchronized DatabricksSparkSession getInstance(EngineConfiguration sparkEngineConfiguration)
    {
        if (instance == null)
        {
            // Later calls return this instance and ignore their argument.
            instance = new DatabricksSparkSession((SparkEngineConfiguration) sparkEngineConfiguration);
        }
        return instance;
    }

    /**
     * This will add the storage configuration to the builder.
     **/
    private void getBuilderWithRuntimeStorageConfigs(SparkSession.Builder builder) {
        if (this.sparkEngineConfiguration != null) {
            for (Map.Entry<String, String> config : this.sparkEngineConfiguration.getStorageConfiguration().entrySet()) {
                log.debug("Setting: {}", config.getKey());
                builder.config(config.getKey(), config.getValue());
            }
        }
    }

    @Override
    public synchronized SparkSession sparkSession() {
        // Rebuilds when there is no session or its context is stopped; otherwise the cached
        // session is returned.
        if (this.sparkSession == null || this.sparkSession.sparkContext().isStopped())
        {
            log.info("Initialising new spark session...");
            SparkSession.Builder sparkBuilder = SparkSession.builder();
            // Storage settings go in before user settings, and the builder keeps the last value
            // per key, so a user setting wins over a storage setting with the same key.
            getBuilderWithRuntimeStorageConfigs(sparkBuilder);
            //pick up all user spark configs
            addUserSparkConfig(sparkBuilder);
            this.sparkSession = sparkBuilder.enableHiveSupport().getOrCreate();
            // With the flag true this copies nothing; with it false, storage values are written
            // into the live session conf and replace a user value for the same key.
            addStorageToHadoopConf();
            addSparkSessionShutDownHook();
        }
        return this.sparkSession;
    }

    /**
     * Add all the spark configurations that user added to engine configurations.
     */
    private void addUserSparkConfig(SparkSession.Builder builder) {
        IWConfiguration userSparkConfigs = this.sparkEngineConfiguration.getUserEngineConfiguration();
        if (userSparkConfigs != null)
        {
            log.info("Adding user spark configs...");
            for (Map.Entry<String, String> config : userSparkConfigs.entrySet()) {
                log.info("Adding {}", config.getKey());
                builder.config(config.getKey(), config.getValue());
            }
        }
    }

    private void clearSparkSession()
    {
        if (!this.clusterCredentialEnabled)
        {
            log.info("Clearing Spark active session");
            SparkSession.clearActiveSession();
            SparkSession.clearDefaultSession();
        }
    }

    private void addStorageToHadoopConf()
    {
        if (this.sparkEngineConfiguration != null && !this.clusterCredentialEnabled) {
            log.info("Adding storage configuration to hadoop conf ");
            for (Map.Entry<String, String> config : this.sparkEngineConfiguration.getStorageConfiguration().entrySet()) {
                log.debug("Setting spark conf and hadoop conf: {}", config.getKey());
                this.sparkSession.conf().set(config.getKey(), config.getValue());
                this.sparkSession.sparkContext().hadoopConfiguration().set(config.getKey(), config.getValue());
            }
        }
    }

    @Override
    public synchronized boolean addSparkListeners(List<SparkListener> listeners){
        // A null list is ignored; listeners attach to the context held in the field, without the
        // rebuild check in sparkSession(), and the result is always true.
        if(listeners != null) {
            listeners.forEach(sparkListener -> {
                sparkSession.sparkContext().addSparkListener(sparkListener);
            });
        }
        return true;
    }

    @Override
    public synchronized boolean addRuntimeSparkConfigurations(IWConfiguration sparkConfigurations)
    {
        // Applies settings to the current session's runtime conf only; null input is ignored and
        // the result is always true.
        if (sparkConfigurations != null)
        {
            for(Map.Entry<String, String> config: sparkConfigurations.entrySet())
            {
                log.info("Setting: {}",config.getKey());
                this.sparkSession.conf().set(config.getKey(),config.getValue());
            }
        }
        return true;
    }


    @Override
    public void shutdownSparkSession(SparkSession sparkSession)
    {
        try
        {
            // Failures while stopping are logged instead of thrown, so the shutdown hook never
            // fails on them; a null session is ignored.
            if(sparkSession != null)
            {
                log.debug("Stopping spark session..");
                sparkSession.stop();
            }
        }
        catch (Exception e)
        {
            log.error("Error while stopping spark: ", e);
        }
    }

    protected void addSparkSessionShutDownHook() {
        // The lambda reads this.sparkSession when the JVM exits, so it stops whichever session is
        // current then.
        Runtime.getRuntime().addShutdownHook(new Thread(()->{
            shutdownSparkSession(this.sparkSession);
        }));
    }
}
