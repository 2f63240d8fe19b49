/*
 * Turns a stored Databricks compute engine model into a ClusterInfoDTO request for creating or
 * reusing a cluster, and validates that request. The constructors record the model, a connection
 * configuration built from its connection model, and its launch strategy. init then builds the DTO
 * from the runtime model, from platform defaults read through DatabricksClusterUtil, and from the
 * environment's platform. It also appends more DBFS init scripts and, when an existing cluster id
 * is set, points the DTO at that cluster. clusterInfo stays null until init runs, so addSparkConf,
 * updateClusterId and getClusterInfo depend on init being called first.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.google.common.base.Preconditions;
import com.level11data.databricks.client.entities.clusters.AutoScaleDTO;
import com.level11data.databricks.client.entities.clusters.AwsAttributesDTO;
import com.level11data.databricks.client.entities.clusters.ClusterInfoDTO;
import com.level11data.databricks.client.entities.clusters.DbfsStorageInfoDTO;
import com.level11data.databricks.client.entities.clusters.InitScriptDTO;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksClusterUtil;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.ClusterMode;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksRuntimeModel;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksClusterConfiguration extends ClusterConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DatabricksClusterConfiguration.class);
    private final ComputeEngineModel databricksComputeEngine;
    /**
     * Assigned by init and then changed in place by addSparkConf and updateClusterId; it is null
     * before init.
     */
    private ClusterInfoDTO clusterInfo;

    /**
     * Registers ComputeType.databricks; the connection configuration is created here but not
     * built.
     */
    public DatabricksClusterConfiguration(DatabricksComputeEngineModel databricksComputeEngineConfigurationModel) {
        super(ComputeType.databricks);
        this.databricksComputeEngine = databricksComputeEngineConfigurationModel;
        this.clusterConnectionConfiguration = new DatabricksClusterConnectionConfiguration(databricksComputeEngineConfigurationModel.getConfigurationModel().getConnection());
        this.launchStrategy = databricksComputeEngine.getLaunchStrategy();
    }

    /**
     * Same as the other constructor but registers ComputeType.databricksInteractive;
     * generateNewClusterInfoDTO later reads the runtime from whichever model type was passed.
     */
    public DatabricksClusterConfiguration(DatabricksInteractiveComputeEngineModel databricksComputeEngineConfigurationModel) {
        super(ComputeType.databricksInteractive);
        this.databricksComputeEngine = databricksComputeEngineConfigurationModel;
        this.clusterConnectionConfiguration = new DatabricksClusterConnectionConfiguration(databricksComputeEngineConfigurationModel.getConfigurationModel().getConnection());
        this.launchStrategy = databricksComputeEngine.getLaunchStrategy();
    }

    public Platform getPlatform() {
        // Queries EnvironmentRepository on every call, so init performs several lookups: one in
        // generateNewClusterInfoDTO plus one per getPlatform call.
        final EnvironmentModel environment = EnvironmentRepository.findOne(databricksComputeEngine.getEnvironmentId().toHexString());
        return environment.getPlatform();
    }

    @Override
    public DatabricksClusterConfiguration build() {
        return this;
    }

    /**
     * generateNewClusterInfoDTO must run first because it assigns clusterInfo, which
     * resolveEnvVariablesInInitScripts skips when null and updateClusterId dereferences.
     */
    public void init() {
        generateNewClusterInfoDTO();
        resolveEnvVariablesInInitScripts();
        updateClusterId();
    }

    /**
     * Adds or replaces one Spark setting; since it runs after init, it wins over the defaults
     * applied there for the same key.
     */
    public void addSparkConf(String key, String value) {
        if(clusterInfo.SparkConf == null) {
            this.clusterInfo.SparkConf = new HashMap<>();
        }
        this.clusterInfo.SparkConf.put(key, value);
    }

    /**
     * When no existing cluster id is set, ClusterId is left as generated, so the DTO describes a
     * new cluster.
     */
    public void updateClusterId() {
        if(this.existingClusterId != null) {
            this.clusterInfo.ClusterId = existingClusterId;
        }
    }

    private void generateNewClusterInfoDTO() {

        final ClusterInfoDTO clusterInfoDTO = new ClusterInfoDTO();
        final DatabricksRuntimeModel runtimeModel;
        // Both supported model types keep the runtime model under their configuration model; any
        // other ComputeEngineModel subtype is rejected with IWException.
        if(databricksComputeEngine instanceof DatabricksComputeEngineModel) {
            runtimeModel = ((DatabricksComputeEngineModel) databricksComputeEngine).getConfigurationModel().getRuntime();
        } else if(databricksComputeEngine instanceof DatabricksInteractiveComputeEngineModel) {
            runtimeModel = ((DatabricksInteractiveComputeEngineModel) databricksComputeEngine).getConfigurationModel().getRuntime();
        } else{
            throw new IWException(String.format("Invalid model class: %s", databricksComputeEngine.getClass().getName()));
        }
        final EnvironmentModel environment = EnvironmentRepository.findOne(databricksComputeEngine.getEnvironmentId().toHexString());
        // Fails with a NullPointerException naming the hex id when the environment record is
        // missing.
        Preconditions.checkNotNull(environment, "Environment with id: %s not found in the metadata", databricksComputeEngine.getEnvironmentId().toHexString());

        JsonObject databricksDefaults = DatabricksClusterUtil.getDatabricksDefaults(environment.getPlatform());

        clusterInfoDTO.SparkVersionKey = getSparkRuntimeVersion(runtimeModel, databricksDefaults);
        // A null UseInstancePool counts as false. With a pool, only InstancePoolId is set;
        // otherwise the worker and driver node types are copied and the pool id stays null, which
        // matches the exclusivity check in validate.
        if (runtimeModel.getUseInstancePool() != null && runtimeModel.getUseInstancePool()) {
            String instancePoolId = runtimeModel.getInstancePoolId();
            if(instancePoolId == null || StringUtils.isEmpty(instancePoolId)) {
                throw new IWException("Instance pool id has not been defined");
            }
            clusterInfoDTO.InstancePoolId = instancePoolId;
        } else {
            clusterInfoDTO.NodeTypeId = runtimeModel.getWorkerNodeType();
            clusterInfoDTO.DriverNodeTypeId = runtimeModel.getDriverNodeType();
        }

        // Autoscale bounds replace a fixed worker count, so NumWorkers stays null here; validate
        // accepts that only because AutoScale is set.
        if (runtimeModel.getAutoScaleModel() != null) {
            AutoScaleDTO autoScaleDTO = new AutoScaleDTO();
            autoScaleDTO.MinWorkers = runtimeModel.getAutoScaleModel().getMinWorkerNodes();
            autoScaleDTO.MaxWorkers = runtimeModel.getAutoScaleModel().getMaxWorkerNodes();
            clusterInfoDTO.AutoScale = autoScaleDTO;
        } else {
            clusterInfoDTO.NumWorkers = runtimeModel.getNumWorkerNodes();
        }

        clusterInfoDTO.InitScripts = getClusterInitScripts();

        // AWS attributes come only from the aws_attributes object in the platform defaults; on
        // other platforms, or when that object is absent, AwsAttributes stays unset.
        if(environment.getPlatform().equals(Platform.aws)) {
            final JsonObject defaultAWSAttributes = databricksDefaults.getJsonObject("aws_attributes");
            if(defaultAWSAttributes != null) {
                clusterInfoDTO.AwsAttributes = defaultAWSAttributes.mapTo(AwsAttributesDTO.class);
            }
        }

        clusterInfoDTO.AutoTerminationMinutes = runtimeModel.getIdleTerminationTimeout();
        // The DTO is round-tripped through JSON so the cluster-mode object can be merged over it.
        // mergeIn with deep set to true merges nested objects key by key, and values from the
        // cluster-mode config replace those already present. The merged result is mapped back to a
        // new ClusterInfoDTO.
        final JsonObject clusterInfoObj = new JsonObject(clusterInfoDTO.toString());
        final JsonObject clusterConfigs = this.getClusterConfigs(runtimeModel, databricksDefaults);
        clusterInfoObj.mergeIn(clusterConfigs, true);

        this.clusterInfo = clusterInfoObj.mapTo(ClusterInfoDTO.class);
        // The py4j install script is kept only when the runtime properties name Spark "3.x". With
        // no properties, or any other Spark value, every init script whose DBFS destination
        // contains databricks_py4j_install is removed.
        if(runtimeModel.getRuntimeVersionProperties() == null || !"3.x".equals(runtimeModel.getRuntimeVersionProperties().getSpark())) {
            clusterInfo.InitScripts.removeIf( InitScriptDTO -> InitScriptDTO.DBFS.Destination.contains("databricks_py4j_install"));
        }
        // Always overriding the spark conf from the default configs
        if(runtimeModel.getRuntimeVersionProperties() != null) {
            // This runs after the cluster-mode merge, so for equal keys these runtime and platform
            // defaults replace the merged values.
            clusterInfo.SparkConf.putAll( DatabricksClusterUtil.getDatabricksSparkConfDefaults(runtimeModel.getRuntimeVersionProperties(), environment.getPlatform()));
        }
    }

    /**
     * Picks the Spark version key in this order: the model's ML runtime version when ML support is
     * on and that version is non-null; then its non-empty runtime version; then the
     * ml_runtime_version or runtime_version key from the defaults. The getString fallback is the
     * local variable, which holds the literal only when runtime properties are absent. For
     * example, no properties, ML support off and no runtime_version key yields "5.5.x-scala2.11".
     * When properties exist but give no usable version, their own null or empty value becomes the
     * fallback.
     */
    private String getSparkRuntimeVersion(DatabricksRuntimeModel runtimeModel, JsonObject dbDefaults) {
        String runtimeVersion = "5.5.x-scala2.11";
        String mlruntimeVersion = "5.5.x-cpu-ml-scala2.11";
        RuntimeVersionProperties runtimeVersionProperties = runtimeModel.getRuntimeVersionProperties();
        if(runtimeVersionProperties != null) {
            runtimeVersion = runtimeVersionProperties.getRuntimeVersion();
            mlruntimeVersion = runtimeVersionProperties.getMlRuntimeVersion();

            if (runtimeModel.getMlSupport() != null && runtimeModel.getMlSupport() && mlruntimeVersion != null) {
                return mlruntimeVersion;
            }
            if(runtimeVersion != null && !runtimeVersion.isEmpty()){
                return runtimeVersion;
            }
        }

        if(runtimeModel.getMlSupport() != null && runtimeModel.getMlSupport())
            return dbDefaults.getString("ml_runtime_version", mlruntimeVersion);
        return dbDefaults.getString("runtime_version", runtimeVersion);
    }

    private List<InitScriptDTO> getClusterInitScripts () {
        List<InitScriptDTO> initScriptDTOS = new ArrayList<>();
        // Produces one DBFS init script entry per destination path for the platform;
        // ComputeType.databricks is used here even for interactive engines.
        for (String scriptPath : JobDispatcherUtils.getDestinationInitScripts(getPlatform(), ComputeType.databricks)) {
            InitScriptDTO initScriptDTO = new InitScriptDTO();
            DbfsStorageInfoDTO dbfsStorageInfoDTO  = new DbfsStorageInfoDTO();
            dbfsStorageInfoDTO.Destination = scriptPath;
            initScriptDTO.DBFS = dbfsStorageInfoDTO;
            initScriptDTOS.add(initScriptDTO);
        }
        return initScriptDTOS;
    }

    private JsonObject getClusterConfigs(DatabricksRuntimeModel runtimeModel, JsonObject dbDefaults){

        // Only standard and high_concurrency are accepted; each selects the same-named object
        // under cluster_modes in the defaults.
        final JsonObject clusterModes = dbDefaults.getJsonObject("cluster_modes");
        if(runtimeModel.getClusterMode().equals(ClusterMode.standard)){
            return clusterModes.getJsonObject(ClusterMode.standard.name());

        }else if(runtimeModel.getClusterMode().equals(ClusterMode.high_concurrency)){
            return clusterModes.getJsonObject(ClusterMode.high_concurrency.name());

        }else{
            throw new IWException("Cluster mode " + runtimeModel.getClusterMode().name() + " not supported");
        }
    }

    private void resolveEnvVariablesInInitScripts() {
        // Does nothing if init has not yet produced clusterInfo. Otherwise it maps the platform's
        // source init scripts to pairs with PathUtil and appends one DBFS entry per value from
        // getAllValues, after the scripts already in the list.
        if (this.clusterInfo != null) {
            final List<String> remoteSourceInitScripts = JobDispatcherUtils.getSourceInitScripts(getPlatform(), ComputeType.databricks);
            final List<Pair<String, String>> initScriptsRemoteLocalMapping = PathUtil.getInitScriptsRemoteLocalMapping(remoteSourceInitScripts);
            final List<String> remotePaths = PathUtil.getAllValues(initScriptsRemoteLocalMapping);
            remotePaths.forEach(remotePath -> {
                InitScriptDTO initScriptDTO = new InitScriptDTO();
                DbfsStorageInfoDTO dbfsStorageInfoDTO  = new DbfsStorageInfoDTO();
                dbfsStorageInfoDTO.Destination = "dbfs:///" + remotePath;
                initScriptDTO.DBFS = dbfsStorageInfoDTO;
                this.clusterInfo.InitScripts.add(initScriptDTO);
            });
        }
    }

    public ClusterInfoDTO getClusterInfo() {
        return clusterInfo;
    }

    @Override
    public ValidationContext validate() {
        build();
        ValidationContext vc = new ValidationContext();
        vc.addAll(super.validate());
        if (this.clusterInfo == null) {
            vc.addError(ValidationErrorLevel.ERROR, "cluster configurations cannot be null");
        } else if (this.isNewCluster()) {
            // A worker count below one is allowed only with autoscale. For example, NumWorkers 0
            // with AutoScale null is an error, while NumWorkers null with AutoScale set passes.
            if(this.clusterInfo.NumWorkers == null || this.clusterInfo.NumWorkers < 1) {
                if(this.clusterInfo.AutoScale == null) {
                    vc.addError(ValidationErrorLevel.ERROR, "autoscale or num workers are not provided");
                }
            }

            // Together with the next check, this requires exactly one of pool id and node type.
            if(this.clusterInfo.InstancePoolId == null && this.clusterInfo.NodeTypeId == null) {
                vc.addError(ValidationErrorLevel.ERROR, "Instance pool id or node type id not provided");
            }

            if(clusterInfo.InstancePoolId != null && clusterInfo.NodeTypeId != null) {
                vc.addError(ValidationErrorLevel.ERROR, "Instance pool id and Worker node type cannot be used together");
            }

            if(clusterInfo.SparkVersionKey == null) {
                vc.addError(ValidationErrorLevel.ERROR, "Spark runtime version not provided");
            }

            // Each autoscale bound must be present and at least one; the two bounds are checked
            // independently.
            if(this.clusterInfo.AutoScale != null) {
                if(clusterInfo.AutoScale.MinWorkers == null || clusterInfo.AutoScale.MinWorkers < 1) {
                    vc.addError(ValidationErrorLevel.ERROR, "Autoscale min workers not provided");
                }
                if(clusterInfo.AutoScale.MaxWorkers == null || clusterInfo.AutoScale.MaxWorkers < 1) {
                    vc.addError(ValidationErrorLevel.ERROR, "Autoscale max workers not provided");
                }
            }

            if(clusterInfo.TerminatedTime != null && clusterInfo.TerminatedTime < 0) {
                vc.addError(ValidationErrorLevel.ERROR, "Invalid terminated time");
            }
        } else if(existingClusterId.equals("")) {
            vc.addError(ValidationErrorLevel.ERROR, "Existing cluster id cannot be empty or null");
        }
        return vc;
    }

    public ComputeEngineModel getDatabricksComputeEngine() {
        return databricksComputeEngine;
    }
}
