/*
 * Keeps one process-wide Spark session that runs locally and sends work to a Databricks
 * interactive cluster, built from the interactive engine configuration. getInstance creates the
 * singleton, whose constructor builds the session at once; sparkSession() rebuilds it whenever it
 * is missing or its context has stopped, layering storage settings, cluster connection settings
 * and then user settings onto the builder. After creation the storage settings are also pushed
 * into the session and Hadoop configurations, a JVM shutdown hook is registered to stop the
 * session, and the log level is set.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.databricks;

import com.google.common.base.Preconditions;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeConnectionModel;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksConnectSparkSession extends IWSparkSession {

  private static final Logger log = LoggerFactory.getLogger(DatabricksConnectSparkSession.class);
  /**
   * Shared by all callers and assigned only under the class lock in getInstance.
   */
  private static DatabricksConnectSparkSession instance = null;
  private final DatabricksInteractiveSparkEngineConfiguration sparkEngineConfiguration;


  private DatabricksConnectSparkSession(DatabricksInteractiveSparkEngineConfiguration configuration) {
    this.sparkEngineConfiguration = configuration;
    // The configuration is assigned first because sparkSession() reads it while building.
    this.sparkSession = sparkSession();
  }

  public static synchronized DatabricksConnectSparkSession getInstance(EngineConfiguration sparkEngineConfiguration) {
    // Later calls return the existing instance and ignore their argument; a configuration of any
    // other type makes the cast throw ClassCastException.
    if (instance == null) {
      instance = new DatabricksConnectSparkSession((DatabricksInteractiveSparkEngineConfiguration) sparkEngineConfiguration);
    }
    return instance;
  }

  @Override
  public synchronized SparkSession sparkSession() {
    // Rebuilds when no session exists yet or the current one was stopped, for example by the
    // shutdown hook; otherwise the cached session is returned unchanged.
    if (this.sparkSession == null || this.sparkSession.sparkContext().isStopped()) {
      log.info("Initialising new spark session...");
      SparkSession.Builder sparkBuilder = SparkSession.builder();
      // Builder.config keeps the last value per key, so with the order storage, cluster, user a
      // user setting overrides a storage or connection setting with the same key.
      getBuilderWithRuntimeStorageConfigs(sparkBuilder);
      //connect to the interactive cluster on Databricks
      addDatabricksConnectClusterConfiguration(sparkBuilder);
      //pick up all user spark configs
      addUserSparkConfig(sparkBuilder);
      // getOrCreate can hand back a session already active in this JVM rather than a new one.
      this.sparkSession = sparkBuilder.getOrCreate();
      // Runs after creation because it needs the live session; storage values written here replace
      // any user value for the same key in the session conf.
      addStorageToHadoopConf();
      // Each rebuild registers a hook that stops whatever session the field holds when the JVM
      // exits.
      addSparkSessionShutDownHook();
      this.sparkSession.sparkContext().setLogLevel("INFO");
    }
    return this.sparkSession;
  }

  /**
   * Cluster id, JDBC url, db url and db token must all be set, or checkNotNull throws
   * NullPointerException with the given message before anything reaches the builder.
   */
  private void addDatabricksConnectClusterConfiguration(SparkSession.Builder builder) {
    String jdbcUrl = this.sparkEngineConfiguration.getComputeEngineModel().getJdbcUrl();
    String clusterId = this.sparkEngineConfiguration.getComputeEngineModel().getClusterId();
    DatabricksComputeConnectionModel connectionModel = this.sparkEngineConfiguration.getComputeEngineModel().getConfigurationModel().getConnection();
    String dbUrl = connectionModel.getDbUrl();
    String dbToken = connectionModel.getDbToken();
    Preconditions.checkNotNull(clusterId , "Cluster ID is not set for this interactive cluster. It may not have been created successfully");
    Preconditions.checkNotNull(jdbcUrl , "JDBC Url is not set for this interactive cluster. It may not have been created successfully");
    Preconditions.checkNotNull(dbUrl , "DB URL for this interactive cluster cannot be null");
    Preconditions.checkNotNull(dbToken , "DB token for this interactive cluster cannot be null");
    String orgId = this.sparkEngineConfiguration.getComputeEngineModel().getOrgId();
    // With no stored org id, it is taken from the first run of digits between two slashes in the
    // JDBC url: a url containing "/o/12345/0" matches "/12345/", which becomes "12345"; with no
    // such run the check below fails.
    if(orgId == null) {
      // fall back to the numeric path segment of the JDBC url
      Pattern pattern = Pattern.compile("/\\d+/");
      Matcher matcher = pattern.matcher(jdbcUrl);
      if (matcher.find())
      {
        orgId = matcher.group().replace("/", "");
      }
      Preconditions.checkNotNull(orgId, "Unable to resolve org_id. Please add this in metadata and retry");
    }
    log.debug("Using cluster id {}", clusterId);
    // spark.master is set to local, while the spark.databricks.service settings name the remote
    // cluster, its address, token, org id and a fixed port.
    builder.config("spark.master", "local");
    builder.config("spark.databricks.service.clusterId", clusterId);
    builder.config("spark.databricks.service.address", dbUrl);
    builder.config("spark.databricks.service.token", dbToken);
    builder.config("spark.databricks.service.orgId", orgId);
    builder.config("spark.databricks.service.port", "8787");
  }

  /**
   * Add all the spark configurations that user added to engine configurations.
   */
  private void addUserSparkConfig(SparkSession.Builder builder) {
    // A null user configuration is skipped, so the builder then carries only storage and
    // connection settings.
    IWConfiguration userSparkConfigs = this.sparkEngineConfiguration.getUserEngineConfiguration();
    if (userSparkConfigs != null) {
      log.info("Adding user spark configs...");
      for (Map.Entry<String, String> config : userSparkConfigs.entrySet()) {
        log.info("Adding {}", config.getKey());
        builder.config(config.getKey(), config.getValue());
      }
    }
  }

  /**
   * Writes each storage entry to both the session's runtime conf and the context's Hadoop
   * configuration, which hdfsConfiguration() returns; getStorageConfiguration() must not be null
   * here.
   */
  private void addStorageToHadoopConf() {
    if (this.sparkEngineConfiguration != null) {
        log.info("Adding storage configuration to hadoop conf ");
        for (Map.Entry<String, String> config : this.sparkEngineConfiguration.getStorageConfiguration().entrySet()) {
          log.debug("Setting spark conf and hadoop conf: {}", config.getKey());
          this.sparkSession.conf().set(config.getKey(), config.getValue());
          this.sparkSession.sparkContext().hadoopConfiguration().set(config.getKey(), config.getValue());
        }
    }
  }

  /**
   * This will add the storage configuration to the builder.
   **/
  private void getBuilderWithRuntimeStorageConfigs(SparkSession.Builder builder) {
    if (this.sparkEngineConfiguration != null) {
      for (Map.Entry<String, String> config : this.sparkEngineConfiguration.getStorageConfiguration().entrySet()) {
        log.info("Setting: {}", config.getKey());
        builder.config(config.getKey(), config.getValue());
      }
    }
  }

  @Override
  public synchronized boolean addSparkListeners(List<SparkListener> listeners) {
    return true;
  }

  @Override
  public synchronized boolean addRuntimeSparkConfigurations(IWConfiguration sparkConfigurations) {
    // Works on the current field without the rebuild check in sparkSession(), so a session must
    // already exist; null input is ignored and the result is always true.
    if (sparkConfigurations != null) {
      for (Map.Entry<String, String> config : sparkConfigurations.entrySet()) {
        this.sparkSession.conf().set(config.getKey(), config.getValue());
      }
    }
    return true;
  }

  @Override
  public void shutdownSparkSession(SparkSession sparkSession) {
    // Failures while stopping are logged instead of thrown, so the shutdown hook never fails on
    // them; a null session is ignored.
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
    // The lambda reads the sparkSession field when the hook runs, not when it is registered.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdownSparkSession(sparkSession)));
  }
}
