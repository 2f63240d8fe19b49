/*
 * Maintains a single Spark session per JVM for EMR jobs. getInstance creates the object once, and
 * its constructor builds the session with the engine's storage settings as builder options and
 * Hive support enabled. A dead or missing session is rebuilt on demand, and listeners and runtime
 * settings are applied to the session currently held.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.emr;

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

public class EMRSparkSession extends IWSparkSession {
    private static final Logger log = LoggerFactory.getLogger(EMRSparkSession.class);
    private final SparkEngineConfiguration sparkEngineConfiguration;
    /**
     * A static field shared by all engines in the JVM; it is never reset here, so the first
     * configuration stays in effect.
     */
    private static EMRSparkSession instance;

    private EMRSparkSession(final SparkEngineConfiguration sparkEngineConfiguration) {
        this.sparkEngineConfiguration = sparkEngineConfiguration;
        this.sparkSession = sparkSession();
    }

    /**
     * Class-level synchronization stops two first callers from each building an instance.
     */
    public static synchronized EMRSparkSession getInstance(final EngineConfiguration sparkEngineConfiguration) {
        if (instance == null) {
            instance = new EMRSparkSession((SparkEngineConfiguration) sparkEngineConfiguration);
        }
        return instance;
    }

    private void getBuilderWithRuntimeStorageConfigs(final SparkSession.Builder builder) {
        //Adding config for runtime storage user options
        if (sparkEngineConfiguration != null) {
            // Each storage entry becomes a Spark builder option, so these settings apply before
            // the session starts.
            for (Map.Entry<String, String> config : sparkEngineConfiguration.getStorageConfiguration().entrySet()) {
                log.debug("Setting: {} with value: {}", config.getKey(), config.getValue());
                builder.config(config.getKey(), config.getValue());
            }
        }
    }

    @Override
    public synchronized SparkSession sparkSession() {
        // A session whose context has been stopped is treated like a missing one and rebuilt.
        if (sparkSession == null || sparkSession.sparkContext().isStopped()) {
            log.info("Initialising new spark session...");
            SparkSession.Builder sparkBuilder = SparkSession.builder();
            //Read runtime storage config and build spark params
            getBuilderWithRuntimeStorageConfigs(sparkBuilder);
            sparkBuilder.enableHiveSupport();
            sparkSession = sparkBuilder.getOrCreate();
            addSparkSessionShutDownHook();
        }
        return sparkSession;
    }

    @Override
    public synchronized boolean addSparkListeners(final List<SparkListener> listeners) {
        if (listeners != null) {
            listeners.forEach(sparkListener -> {
                // Listeners attach to the current session's context; a session rebuilt later does
                // not carry them over.
                sparkSession.sparkContext().addSparkListener(sparkListener);
            });
        }
        return true;
    }

    @Override
    public synchronized boolean addRuntimeSparkConfigurations(final IWConfiguration sparkConfigurations) {
        if (sparkConfigurations != null) {
            for (Map.Entry<String, String> config : sparkConfigurations.entrySet()) {
                sparkSession.conf().set(config.getKey(), config.getValue());
            }
        }
        // Always returns true, whether or not any configuration was applied.
        return true;
    }

    @Override
    public synchronized void shutdownSparkSession(SparkSession sparkSession) {
        try {
            if (sparkSession != null) {
                log.debug("Stopping spark session..");
                sparkSession.stop();
            }
        } catch (Exception e) {
            log.error("Error while stopping spark: ", e);
        }
    }

    protected void addSparkSessionShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdownSparkSession(sparkSession)));
    }
}
