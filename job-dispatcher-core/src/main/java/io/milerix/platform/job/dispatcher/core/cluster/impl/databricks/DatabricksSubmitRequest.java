/*
 * Builds Databricks job requests for one application, starting from a JSON defaults template that
 * is chosen by the job's entity type. createSubmitJobRequest reads the template as job settings
 * and adds a Spark jar task built from the job. createSubmitRequest turns those settings into a
 * runs-submit request and targets either the existing interactive cluster or a new job cluster
 * merged with the configured cluster info. It attaches application and platform jars as libraries
 * and layers engine, credential and external Hive metastore settings into the new cluster's Spark
 * config. createRunNowRequest reshapes that submit request into named job settings. Conversions
 * between DTO types parse each DTO's toString output as JSON.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.level11data.databricks.client.entities.clusters.ClusterInfoDTO;
import com.level11data.databricks.client.entities.clusters.ClusterLogConfDTO;
import com.level11data.databricks.client.entities.clusters.DbfsStorageInfoDTO;
import com.level11data.databricks.client.entities.jobs.JobSettingsDTO;
import com.level11data.databricks.client.entities.jobs.RunsSubmitRequestDTO;
import com.level11data.databricks.client.entities.jobs.SparkJarTaskDTO;
import com.level11data.databricks.client.entities.libraries.LibraryDTO;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.Job;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreMode;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreType;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreModel;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksSubmitRequest {

    private final static Logger log = LoggerFactory.getLogger(DatabricksSubmitRequest.class);

    private final Application application;
    /**
     * Shared and mutated: createSubmitRequest calls init on it and writes a log configuration into
     * its cluster info.
     */
    private final DatabricksClusterConfiguration databricksClusterConfiguration;

    public DatabricksSubmitRequest(Application application, DatabricksClusterConfiguration databricksClusterConfiguration) {
        this.application = application;
        this.databricksClusterConfiguration = databricksClusterConfiguration;
    }

    /**
     * Builds the full submit request, re-reads it as job settings and names it after the job and
     * entity. For example, job 42 with sub-entity 7 gives job-42-entity-7; without a sub-entity,
     * the entity id is used instead.
     */
    public JobSettingsDTO createRunNowRequest() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JobSettingsDTO jobSettingsDTO = objectMapper.readValue(createSubmitRequest().toString(),
                    JobSettingsDTO.class);
            Job job = application.getJob();
            jobSettingsDTO.Name = String.format("job-%s-entity-%s",
                    job.getJobId(),
                    job.getSubEntityId() != null ? job.getSubEntityId() : job.getEntityId());
            return jobSettingsDTO;
        } catch (IOException e) {
            throw new IWException("Failed to create run now job request: ", e);
        }
    }

    /**
     * Names the settings after the job and replaces any Spark jar task from the template with one
     * built from the job. Any failure, including an IWException for a missing template, is
     * rethrown wrapped in a new IWException.
     */
    public JobSettingsDTO createSubmitJobRequest() {
        try {
            String template = this.getSubmitJobTemplate();

            ObjectMapper objectMapper = new ObjectMapper();
            JobSettingsDTO dto = objectMapper.readValue(template, JobSettingsDTO.class);
            dto.Name = application.getJob().getJobName();
            dto.SparkJarTask = createSparkJarTask();
            return dto;
        } catch (Exception e) {
            throw new IWException("Failed to create job request: ", e);
        }
    }

    /**
     * The order of steps is fixed: init the configuration, derive the request, choose the cluster,
     * attach libraries, then set Spark config. Spark config is set only for non-interactive
     * compute, because an interactive run carries no new cluster block to hold it.
     */
    public RunsSubmitRequestDTO createSubmitRequest() {

        try {
            // init is called before any of the configuration's getters below are read.
            databricksClusterConfiguration.init();

            ObjectMapper objectMapper = new ObjectMapper();
            RunsSubmitRequestDTO requestDTO = objectMapper.readValue(createSubmitJobRequest().toString(),
                    RunsSubmitRequestDTO.class);

            // Interactive compute reuses the configured existing cluster and drops the template's
            // new-cluster block; any other compute type keeps that block and overlays the
            // configured cluster info onto it.
            if (databricksClusterConfiguration.getComputeType().equals(ComputeType.databricksInteractive)) {
                requestDTO.ExistingClusterId = databricksClusterConfiguration.getExistingClusterId();
                requestDTO.NewCluster = null;
            } else {
                JsonObject jobClusterDTO = new JsonObject(requestDTO.NewCluster.toString());

                String jobLogsPath = JobDispatcherUtils.getClusterJobLogPath(application.getJob());
                DbfsStorageInfoDTO dbfsStorageInfoDTO = new DbfsStorageInfoDTO();
                dbfsStorageInfoDTO.Destination = jobLogsPath;
                ClusterLogConfDTO clusterLogConfDTO = new ClusterLogConfDTO();
                clusterLogConfDTO.DBFS = dbfsStorageInfoDTO;

                // The log destination is written into the shared cluster info before that info is
                // serialised, so it reaches the merged new cluster.
                this.databricksClusterConfiguration.getClusterInfo().ClusterLogConf =
                        clusterLogConfDTO;
                log.info("Cluster job log path is: {}", jobLogsPath);

                JsonObject initClusterDTO = new JsonObject(this.databricksClusterConfiguration.getClusterInfo().toString());
                // This is a deep merge in which configured values win on matching keys and
                // template-only keys are kept; template {a:1,b:{c:1}} merged with {b:{d:2}} gives
                // {a:1,b:{c:1,d:2}}.
                jobClusterDTO = jobClusterDTO.mergeIn(initClusterDTO, true);
                requestDTO.NewCluster = objectMapper.readValue(jobClusterDTO.toString(), ClusterInfoDTO.class);
            }

            requestDTO.RunName = application.getJob().getJobName();

            // Create application and platform jar libraries to be attached to the job run
            List<LibraryDTO> libraryDTOList = new ArrayList<>();

            // Local resource paths are mapped to remote ones and only the remote values are kept;
            // a null list from either call is skipped below.
            List<String> applicationJarList = PathUtil.getAllValues(PathUtil.getLocalAndRemotePathMapping(application.getJob().getDependentResources(
                    this.application.getJob().getRuntimeResourcesBasePath()), application.getJob().getRemoteJobBasePath()));
            List<String> platformJarList = PathUtil.getAllValues(PathUtil.getLocalAndRemotePathMapping(
                    application.getPlatformDependentResources(), this.application.getRemotePlatformBasePath()));
            if (applicationJarList != null) {
                for (String applicationJar : applicationJarList) {
                    LibraryDTO libraryDTO = new LibraryDTO();
                    libraryDTO.Jar = "dbfs:///" + applicationJar;
                    libraryDTOList.add(libraryDTO);
                }
            }
            if (platformJarList != null) {
                for (String platformJar : platformJarList) {
                    LibraryDTO libraryDTO = new LibraryDTO();
                    libraryDTO.Jar = "dbfs:///" + platformJar;
                    libraryDTOList.add(libraryDTO);
                }
            }

            // When no jars are found, Libraries keeps whatever the template set.
            if (libraryDTOList.size() > 0) {
                requestDTO.Libraries = libraryDTOList.toArray(new LibraryDTO[0]);
            }

            if (!databricksClusterConfiguration.getComputeType().equals(ComputeType.databricksInteractive)) {

                // Collect the job's engine configurations as spark config
                IWConfiguration engineConfigurations = application.getJob().getEngineConfigurations();
                // A missing engine configuration is replaced by an empty one so that credential
                // settings can still be added; only keys are logged, never values.
                if (engineConfigurations == null) {
                    engineConfigurations = new IWConfiguration();
                } else {
                    engineConfigurations.forEach((k, v) -> log.info("Adding spark config: {}", k));
                }

                // Filesystem config from the application is added unless
                // databricks.cluster.credentials.enabled is set to false; the setting defaults to
                // true.
                boolean isCredentialsEnabled =
                        IWConf.getStaticConf().getBoolean("databricks.cluster.credentials.enabled",
                                true);
                if (isCredentialsEnabled) {
                    engineConfigurations.putAll(application.getApplicationConfiguration().fsConfig());
                }

                // Merge the cluster's existing spark config over the runtime job config
                JsonObject existingConfigurations = new JsonObject(
                        objectMapper.writeValueAsString(requestDTO.NewCluster.SparkConf)
                );
                JsonObject runtimeJobConfigurations = new JsonObject(
                        objectMapper.writeValueAsString(engineConfigurations)
                );
                // This is a shallow merge; job {x:1,y:2} merged with cluster {y:3} gives
                // {x:1,y:3}.
                requestDTO.NewCluster.SparkConf = runtimeJobConfigurations.mergeIn(existingConfigurations).getMap();

                // Configure external hive metastore
                if (application.getApplicationConfiguration()
                        .getEnvironmentTemplate().getMetastoreModel().getMetastoreType()
                        .equals(MetastoreType.hive)) {
                    HiveMetastoreModel hiveMetastoreModel = (HiveMetastoreModel) application.getApplicationConfiguration()
                            .getEnvironmentTemplate().getMetastoreModel();
                    if (hiveMetastoreModel.getConfigurationModel().getMetastoreMode().equals(MetastoreMode.external)) {
                        HiveMetastoreConfigurationModel configurationModel = hiveMetastoreModel.getConfigurationModel();
                        IWConfiguration iwConfiguration = new IWConfiguration();
                        iwConfiguration.put("spark.hadoop.javax.jdo.option.ConnectionURL",
                                configurationModel.getConnectionUrl());
                        iwConfiguration.put("spark.hadoop.javax.jdo.option.ConnectionDriverName",
                                configurationModel.getDriverName());
                        iwConfiguration.put("spark.hadoop.javax.jdo.option.ConnectionUserName",
                                configurationModel.getUserName());
                        iwConfiguration.put("spark.hadoop.javax.jdo.option.ConnectionPassword",
                                EncryptionUtil.decryptPassword(configurationModel.getPassword()));
                        iwConfiguration.put("spark.sql.hive.metastore.version",
                                configurationModel.getVersion());
                        iwConfiguration.put("spark.sql.hive.metastore.jars",
                                "builtin");
                        iwConfiguration.put("spark.hadoop.datanucleus.autoCreateSchema",
                                "true");
                        iwConfiguration.put("spark.hadoop.datanucleus.fixedDatastore",
                                "false");
                        JsonObject config = new JsonObject(
                                objectMapper.writeValueAsString(requestDTO.NewCluster.SparkConf)
                        );
                        JsonObject metastoreConfigurations = new JsonObject(
                                objectMapper.writeValueAsString(iwConfiguration)
                        );
                        // Metastore keys form the base and the current Spark config is merged over
                        // them, so a key already present in the cluster config keeps its value.
                        requestDTO.NewCluster.SparkConf =
                                metastoreConfigurations.mergeIn(config).getMap();
                    }
                }
            }

            // The full request carries credentials in its spark config, so only the run name is logged
            log.info("Submitting application with run name: {}", requestDTO.RunName);

            return requestDTO;
        } catch (Exception e) {
            // Every failure, including IWException thrown by nested calls, is wrapped again in an
            // IWException carrying this message.
            throw new IWException("Failed to create submit request json: ", e);
        }
    }

    /**
     * Each main-class argument becomes a --key value pair, followed by --appConf and the encoded,
     * serialised application configuration. For example, the argument {mode: full} gives [--mode,
     * full, --appConf, <encoded>].
     */
    private SparkJarTaskDTO createSparkJarTask() {
        SparkJarTaskDTO dto = new SparkJarTaskDTO();

        dto.MainClassName = application.getJob().getMainClass();

        String appConf;
        try {
            appConf = PathUtil.serialize(application.getApplicationConfiguration());
            appConf = CommonsUtil.base64Encode(appConf);

            log.debug("Application configuration to be sent on the cluster: {} ",
                    application.getApplicationConfiguration().toString());
        } catch (JsonProcessingException e) {
            throw new IWException("Failed to serialise application configuration: ", e);
        }

        List<String> params = Lists.newArrayList();

        application.getJob().getMainClassArgs().forEach((k, v) -> {
            params.add("--" + k);
            params.add(v);
        });
        params.add("--appConf");
        params.add(appConf);

        String execClass = application.getJob().getClass().getName();
        String jobId = application.getJob().getJobId();
        // Only interactive applications on interactive Databricks compute also get --jobId, when a
        // job id exists, and --execClass with the job object's runtime class name.
        if (application.getApplicationConfiguration().getEnvironmentTemplate().getCluster().getComputeType().equals(ComputeType.databricksInteractive)
        && application.getApplicationConfiguration().getApplicationType().equals(ApplicationType.INTERACTIVE)) {
            if (jobId != null){
                params.add("--jobId");
                params.add(jobId);
            }
            params.add("--execClass");
            params.add(execClass);
        }

        dto.Parameters = params.toArray(new String[0]);

        return dto;
    }

    /**
     * The base configuration directory must exist. Entity type source reads
     * databricks_ingestion_defaults.json and pipeline reads databricks_dt_defaults.json. Any other
     * type, or a missing file, throws IWException.
     */
    private String getSubmitJobTemplate() throws IOException {
        Path databricksConfBasePath = CommonsUtil.getDatabricksConfBasePath();
        if (!Files.exists(databricksConfBasePath)) {
            throw new IWException(String.format("Path: %s does not exist", databricksConfBasePath.toAbsolutePath()));
        }

        switch (application.getJob().getEntityType()) {
            case source: {
                Path sourceJobDefaultTemplate = Paths.get(databricksConfBasePath.toAbsolutePath().toString(),
                        "databricks_ingestion_defaults.json");
                if (!Files.exists(sourceJobDefaultTemplate)) {
                    throw new IWException(String.format("Path: %s does not exist",
                            sourceJobDefaultTemplate.toAbsolutePath()));
                }
                // The file bytes are decoded with the platform's default charset.
                return new String(Files.readAllBytes(sourceJobDefaultTemplate));
            }
            case pipeline: {
                Path pipelineJobDefaultTemplate = Paths.get(databricksConfBasePath.toAbsolutePath().toString(),
                        "databricks_dt_defaults.json");
                if (!Files.exists(pipelineJobDefaultTemplate)) {
                    throw new IWException(String.format("Path: %s does not exist",
                            pipelineJobDefaultTemplate.toAbsolutePath()));
                }
                return new String(Files.readAllBytes(pipelineJobDefaultTemplate));
            }
            default: throw new IWException(String.format("Unknown entity type: %s",
                    application.getJob().getEntityType().name()));
        }
    }

}
