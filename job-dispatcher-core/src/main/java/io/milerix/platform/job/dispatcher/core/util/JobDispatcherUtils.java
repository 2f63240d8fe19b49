/*
 * Static helpers for the job dispatcher. They build cluster log paths from a job's ids and map
 * local files to remote paths. They collect dependency file lists per compute type from static
 * configuration, and load the per-platform default cluster JSON to split its init scripts into
 * remote and local ones. They also write a canceled or failed outcome into the stored application
 * record. The helpers keep no state of their own. Most read IWConf static settings that have
 * fallback defaults.
 */
package io.milerix.platform.job.dispatcher.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.Job;
import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.metadb.core.model.entities.application.Application;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStage;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.milerix.platform.metadb.core.repository.ApplicationRepository;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobDispatcherUtils {
    private static final Logger log = LoggerFactory.getLogger(JobDispatcherUtils.class);

    /**
     * Returns the left element of each pair in list order. A null input gives null, not an empty
     * list, so callers must check before iterating.
     */
    public static <T> List<T> getAllKeys(List<Pair<T, T>> pairList) {
        if (pairList != null) {
            List<T> keyList = new ArrayList<>();
            for (Pair<T, T> pair : pairList) {
                keyList.add(pair.getKey());
            }
            return keyList;
        }
        return null;
    }

    /**
     * Chooses the id that groups the logs: the sub-entity id for source jobs and the entity id for
     * pipeline jobs. Any other entity type leaves it empty, giving ".../logs/job/<jobId>/". A null
     * entity type throws NullPointerException from the switch.
     */
    public static String getClusterJobLogPath(Job job) {
        String entityId = "";
        switch (job.getEntityType()) {
            case source:
                entityId = job.getSubEntityId();
                break;
            case pipeline:
                entityId = job.getEntityId();
                break;
        }
        return "dbfs:///" + getClusterJobLogPath(job.getJobId(), entityId);
    }

    public static String getClusterJobLogPath(String jobId, String entityId) {
        return String.format("%s/logs/job/%s/%s", PathUtil.getEnvironmentHome(), jobId, entityId);
    }

    /**
     * Job-level directory that holds the per-entity directories built by the two-argument
     * overload.
     */
    public static String getClusterJobLogPath(String jobId) {
        return String.format("%s/logs/job/%s", PathUtil.getEnvironmentHome(), jobId);
    }

    /**
     * Mirror of getAllKeys for the right element, with the same null-in, null-out rule.
     */
    public static <T> List<T> getAllValues(List<Pair<T, T>> pairList) {
        if (pairList != null) {
            List<T> valueList = new ArrayList<>();
            for (Pair<T, T> pair : pairList) {
                valueList.add(pair.getValue());
            }
            return valueList;
        }
        return null;
    }

    /**
     * Each local file that exists is paired with remoteConfFilesHome plus only its file name.
     * Missing files are dropped without a message, and a null list gives an empty result. Because
     * directories are discarded, two files with the same name map to the same remote path.
     */
    public static List<Pair<String, String>> getLocalAndRemoteConfFilesMapping(List<String> localConfFilesPath, String remoteConfFilesHome) {
        List<Pair<String, String>> localAndRemoteConfPathPairList = new ArrayList<>();

        if (localConfFilesPath != null) {
            for (String localConfFilePath : localConfFilesPath) {
                File localConfFile = new File(localConfFilePath);

                if (localConfFile.exists()) {
                    String localFileName = localConfFile.getName();
                    String remoteConfFilePath = combinePath(remoteConfFilesHome, localFileName);

                    localAndRemoteConfPathPairList.add(new ImmutablePair<>(localConfFilePath, remoteConfFilePath));
                }
            }
        }
        return localAndRemoteConfPathPairList;
    }

    /**
     * Unlike the conf mapping, this keeps the file's parent directory, flattened into one folder
     * name under the prefix. Missing files are skipped and a null list gives an empty result. Each
     * existing path needs a parent directory, since the result of getParent is used directly.
     */
    public static List<Pair<String, String>> getLocalAndRemotePathMapping(List<String> localFilesPath, String remotePathPrefix) {
        List<Pair<String, String>> localAndRemotePathPairList = new ArrayList<>();
        if (localFilesPath != null) {
            for (String localFilePath : localFilesPath) {
                File localFile = new File(localFilePath);
                if (localFile.exists()) {
                    String localFileParentDir = localFile.getParent();
                    String localFileName = localFile.getName();
                    // If the separator constant is "/", then "/opt/app/lib/a.jar" with prefix
                    // "/remote" has parent "/opt/app/lib", which becomes "_opt_app_lib", giving
                    // "/remote/_opt_app_lib/a.jar".
                    String remoteFileParentDir = combinePath(remotePathPrefix, localFileParentDir.replace(JobDispatcherConstants.DIRECTORY_PATH_SEPARATOR, "_"));
                    String remoteFilePath = remoteFileParentDir + JobDispatcherConstants.DIRECTORY_PATH_SEPARATOR + localFileName;
                    localAndRemotePathPairList.add(new ImmutablePair<>(localFilePath, remoteFilePath));
                }
            }
        }
        return localAndRemotePathPairList;
    }


    /**
     * Joins with the platform separator and resolves a relative result against the JVM working
     * directory. For example ("/a", "b") gives "/a/b", while ("a", "b") gives "<cwd>/a/b".
     * Paths.get throws InvalidPathException for characters the file system rejects.
     */
    public static String combinePath(String parentPath, String... childPaths) {
        return Paths.get(parentPath, childPaths).toAbsolutePath().toString();
    }

    public static String removeSchemeIfContains(String pathUri) {
        if (pathUri != null) {
            try {
                URI uri = new URI(pathUri);
                if (uri.getScheme() == null) {
                    return pathUri;
                }
                return uri.getRawSchemeSpecificPart().replaceFirst("^//", "");

            } catch (URISyntaxException e) {
                throw new IWException("Failed to parse URI: ", e);
            }
        }
        return pathUri;
    }

    /**
     * Uses a new ObjectMapper with default settings on each call. Serialization errors reach the
     * caller as JsonProcessingException.
     */
    public static String serialize(Object o) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(o);
    }

    /**
     * Interactive and batch variants of a compute family share one configuration key. Any other
     * compute type, or a missing key, passes "" on to PathUtil instead of failing, unlike
     * getLocalEnvironmentJarFiles. getPlatformDependentResources appends more entries to the
     * returned list.
     */
    public static List<String> getDistEnvironmentJarFiles(ComputeType computeType) {

        String classpath = "";
        switch (computeType) {
            case databricks:
            case databricksInteractive:
                classpath = IWConf.getStaticConf().getString("databricks_environment_dist_classpath", "");
                break;

            case dataproc:
            case dataprocInteractive:
                classpath = IWConf.getStaticConf().getString("dataproc_environment_dist_classpath", "");
                break;

            case emr:
            case emrInteractive:
                classpath = IWConf.getStaticConf().getString("emr_environment_dist_classpath", "");
                break;
        }
        List<String> platformClasspath = PathUtil.getFileListFromClasspath(classpath);
        log.info("Platform dependencies to be copied: " + platformClasspath);
        return platformClasspath;
    }

    /**
     * Unions the core ingestion libraries under the IW home with the data-connectors folder for
     * the source entity's runtime version. The HashSet removes entries that appear in both, but it
     * also loses classpath order.
     */
    public static List<String> getIngestionResourceDependencies(RuntimeVersionProperties runtimeVersionProperties) {
        Set<String> ingestionResources = new HashSet<>();
        String classpath = IWConf.getStaticConf().getString("default_core_ingestion_lib_path", "/lib/ingestion/core");
        // The configured relative path is appended to the IW home with a "/" between them.
        classpath = String.format("%s/%s", CommonsUtil.getIWHome(), classpath);
        ingestionResources.addAll(PathUtil.getFileListFromClasspath(classpath));

        classpath = String.format("%s/data-connectors", JobDispatcherCommonsUtil.getRuntimeVersionBasePath(runtimeVersionProperties.toMap(), EntityType.source));
        ingestionResources.addAll(PathUtil.getFileListFromClasspath(classpath));

        return new ArrayList<>(ingestionResources);

    }

    /**
     * The same set-based union over three configuration keys. A missing key adds whatever PathUtil
     * returns for "".
     */
    public static List<String> getDTResourceDependencies() {
        Set<String> dtResources = new HashSet<>();
        String classpath = IWConf.getStaticConf().getString("dt_libs_classpath", "");
        dtResources.addAll(PathUtil.getFileListFromClasspath(classpath));
        classpath = IWConf.getStaticConf().getString("dt_interactive_job_libs", "");
        dtResources.addAll(PathUtil.getFileListFromClasspath(classpath));
        classpath = IWConf.getStaticConf().getString("dt_interactive_service_libs", "");
        dtResources.addAll(PathUtil.getFileListFromClasspath(classpath));
        return new ArrayList<>(dtResources);
    }

    public static List<String> getDistEnvironmentRuntimeResourceJarFiles(String runtimeVersion, ComputeType computeType) {
        // Maps both variants of a family to its lowercased base name. Any other type gives "", so
        // the path falls back to "<dist>/<runtimeVersion>".
        Function<ComputeType, String> getComputeType = (ComputeType ct) -> {
            switch (ct) {
                case databricks:
                case databricksInteractive:
                    return ComputeType.databricks.name().toLowerCase();
                case dataproc:
                case dataprocInteractive:
                    return ComputeType.dataproc.name().toLowerCase();
                case emr:
                case emrInteractive:
                    return ComputeType.emr.name().toLowerCase();
            }
            return "";
        };

        String compute = getComputeType.apply(computeType);

        String distClasspath = IWConf.getStaticConf().getString("iw_runtime_resources_dist_classpath", Paths.get(CommonsUtil.getIWLibBasePath().toAbsolutePath().toString(), "environment").toAbsolutePath().toString());
        // For example, emrInteractive with runtime "<v>" resolves to "<dist>/emr/<v>". A null
        // runtimeVersion makes Paths.get throw NullPointerException.
        String classpath = Paths.get(distClasspath, compute, runtimeVersion).toAbsolutePath().toString();
        File file = new File(classpath);
        List<String> runtimeResourcesClasspath = new ArrayList<>();

        // A missing runtime folder gives an empty list instead of an error. The trailing "/" is
        // added before the directory is listed.
        if (file.exists() && file.isDirectory()) {
            runtimeResourcesClasspath.addAll(PathUtil.getFileListFromClasspath(classpath + "/"));
        }

        log.info("Environment runtime dependencies to be copied: " + runtimeResourcesClasspath);
        return runtimeResourcesClasspath;
    }

    /**
     * Chooses keys the same way as the dist variant, but for jars added to the local class loader.
     * Here an unset value, which includes any compute type outside the three families, throws
     * IWException instead of giving an empty list.
     */
    public static List<String> getLocalEnvironmentJarFiles(ComputeType computeType) {
        String classpath = "";
        switch (computeType) {
            case databricks:
            case databricksInteractive:
                classpath = IWConf.getStaticConf().getString("databricks_environment_classpath", "");
                break;

            case dataproc:
            case dataprocInteractive:
                classpath = IWConf.getStaticConf().getString("dataproc_environment_classpath", "");
                break;

            case emr:
            case emrInteractive:
                classpath = IWConf.getStaticConf().getString("emr_environment_classpath", "");
                break;
        }
        if (StringUtils.isEmpty(classpath)) {
            throw new IWException("Unable to load environment dependent jars from conf file. Ensure environment classpath key is present in conf.properties");
        }
        List<String> platformClasspath = PathUtil.getFileListFromClasspath(classpath);
        log.info("Platform dependencies to be added to class loader: " + platformClasspath.toString());
        return platformClasspath;
    }

    /**
     * Replaces every "__runtime__" placeholder with the runtime version. The fixed default is used
     * when the version is null or empty. A missing key returns "".
     */
    public static String getDatabricksConnectClasspath(String runtimeVersion) {
        String databricksConnectClasspath = IWConf.getStaticConf().getString("databricks_connect_classpath", "");
        if (runtimeVersion == null || runtimeVersion.isEmpty()) {
            runtimeVersion = "7.3";
        }
        databricksConnectClasspath = databricksConnectClasspath.replaceAll("__runtime__", runtimeVersion);
        return databricksConnectClasspath;
    }

    public static String getDatabricksConnectLog4JConf() {
        // Uses the configured directory, or "databricks-connect-log4j/" under the IW conf base.
        return IWConf.getStaticConf().getString("databricks_connect_log4j_conf", String.format("%s/databricks-connect-log4j/", CommonsUtil.getIWConfBasePath()));
    }


    public static JsonObject getDefaultConfiguration(Platform platform, ComputeType computeType) {
        String defaultFile = null;
        try {
            String defaultsFilePath;
            switch (platform) {
                case azure:
                    defaultFile = "databricks_defaults_azure.json";
                    defaultsFilePath = IWConf.getStaticConf().getString("databricks_azure_defaults_file_path", String.format("%s/conf/%s", CommonsUtil.getIWHome(), defaultFile));
                    break;
                case aws:
                    switch (computeType) {
                        case databricks:
                        case databricksInteractive:
                            defaultFile = "databricks_defaults_aws.json";
                            defaultsFilePath = IWConf.getStaticConf().getString("databricks_aws_defaults_file_path", String.format("%s/conf/%s", CommonsUtil.getIWHome(), defaultFile));
                            break;
                        case emr:
                        case emrInteractive:
                            defaultFile = "emr_defaults.json";
                            defaultsFilePath = IWConf.getStaticConf().getString("emr_defaults_file_path", String.format("%s/conf/%s", CommonsUtil.getIWHome(), defaultFile));
                            break;
                        default:
                            throw new IWException(String.format("Invalid platform type %s with compute type  %s",platform,computeType));
                    }
                    break;
                case gcp:
                    defaultFile = "dataproc_defaults.json";
                    defaultsFilePath = IWConf.getStaticConf().getString("dataproc_defaults_file_path", String.format("%s/conf/%s", CommonsUtil.getIWHome(), defaultFile));
                    break;
                default:
                    throw new IWException(String.format("Invalid platform type %s", platform));
            }
            // new String(bytes) decodes with the platform default charset.
            String defaultsStr = new String(Files.readAllBytes(Paths.get(defaultsFilePath)));
            return new JsonObject(defaultsStr);
        } catch (Exception e) {
            throw new IWException(String.format("Failed to load  default configurations: %s", defaultFile), e);
        }
    }

    public static List<String> getDestinationInitScripts(Platform platform,ComputeType computeType) {
        JsonObject defaultConfiguration = getDefaultConfiguration(platform,computeType);
        List<String> initScriptsList = new ArrayList<>();
        try {
            JsonArray array = defaultConfiguration.getJsonArray("init_scripts");
            if(array == null){
                return initScriptsList;
            }
            for (int i=0; i < array.size(); i++) {
                if(array.getJsonObject(i).getString("source") != null) {
                    // The prefixes are literal, so "dbfs:/i/a.sh" with a single slash does not
                    // match and ends up in the source list.
                    if (array.getJsonObject(i).getString("source").startsWith("dbfs:///") || array.getJsonObject(i).getString("source").startsWith("s3://") || array.getJsonObject(i).getString("source").startsWith("gs://")) {
                        initScriptsList.add(array.getJsonObject(i).getString("source"));
                    }
                }
            }
            return initScriptsList;
        } catch (Exception e) {
            throw new IWException("Failed to get init scripts list: ", e);
        }
    }

    /**
     * Complement of getDestinationInitScripts: non-null sources that match none of the three
     * remote prefixes.
     */
    public static List<String> getSourceInitScripts(Platform platform,ComputeType computeType) {
        JsonObject defaultConfiguration = getDefaultConfiguration(platform,computeType);
        List<String> initScriptsList = new ArrayList<>();
        try {
            JsonArray array = defaultConfiguration.getJsonArray("init_scripts");
            if(array == null){
                return initScriptsList;
            }
            for (int i=0; i < array.size(); i++) {
                if(array.getJsonObject(i).getString("source") != null) {
                    if (!array.getJsonObject(i).getString("source").startsWith("dbfs:///") && !array.getJsonObject(i).getString("source").startsWith("s3://") && !array.getJsonObject(i).getString("source").startsWith("gs://")) {
                        initScriptsList.add(array.getJsonObject(i).getString("source"));
                    }
                }
            }
            return initScriptsList;
        } catch (Exception e) {
            throw new IWException("Failed to get init scripts list: ", e);
        }
    }

    /**
     * Marks the application and its stages canceled. If the lookup throws or finds no run, nothing is written.
     */
    public static void updateMetastoreOnAppCancel(String jobId, String entityId, String subEntityId) {
        Application existingApplication;
        try {
            // requireNonNull turns a null lookup into an exception, so a missing row and a
            // repository error both take the skip branch.
            existingApplication = Objects.requireNonNull(ApplicationRepository.findByJobAndEntity(jobId, entityId, subEntityId));
        } catch (Exception e) {
            log.warn("Failed to find application with job id: {}, entity id: {}, sub entity id: {}", jobId, entityId, subEntityId);
            log.warn("Skipping metastore update on application cancel");
            return;
        }
        // The top-level end time, state and run status are set before the stages are visited.
        // getEntityRunDetails must be non-null here.
        existingApplication.setEndedAt(new Date());
        existingApplication.setApplicationState(ApplicationState.CANCELED);
        existingApplication.getEntityRunDetails().setEntityRunStatus(ResultState.CANCELED);
        if (existingApplication.getApplicationStages() != null) {
            ApplicationStageDTO setupApplicationStageDTO = null, cleanupApplicationStageDTO = null;
            for (ApplicationStageDTO applicationStageDTO : existingApplication.getApplicationStages()) {
                ApplicationStage applicationStage = applicationStageDTO.getStage();
                ApplicationStageStatus applicationStageStatus = applicationStageDTO.getStageStatus();

                // Only stages that started and are still open get an end time, in epoch
                // milliseconds. Stages that never started keep a null end time.
                if (applicationStageDTO.getStartTime() != null && applicationStageDTO.getEndTime() == null) {
                    applicationStageDTO.setEndTime(new Date().getTime());
                }

                // Every stage must have a non-null stage value, since equals is called on it. If a
                // stage kind appears more than once, the last one is kept.
                if (applicationStage.equals(ApplicationStage.setup)) {
                    setupApplicationStageDTO = applicationStageDTO;
                }

                if (applicationStage.equals(ApplicationStage.cleanup)) {
                    cleanupApplicationStageDTO = applicationStageDTO;
                }

                // Null, running and pending stages become canceled. Stages that already finished
                // keep their status.
                if (applicationStageStatus == null || applicationStageStatus.equals(ApplicationStageStatus.running) || applicationStageStatus.equals(ApplicationStageStatus.pending)) {
                    applicationStageDTO.setStageStatus(ApplicationStageStatus.canceled);
                }
            }
            // This runs after the loop, so it sees setup's updated status. For example, a running
            // setup has already become canceled, and cleanup copies that status. A failed setup
            // leaves cleanup with its own status.
            if (setupApplicationStageDTO != null && cleanupApplicationStageDTO != null) {
                if (setupApplicationStageDTO.getStageStatus() != ApplicationStageStatus.failed) {
                    cleanupApplicationStageDTO.setStageStatus(setupApplicationStageDTO.getStageStatus());
                }
            }
        }
        // The whole modified record is written back under the same job, entity and sub-entity
        // keys.
        ApplicationRepository.updateByJobAndEntity(jobId, entityId, subEntityId, existingApplication);
    }

    /**
     * Same flow as updateMetastoreOnAppCancel, with the FAILED state, open stages marked failed
     * and the same skip on a lookup that is null or throws.
     */
    public static void updateMetastoreOnAppFailure(String jobId, String entityId, String subEntityId) {
        Application existingApplication;
        try {
            existingApplication = Objects.requireNonNull(ApplicationRepository.findByJobAndEntity(jobId, entityId, subEntityId));
        } catch (Exception e) {
            log.warn("Failed to find application with job id: {}, entity id: {}, sub entity id: {}", jobId, entityId, subEntityId);
            log.warn("Skipping metastore update on application failure");
            return;
        }
        existingApplication.setEndedAt(new Date());
        existingApplication.setApplicationState(ApplicationState.FAILED);
        existingApplication.getEntityRunDetails().setEntityRunStatus(ResultState.FAILED);
        if (existingApplication.getApplicationStages() != null) {
            ApplicationStageDTO setupApplicationStageDTO = null, cleanupApplicationStageDTO = null;
            for (ApplicationStageDTO applicationStageDTO : existingApplication.getApplicationStages()) {
                ApplicationStage applicationStage = applicationStageDTO.getStage();
                ApplicationStageStatus applicationStageStatus = applicationStageDTO.getStageStatus();

                if (applicationStageDTO.getStartTime() != null && applicationStageDTO.getEndTime() == null) {
                    applicationStageDTO.setEndTime(new Date().getTime());
                }
                if (applicationStage.equals(ApplicationStage.setup)) {
                    setupApplicationStageDTO = applicationStageDTO;
                }

                if (applicationStage.equals(ApplicationStage.cleanup)) {
                    cleanupApplicationStageDTO = applicationStageDTO;
                }

                // Null, running and pending stages become failed. Stages that already finished
                // keep their status.
                if (applicationStageStatus == null || applicationStageStatus.equals(ApplicationStageStatus.running) || applicationStageStatus.equals(ApplicationStageStatus.pending)) {
                    applicationStageDTO.setStageStatus(ApplicationStageStatus.failed);
                }
            }
            if (setupApplicationStageDTO != null && cleanupApplicationStageDTO != null) {
                // Unlike the cancel path, cleanup copies setup's status with no exception,
                // including failed.
                cleanupApplicationStageDTO.setStageStatus(setupApplicationStageDTO.getStageStatus());
            }
        }
        ApplicationRepository.updateByJobAndEntity(jobId, entityId, subEntityId, existingApplication);
    }

    /**
     * Appends the runtime resource list to the list returned by getDistEnvironmentJarFiles. Dist
     * jars come first, then runtime jars, and duplicates are not removed.
     */
    public static List<String> getPlatformDependentResources(String runtimeVersion, ComputeType computeType) {
        List<String> distEnvironmentJarFiles = JobDispatcherUtils.getDistEnvironmentJarFiles(computeType);
        distEnvironmentJarFiles.addAll(JobDispatcherUtils.getDistEnvironmentRuntimeResourceJarFiles(runtimeVersion, computeType));
        return distEnvironmentJarFiles;
    }

    public static int getClusterJobTimeoutInSeconds() {
        // Defaults to 300 seconds when the setting is absent.
        return  IWConf.getStaticConf().getInteger("cluster_job_timeout_in_seconds",300);
    }

    /**
     * ("r1", null, "s1") stops after "...Cluster Job Id: r1". With a type T and id "s1" it appends
     * " T: s1", using the type's toString.
     */
    public static String buildTimeoutMessage(String applicationRunId, EntityType subEntityType, String subEntityId) {
        StringBuilder message = new StringBuilder();
        message.append("Cluster Job Timed Out, Please Check Your Cluster Resources, Cluster Job Id: ");
        message.append(applicationRunId);
        if(StringUtils.isEmpty(subEntityId) || subEntityType == null){
         return message.toString();
        }
        message.append(" " + subEntityType + ": " + subEntityId);
        return message.toString();
    }
}
