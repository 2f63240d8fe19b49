/*
 * Builds a Google Cloud Dataproc ClusterConfig protobuf for one compute engine model from four
 * inputs: the engine's runtime model, a JSON defaults document from DataprocUtil, the Hive
 * metastore settings of an environment, and init script paths. Construction fills in connection
 * details (credentials path, project and region) and keeps the runtime model.
 * generateClusterConfig must then run before getClusterConfig, getClusterInfo or validate see a
 * non-null result. It reads the "config" object of the defaults, builds the master, worker,
 * secondary worker, GCE, software, security and lifecycle sections through private helpers, and
 * stores the assembled result in clusterConfig. Without an application the metastore comes from
 * the environment looked up by id; with one it comes from the application's environment template,
 * and the result gains an idle-delete lifecycle but no secondary worker group.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import com.google.cloud.dataproc.v1.AutoscalingConfig;
import com.google.cloud.dataproc.v1.ClusterConfig;
import com.google.cloud.dataproc.v1.DiskConfig;
import com.google.cloud.dataproc.v1.GceClusterConfig;
import com.google.cloud.dataproc.v1.InstanceGroupConfig;
import com.google.cloud.dataproc.v1.KerberosConfig;
import com.google.cloud.dataproc.v1.LifecycleConfig;
import com.google.cloud.dataproc.v1.NodeInitializationAction;
import com.google.cloud.dataproc.v1.SecurityConfig;
import com.google.cloud.dataproc.v1.SoftwareConfig;
import com.google.protobuf.Duration;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.utils.DataLakeUtils;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocRuntimeModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreModel;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state that the builder methods share: the engine model and its runtime model are fixed
 * at construction, while dataprocClusterConfigDefaults and clusterConfig stay null until
 * generateClusterConfig runs and are replaced on each call.
 */
public class DataprocClusterConfiguration extends ClusterConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DataprocClusterConfiguration.class);
    /**
     * Created empty by both constructors and returned as the same live map by its getter, so
     * entries added by callers are shared with this instance.
     */
    private final Map<String, Object> additionalClusterConfigurations;
    private final ComputeEngineModel dataprocComputeEngineModel;
    /**
     * Metadata keys under which getGceClusterConfig puts the metastore password URIs, KMS key URI,
     * instance name and private IP flag; they are written after the defaults metadata, so they
     * replace defaults entries with the same key.
     */
    private final String DB_ADMIN_PASSWORD_URI = "db-admin-password-uri";
    private final String DB_HIVE_PASSWORD_URI = "db-hive-password-uri";
    private final String KMS_KEY_URI = "kms-key-uri";
    private final String HIVE_METASTORE_INSTANCE = "hive-metastore-instance";
    private final String USE_CLOUD_SQL_PRIVATE_IP = "use-cloud-sql-private-ip";
    /**
     * The "config" object of the Dataproc defaults JSON, refreshed on every generateClusterConfig
     * call.
     */
    private JsonObject dataprocClusterConfigDefaults;
    /**
     * Null until generateClusterConfig assigns it; getClusterInfo and getClusterConfig both return
     * this field.
     */
    private ClusterConfig clusterConfig;
    /**
     * Field names read from each instance group's diskConfig object and from the gceClusterConfig
     * object of the defaults.
     */
    private final String DISK_SIZE = "bootDiskSizeGb";
    private final String DISK_TYPE = "bootDiskType";
    private final String INTERNAL_IP = "internalIpOnly"; //assigning internal IP to the instance
    private final String PROPERTY_NETWORK_TAGS = "networkTags";
    /**
     * Set by updateConnectionDetails during construction; projectId also prefixes the metastore
     * instance metadata value.
     */
    private String projectId;
    private String region;
    /**
     * Spark property keys in the spark:-prefixed cluster-property form; in this class they are
     * only exposed through getters.
     */
    private final String SPARK_CONF_USER_CLASSPATH_EXECUTOR = "spark:spark.executor.userClassPathFirst";
    private final String SPARK_CONF_USER_CLASSPATH_DRIVER = "spark:spark.driver.userClassPathFirst";
    private final String SPARK_CONF_WRITE_LEGACY_FORMAT = "spark:spark.sql.parquet.writeLegacyFormat";
    private final DataprocRuntimeModel runtimeModel;

    /**
     * Order matters here: the engine model field must be set before updateConnectionDetails, which
     * reads its environment id. The connection configuration is built afterwards, so it sees the
     * credentials path and project data that call filled in.
     */
    public DataprocClusterConfiguration(DataprocComputeEngineModel dataprocComputeEngineModel) {
        super(ComputeType.dataproc);
        this.additionalClusterConfigurations = new HashMap<>();
        this.dataprocComputeEngineModel = dataprocComputeEngineModel;
        DataprocComputeConnectionModel dataprocComputeConnectionModel = dataprocComputeEngineModel.getConfigurationModel().getConnection();
        updateConnectionDetails(dataprocComputeConnectionModel);
        this.clusterConnectionConfiguration = new DataprocClusterConnectionConfiguration(dataprocComputeConnectionModel);
        this.launchStrategy = dataprocComputeEngineModel.getLaunchStrategy();
        this.runtimeModel = dataprocComputeEngineModel.getConfigurationModel().getRuntime();
    }

    /**
     * Same steps as the other constructor, with the interactive compute type passed to the
     * superclass.
     */
    public DataprocClusterConfiguration(DataprocInteractiveComputeEngineModel dataprocComputeEngineModel) {
        super(ComputeType.dataprocInteractive);
        this.additionalClusterConfigurations = new HashMap<>();
        this.dataprocComputeEngineModel = dataprocComputeEngineModel;
        DataprocComputeConnectionModel dataprocComputeConnectionModel = dataprocComputeEngineModel.getConfigurationModel().getConnection();
        updateConnectionDetails(dataprocComputeConnectionModel);
        this.clusterConnectionConfiguration = new DataprocClusterConnectionConfiguration(dataprocComputeConnectionModel);
        this.launchStrategy = dataprocComputeEngineModel.getLaunchStrategy();
        this.runtimeModel = dataprocComputeEngineModel.getConfigurationModel().getRuntime();
    }

    @Override
    public DataprocClusterConfiguration build() {
        return this;
    }

    /**
     * Rebuilds clusterConfig from scratch on each call. autoscalingConfig goes straight into a
     * protobuf setter, and protobuf setters reject null, so callers must pass a non-null instance.
     * For the same reason the runtime must name a driver node type, since getMasterConfig returns
     * null without one.
     */
    public void generateClusterConfig(Application app, AutoscalingConfig autoscalingConfig) {
        LifecycleConfig lifecycleConfig;
        log.info("Generating cluster configuration");
        JsonObject dataprocDefaults = DataprocUtil.getDataprocDefaults();
        // Only the "config" sub-object of the defaults is kept; every helper below reads its named
        // sections from it.
        this.dataprocClusterConfigDefaults = getClusterConfiguration(dataprocDefaults); //getting the defaults data
        KerberosConfig kerberosConfig;
        SecurityConfig securityConfig;

        String stagingBucket = runtimeModel.getStagingBucket();
        String tempBucket = runtimeModel.getTempBucket();
        // Both buckets pass through PathUtil.removeSchemeIfContains before becoming the config and
        // temp bucket names; addInitScripts, by contrast, works from the raw staging bucket value.
        stagingBucket = PathUtil.removeSchemeIfContains(stagingBucket);
        tempBucket = PathUtil.removeSchemeIfContains(tempBucket);

        InstanceGroupConfig masterConfig = getMasterConfig(runtimeModel, dataprocClusterConfigDefaults); //MasterInstanceGroup
        InstanceGroupConfig workerConfig = getWorkerConfig(runtimeModel, dataprocClusterConfigDefaults); //WorkerInstanceGroup
        // Unlike master and worker, this helper falls back to an empty InstanceGroupConfig rather
        // than null, though the result is only attached on the no-application path.
        InstanceGroupConfig secondaryWorkerConfig = getSecondaryConfig(dataprocClusterConfigDefaults); //secondaryWorkerGroup
        kerberosConfig = getKerberosConfig(runtimeModel);
        // An empty security config is the default. The Kerberos section is attached only when the
        // runtime enables Kerberos, and the runtime must then also carry a Kerberos config,
        // because getKerberosConfig would return null and the setter rejects it.
        securityConfig = SecurityConfig.newBuilder().build();
        if (runtimeModel.getEnableKerberos()) {
            securityConfig = SecurityConfig.newBuilder().setKerberosConfig(kerberosConfig).build();
        }
        // Built once and shared by both branches, so both cluster shapes get the same init actions
        // in the same order.
        List<NodeInitializationAction> actionList = getClusterInitScripts();
        // With no application, the metastore is found by looking up the engine's own environment
        // id. This shape includes the secondary worker group and no lifecycle config.
        if (app == null) {
            GceClusterConfig gceClusterConfig = getGceClusterConfig(runtimeModel, dataprocComputeEngineModel.getEnvironmentId().toHexString(), dataprocClusterConfigDefaults);
            SoftwareConfig softwareConfig = getSoftwareConfig(dataprocComputeEngineModel.getEnvironmentId().toHexString(), dataprocClusterConfigDefaults, runtimeModel);
            clusterConfig = ClusterConfig.newBuilder()
                    .setMasterConfig(masterConfig)
                    .setWorkerConfig(workerConfig)
                    .setSecondaryWorkerConfig(secondaryWorkerConfig)
                    .setConfigBucket(stagingBucket)
                    .setTempBucket(tempBucket)
                    .setAutoscalingConfig(autoscalingConfig)
                    .setSoftwareConfig(softwareConfig)
                    .setGceClusterConfig(gceClusterConfig)
                    .setSecurityConfig(securityConfig)
                    .addAllInitializationActions(actionList)
                    .build();
        } else {
            // Application runs get an idle-delete lifecycle. The defaults must carry a
            // lifecycleConfig section on this path, since a null lifecycle would be rejected by
            // the protobuf setter.
            lifecycleConfig = getLifeCycleConfig(dataprocClusterConfigDefaults);
            securityConfig = SecurityConfig.newBuilder().build();
            if (runtimeModel.getEnableKerberos()) {
                securityConfig = SecurityConfig.newBuilder().setKerberosConfig(kerberosConfig).build();
            }
            // Metastore settings for the GCE metadata and the warehouse directory come from the
            // application's environment template rather than from a repository lookup.
            GceClusterConfig gceClusterConfig = getGceClusterConfig(runtimeModel, app, dataprocClusterConfigDefaults);
            SoftwareConfig softwareConfig = getSoftwareConfig(app, dataprocClusterConfigDefaults, runtimeModel);
            clusterConfig = ClusterConfig.newBuilder()
                    .setMasterConfig(masterConfig)
                    .setWorkerConfig(workerConfig)
                    .setAutoscalingConfig(autoscalingConfig)
                    .setConfigBucket(stagingBucket)
                    .setTempBucket(tempBucket)
                    .setSoftwareConfig(softwareConfig)
                    .setLifecycleConfig(lifecycleConfig)
                    .setGceClusterConfig(gceClusterConfig)
                    .setSecurityConfig(securityConfig)
                    .addAllInitializationActions(actionList)
                    .build();
        }

    }

    /**
     * Builds the secondary worker group entirely from the defaults (machine type, disk, count and
     * preemptibility) and uses the runtime model only for a custom image. When the section is
     * absent it returns an empty group instead of null. The section's diskConfig, numInstances and
     * isPreemptible must be present, because unboxing a missing Integer or Boolean throws
     * NullPointerException.
     */
    private InstanceGroupConfig getSecondaryConfig(JsonObject defaults) {
        InstanceGroupConfig secondaryWorkerConfiguration = InstanceGroupConfig.newBuilder().build();
        if (defaults != null && defaults.getJsonObject("secondaryWorkerConfig") != null) {
            JsonObject secondaryWorkerConfig = defaults.getJsonObject("secondaryWorkerConfig");
            JsonObject defaultDiskConfig = secondaryWorkerConfig.getJsonObject("diskConfig");
            DiskConfig diskConfig = DiskConfig.newBuilder()
                    .setBootDiskType(defaultDiskConfig.getString(DISK_TYPE))
                    .setBootDiskSizeGb(defaultDiskConfig.getInteger(DISK_SIZE))
                    .build();
            InstanceGroupConfig.Builder builder = InstanceGroupConfig.newBuilder()
                    .setMachineTypeUri(secondaryWorkerConfig.getString("machineTypeUri"))
                    .setDiskConfig(diskConfig)
                    .setNumInstances(secondaryWorkerConfig.getInteger("numInstances"))
                    .setIsPreemptible(secondaryWorkerConfig.getBoolean("isPreemptible"));
            // The custom image is applied only when the flag is on and a URI is set; with the flag
            // on but no URI, no image URI is set on the group.
            if (runtimeModel.getUseCustomImageUri() && runtimeModel.getImageUri() != null) {
                builder.setImageUri(runtimeModel.getImageUri());
            }
            secondaryWorkerConfiguration = builder.build();
        }

        return secondaryWorkerConfiguration;
    }

    /**
     * Runs inside the constructors, before the connection configuration is created. When the
     * connection has no environment credentials path, it copies the service credentials path of
     * the environment's metastore, which must be a HiveMetastoreModel for the cast to succeed.
     * Credentials data is refreshed only when both the credentials data and the project id are
     * missing, and that happens before projectId and region are read back.
     */
    private void updateConnectionDetails(DataprocComputeConnectionModel computeConnectionModel) {
        if (computeConnectionModel.getEnvironmentServiceCredentialsPath() == null) {
            EnvironmentModel environmentModel = EnvironmentRepository.findOne(dataprocComputeEngineModel.getEnvironmentId().toHexString());
            log.info("Updating compute service credential file path from the environment");
            computeConnectionModel.setEnvironmentServiceCredentialsPath(((HiveMetastoreModel) environmentModel.getMetastoreModel()).getConfigurationModel().getServiceCredentialsPath());
        }
        if (computeConnectionModel.getServiceCredentialsData() == null
                && computeConnectionModel.getProjectId() == null) {
            computeConnectionModel.updateServiceCredentialsData();
        }
        this.projectId = computeConnectionModel.getProjectId();
        this.region = computeConnectionModel.getRegion();
    }

    /**
     * Returns null unless the runtime names a driver node type and the defaults have a
     * masterConfig section. The machine type comes from the runtime's driver node type, while disk
     * and instance count come from the defaults; for example, defaults numInstances 1 with driver
     * type X gives one master of type X.
     */
    private InstanceGroupConfig getMasterConfig(DataprocRuntimeModel runtimeModel, JsonObject defaults) {
        InstanceGroupConfig masterConfiguration = null;
        if (runtimeModel.getDriverNodeType() != null && defaults != null && defaults.getJsonObject("masterConfig") != null) {
            JsonObject masterConfig = defaults.getJsonObject("masterConfig");
            JsonObject defaultDiskConfig = masterConfig.getJsonObject("diskConfig");
            DiskConfig diskConfig = DiskConfig.newBuilder()
                    .setBootDiskType(defaultDiskConfig.getString(DISK_TYPE))
                    .setBootDiskSizeGb(defaultDiskConfig.getInteger(DISK_SIZE))
                    .build();
            InstanceGroupConfig.Builder builder = InstanceGroupConfig.newBuilder()
                    .setMachineTypeUri(runtimeModel.getDriverNodeType())
                    .setDiskConfig(diskConfig)
                    .setNumInstances(masterConfig.getInteger("numInstances"));
            if (runtimeModel.getUseCustomImageUri() && runtimeModel.getImageUri() != null) {
                builder.setImageUri(runtimeModel.getImageUri());
            }
            masterConfiguration = builder.build();
        }
        return masterConfiguration;
    }

    /**
     * Returns null when the defaults lack workerConfig. Only the disk settings come from the
     * defaults; the machine type and count come from the runtime model.
     */
    private InstanceGroupConfig getWorkerConfig(DataprocRuntimeModel runtimeModel, JsonObject defaults) {
        InstanceGroupConfig workerConfiguration = null;
        if (defaults != null && defaults.getJsonObject("workerConfig") != null) {
            JsonObject workerConfig = defaults.getJsonObject("workerConfig");
            JsonObject defaultDiskConfig = workerConfig.getJsonObject("diskConfig");
            DiskConfig diskConfig = DiskConfig.newBuilder()
                    .setBootDiskType(defaultDiskConfig.getString(DISK_TYPE))
                    .setBootDiskSizeGb(defaultDiskConfig.getInteger(DISK_SIZE))
                    .build();
            InstanceGroupConfig.Builder builder = InstanceGroupConfig.newBuilder()
                    .setMachineTypeUri(runtimeModel.getWorkerNodeType())
                    .setDiskConfig(diskConfig);
            if (runtimeModel.getUseCustomImageUri() && runtimeModel.getImageUri() != null) {
                builder.setImageUri(runtimeModel.getImageUri());
            }
            // A null enable flag counts as off. With autoscaling on, the initial count is the
            // autoscale minimum, so min 2 starts the cluster with 2 primary workers; otherwise the
            // fixed worker count is used.
            if (runtimeModel.getEnableAutoScale() != null && runtimeModel.getEnableAutoScale()) {
                builder.setNumInstances(runtimeModel.getAutoScaleModel().getMinWorkerNodes());
            } else {
                builder.setNumInstances(runtimeModel.getNumWorkerNodes());
            }
            workerConfiguration = builder.build();
        }

        return workerConfiguration;
    }

    /**
     * Takes the metastore from the application's environment template; the cast requires it to be
     * a HiveMetastoreModel.
     */
    private GceClusterConfig getGceClusterConfig(DataprocRuntimeModel runtimeModel, Application application, JsonObject defaults) {
        HiveMetastoreModel metastore = (HiveMetastoreModel) application.getApplicationConfiguration().getEnvironmentTemplate().getMetastoreModel();
        return getGceClusterConfig(runtimeModel, metastore, defaults);
    }

    /**
     * Looks up the environment by id in the repository and uses its metastore, cast to
     * HiveMetastoreModel.
     */
    private GceClusterConfig getGceClusterConfig(DataprocRuntimeModel runtimeModel, String environmentId, JsonObject defaults) {
        EnvironmentModel model = EnvironmentRepository.findOne(environmentId);
        HiveMetastoreModel metastore = ((HiveMetastoreModel) model.getMetastoreModel());
        return getGceClusterConfig(runtimeModel, metastore, defaults);
    }

    /**
     * Builds networking, identity and metadata for the cluster VMs. When the driver node type is
     * missing or the defaults lack gceClusterConfig, only the service-account lookup runs and an
     * empty GceClusterConfig is returned.
     */
    private GceClusterConfig getGceClusterConfig(DataprocRuntimeModel runtimeModel, HiveMetastoreModel metastore, JsonObject defaults) {
        GceClusterConfig.Builder builder = GceClusterConfig.newBuilder();
        // The static flag defaults to false. Only when it is true is the metastore's credentials
        // file read and its client_email used as the VM service account.
        boolean useServiceAccount = IWConf.getStaticConf().getBoolean("dataproc_use_svc_account", false);
        String serviceAccount = null;
        if (useServiceAccount) {
            JsonObject serviceCredentials = DataprocUtil.getServiceCredentials(metastore.getConfigurationModel().getServiceCredentialsPath());
            serviceAccount = serviceCredentials.getString("client_email");
        }
        if (runtimeModel.getDriverNodeType() != null && defaults != null && defaults.getJsonObject("gceClusterConfig") != null) {
            JsonObject gceClusterConfig = defaults.getJsonObject("gceClusterConfig");
            // A missing internalIpOnly entry in the defaults means internal IPs only.
            boolean useInternalIP = gceClusterConfig.getBoolean(INTERNAL_IP, true);
            HiveMetastoreConfigurationModel hiveMetastoreConfigurationModel = metastore.getConfigurationModel();
            Map<String, String> metadata = new HashMap<>();
            // Only string-valued entries of the defaults metadata are copied; numbers, booleans
            // and nested objects are skipped. The metadata object itself must exist in the
            // defaults.
            gceClusterConfig.getJsonObject("metadata").forEach(entry -> {
                if (entry.getValue() instanceof String) {
                    metadata.put(entry.getKey(), (String) entry.getValue());
                }
            });
            // The instance value joins project and instance name, so project p1 and instance hms
            // give p1:hms. getUsePrivateIp must be non-null for toString to work.
            if (hiveMetastoreConfigurationModel != null) {
                metadata.put(DB_ADMIN_PASSWORD_URI, EncryptionUtil.decryptPassword(hiveMetastoreConfigurationModel.getAdminPasswordUri()));
                metadata.put(DB_HIVE_PASSWORD_URI, EncryptionUtil.decryptPassword(hiveMetastoreConfigurationModel.getHivePasswordUri()));
                metadata.put(KMS_KEY_URI, hiveMetastoreConfigurationModel.getKmsKeyUri());
                metadata.put(HIVE_METASTORE_INSTANCE, this.projectId + ":" + hiveMetastoreConfigurationModel.getInstance());
                metadata.put(USE_CLOUD_SQL_PRIVATE_IP, hiveMetastoreConfigurationModel.getUsePrivateIp().toString());
            }
            // Both branches set the same scope, subnetwork, internal IP flag and metadata; the
            // service account is added only when a non-empty client_email was found. The builder
            // is changed in place, and the build() at the end of the method produces the returned
            // value.
            if (serviceAccount != null && !serviceAccount.isEmpty()) {
                builder.setServiceAccount(serviceAccount)
                        .addServiceAccountScopes("https://www.googleapis.com/auth/cloud-platform")
                        .setSubnetworkUri(runtimeModel.getClusterSubnetwork())
                        .setInternalIpOnly(useInternalIP)
                        .putAllMetadata(metadata)
                        .build();
            } else {
                builder.addServiceAccountScopes("https://www.googleapis.com/auth/cloud-platform")
                        .setSubnetworkUri(runtimeModel.getClusterSubnetwork())
                        .setInternalIpOnly(useInternalIP)
                        .putAllMetadata(metadata)
                        .build();
            }
            // Runtime tags are comma separated with all whitespace removed, so "web, db ,etl"
            // yields web, db and etl; String.split drops trailing empty segments.
            String networkTags = runtimeModel.getNetworkTags();
            if (networkTags != null && !networkTags.isEmpty()) {
                Arrays.stream(networkTags.split(",")).forEach(tag -> {
                    tag = tag.replaceAll("\\s", "");
                    builder.addTags(tag);
                });
            }
            // Tags from the defaults are appended after the runtime tags without removing
            // duplicates, and each element is cast to String.
            JsonArray defaultNetworkTags = gceClusterConfig.getJsonArray(PROPERTY_NETWORK_TAGS, new JsonArray());

            if (defaultNetworkTags != null && !defaultNetworkTags.isEmpty()) {
                defaultNetworkTags.forEach(tag -> builder.addTags((String) tag));
            }
        }
        return builder.build();
    }

    /**
     * Returns null when Kerberos is disabled or the runtime has no Kerberos section. Otherwise
     * both password URIs pass through EncryptionUtil.decryptPassword, while the TGT lifetime and
     * KMS key URI are used as stored.
     */
    public KerberosConfig getKerberosConfig(DataprocRuntimeModel runtimeModel) {
        KerberosConfig kerberosConfiguration = null;
        if (runtimeModel.getEnableKerberos() && runtimeModel.getKerberosConfig() != null) {
            kerberosConfiguration = KerberosConfig.newBuilder()
                    .setEnableKerberos(true)
                    .setTgtLifetimeHours(runtimeModel.getKerberosConfig().getTgtLifetimeHours())
                    .setKmsKeyUri(runtimeModel.getKerberosConfig().getKmsKeyUri())
                    .setRootPrincipalPasswordUri(EncryptionUtil.decryptPassword(runtimeModel.getKerberosConfig().getRootPrincipalPasswordUri()))
                    .setKdcDbKeyUri(EncryptionUtil.decryptPassword(runtimeModel.getKerberosConfig().getKdcDbUri()))
                    .build();
        }
        return kerberosConfiguration;
    }

    /**
     * Application path: the metastore comes from the environment template and is cast to
     * HiveMetastoreModel.
     */
    private SoftwareConfig getSoftwareConfig(Application application, JsonObject defaults, DataprocRuntimeModel runtimeModel) {
        HiveMetastoreModel metastore = (HiveMetastoreModel) application.getApplicationConfiguration().getEnvironmentTemplate().getMetastoreModel();
        return getSoftwareConfig(metastore, defaults, runtimeModel);
    }

    /**
     * Environment path: the metastore comes from a repository lookup of the given id.
     */
    private SoftwareConfig getSoftwareConfig(String environmentId, JsonObject defaults, DataprocRuntimeModel runtimeModel) {
        EnvironmentModel model = EnvironmentRepository.findOne(environmentId);
        HiveMetastoreModel metastore = ((HiveMetastoreModel) model.getMetastoreModel());
        return getSoftwareConfig(metastore, defaults, runtimeModel);
    }

    /**
     * Returns an empty SoftwareConfig when the defaults lack softwareConfig. Otherwise the
     * section's properties object must exist, and every field in it is read as a string.
     */
    private SoftwareConfig getSoftwareConfig(HiveMetastoreModel metastore, JsonObject defaults, DataprocRuntimeModel runtimeModel) {
        SoftwareConfig.Builder builder = SoftwareConfig.newBuilder();
        if (defaults != null && defaults.getJsonObject("softwareConfig") != null) {
            JsonObject softwareConfig = defaults.getJsonObject("softwareConfig");
            JsonObject properties = softwareConfig.getJsonObject("properties");
            Map<String, String> sparkConf = new HashMap<>(getDataProcSparkDefaults());
            Map<String, String> clusterProperties = new HashMap<>();
            for (String property : properties.fieldNames()) {
                clusterProperties.put(property, properties.getString(property));
            }
            // The warehouse directory always comes from the metastore and overrides any defaults
            // property with the same key.
            clusterProperties.put("hive:hive.metastore.warehouse.dir", metastore.getConfigurationModel().getWarehouseDir());
            // Spark defaults are added second, so on a shared key their value wins over both the
            // defaults entries and the warehouse entry.
            builder.putAllProperties(clusterProperties)
                    //TODO Check and add the essential spark properties
                    .putAllProperties(sparkConf);
            // The image version is set only when no custom image is used; getImageVersion chooses
            // its value.
            if (!runtimeModel.getUseCustomImageUri()) {
                builder.setImageVersion(getImageVersion(softwareConfig));
            }
        }
        return builder.build();
    }

    /**
     * Prefixes each Spark default from DataprocUtil with spark:, the key form Dataproc cluster
     * properties use, so spark.executor.memory becomes spark:spark.executor.memory. Without
     * runtime version properties the map is empty.
     */
    private Map<String, String> getDataProcSparkDefaults() {
        Map<String, String> sparkConf = new HashMap<>();
        RuntimeVersionProperties runtimeVersionProperties = runtimeModel.getRuntimeVersionProperties();
        Map<String, String> dataprocSparkDefaults = runtimeVersionProperties == null ? new HashMap<>() : DataprocUtil.getDataprocSparkDefaults(runtimeVersionProperties);
        for (Map.Entry<String, String> entry : dataprocSparkDefaults.entrySet()) {
            sparkConf.put("spark:" + entry.getKey(), entry.getValue());
        }
        return sparkConf;
    }

    /**
     * Prefers a non-empty runtime version from the runtime model; a null or empty one falls back
     * to the imageVersion string in softwareConfig.
     */
    private String getImageVersion(JsonObject softwareConfig) {
        RuntimeVersionProperties runtimeVersionProperties = runtimeModel.getRuntimeVersionProperties();
        if (runtimeVersionProperties != null) {
            String runtimeVersion = runtimeVersionProperties.getRuntimeVersion();
            if (runtimeVersion != null && !runtimeVersion.isEmpty()) {
                return runtimeVersion;
            }
        }
        return softwareConfig.getString("imageVersion");
    }

    /**
     * Returns null when there is no lifecycleConfig section. idleDeleteTtl is a string of whole
     * minutes converted to seconds, so "30" gives an 1800 second TTL; a missing or non-numeric
     * value makes parseInt throw.
     */
    private LifecycleConfig getLifeCycleConfig(JsonObject defaults) {
        LifecycleConfig lifecycleConfig = null;
        if (defaults != null && defaults.getJsonObject("lifecycleConfig") != null) {
            JsonObject lifecycleConfiguration = defaults.getJsonObject("lifecycleConfig");
            int autoDeleteTime = Integer.parseInt(lifecycleConfiguration.getString("idleDeleteTtl"));
            lifecycleConfig = LifecycleConfig.newBuilder()
                    .setIdleDeleteTtl(Duration.newBuilder().setSeconds(TimeUnit.MINUTES.toSeconds(autoDeleteTime)).build())
                    .build();
        }
        return lifecycleConfig;
    }

    /**
     * Extracts the config sub-object; dataprocDefaults must be non-null.
     */
    private JsonObject getClusterConfiguration(JsonObject dataprocDefaults) {
        return dataprocDefaults.getJsonObject("config");
    }

    /**
     * Destination init scripts come first in the list and the staging-bucket scripts added by
     * addInitScripts follow, each with a 600 second execution timeout. This list order is the
     * order passed to the cluster config.
     */
    private List<NodeInitializationAction> getClusterInitScripts() {
        List<String> initActions = JobDispatcherUtils.getDestinationInitScripts(Platform.gcp, ComputeType.dataproc);
        List<NodeInitializationAction> actions = new ArrayList<>();
        for (String initPath : initActions) {
            NodeInitializationAction initializationAction = NodeInitializationAction.newBuilder()
                    .setExecutableFile(initPath)
                    .setExecutionTimeout(Duration.newBuilder()
                            .setSeconds(600).build())
                    .build();
            actions.add(initializationAction);
        }
        addInitScripts(actions);
        return actions;
    }

    private void addInitScripts(List<NodeInitializationAction> actions) {
        for (String remotePath : PathUtil.getAllValues(PathUtil.getInitScriptsRemoteLocalMapping(JobDispatcherUtils.getSourceInitScripts(Platform.gcp, ComputeType.dataproc)))) {
            remotePath = DataLakeUtils.addSchemeIfNotPresent(runtimeModel.getStagingBucket() + remotePath, "gs://");
            NodeInitializationAction initializationAction = NodeInitializationAction.newBuilder()
                    .setExecutableFile(remotePath)
                    .setExecutionTimeout(Duration.newBuilder()
                            .setSeconds(600).build())
                    .build();
            actions.add(initializationAction);
        }
    }

    /**
     * Returns the same field as getClusterConfig, which is null before generateClusterConfig.
     */
    public ClusterConfig getClusterInfo() {
        return clusterConfig;
    }

    @Override
    public ValidationContext validate() {
        build();
        ValidationContext vc = new ValidationContext();
        vc.addAll(super.validate());
        if (getClusterInfo() == null) {
            vc.addError(ValidationErrorLevel.ERROR, "cluster configurations cannot be null");
        }
        return vc;
    }

    /**
     * Returns the live map, so changes made by callers are shared with this instance.
     */
    public Map<String, Object> getAdditionalClusterConfigurations() {
        return additionalClusterConfigurations;
    }

    public ComputeEngineModel getDataprocComputeEngineModel() {
        return dataprocComputeEngineModel;
    }

    /**
     * Getters for the constant keys and names declared as fields.
     */
    public String getDB_ADMIN_PASSWORD_URI() {
        return DB_ADMIN_PASSWORD_URI;
    }

    public String getDB_HIVE_PASSWORD_URI() {
        return DB_HIVE_PASSWORD_URI;
    }

    public String getKMS_KEY_URI() {
        return KMS_KEY_URI;
    }

    public String getHIVE_METASTORE_INSTANCE() {
        return HIVE_METASTORE_INSTANCE;
    }

    public String getUSE_CLOUD_SQL_PRIVATE_IP() {
        return USE_CLOUD_SQL_PRIVATE_IP;
    }

    /**
     * Null before the first generateClusterConfig call.
     */
    public JsonObject getDataprocClusterConfigDefaults() {
        return dataprocClusterConfigDefaults;
    }

    public ClusterConfig getClusterConfig() {
        return clusterConfig;
    }

    public String getDISK_SIZE() {
        return DISK_SIZE;
    }

    public String getDISK_TYPE() {
        return DISK_TYPE;
    }

    public String getINTERNAL_IP() {
        return INTERNAL_IP;
    }

    public String getPROPERTY_NETWORK_TAGS() {
        return PROPERTY_NETWORK_TAGS;
    }

    /**
     * Values taken from the connection model during construction.
     */
    public String getProjectId() {
        return projectId;
    }

    public String getRegion() {
        return region;
    }

    public String getSPARK_CONF_USER_CLASSPATH_EXECUTOR() {
        return SPARK_CONF_USER_CLASSPATH_EXECUTOR;
    }

    public String getSPARK_CONF_USER_CLASSPATH_DRIVER() {
        return SPARK_CONF_USER_CLASSPATH_DRIVER;
    }

    public String getSPARK_CONF_WRITE_LEGACY_FORMAT() {
        return SPARK_CONF_WRITE_LEGACY_FORMAT;
    }

    public DataprocRuntimeModel getRuntimeModel() {
        return runtimeModel;
    }
}
