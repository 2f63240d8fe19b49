/*
 * Turns an EMR batch or interactive compute-engine model into an EMRClusterInfoDTO that describes
 * the cluster to launch. The constructors resolve the S3 credentials, fall back to the
 * environment's Hive metastore keys when both are absent, decrypt them once, and build the
 * connection configuration. init() must run before getClusterInfo or addSparkConf are used. It
 * loads the EMR defaults JSON and fills a new DTO from the runtime model and those defaults:
 * nodes, Kerberos, roles, network, release and scripts, metastore and Spark settings. It then
 * appends staging-bucket init scripts and applies any existing cluster id. The generator methods
 * share the defaults loaded during init.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.utils.DataLakeUtils;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.AutoScaleModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRRuntimeModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRSecurityConfigModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.TaskNodeAutoScaleModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreModel;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRClusterConfiguration extends ClusterConfiguration {
	private static final Logger log = LoggerFactory.getLogger(EMRClusterConfiguration.class);

	/**
	 * Never written by this class; its getter returns the live map, so callers fill it in place.
	 */
	private final Map<String, Object> additionalClusterConfigurations = new HashMap<>();
	private final ComputeEngineModel emrComputeEngineModel;
	private final EMRRuntimeModel runtimeModel;
	/**
	 * Stays null until init() runs.
	 */
	private EMRClusterInfoDTO clusterInfo;
	/**
	 * Loaded at the start of generateNewClusterInfoDTO; every generator reads it, so none of them
	 * may run before it is set.
	 */
	private JsonObject emrClusterConfigDefaults;


	public EMRClusterConfiguration(EMRComputeEngineModel emrComputeEngineModel) {
		super(ComputeType.emr);
		this.emrComputeEngineModel = emrComputeEngineModel;
		EMRComputeConnectionModel emrComputeConnectionModel = emrComputeEngineModel.getConfigurationModel().getConnection();
		// Must run after the model field is set, because it reads the environment id from it. It
		// must also run before the decrypt step, so that keys copied from the metastore get
		// decrypted too.
		this.updateConnectionDetails(emrComputeConnectionModel);
		// The flag marks a connection model that already holds plaintext keys. It is set on the
		// shared model itself, so a second configuration built from the same model skips
		// decrypting the keys a second time.
		if (!emrComputeConnectionModel.getIsCredentialSet()) {
			emrComputeConnectionModel.setAccessKey(EncryptionUtil.decryptPassword(emrComputeConnectionModel.getAccessKey()));
			emrComputeConnectionModel.setSecretKey(EncryptionUtil.decryptPassword(emrComputeConnectionModel.getSecretKey()));
			emrComputeConnectionModel.setIsCredentialSet(true);
		}
		this.clusterConnectionConfiguration = new EMRClusterConnectionConfiguration(emrComputeConnectionModel.getAccessKey(), emrComputeConnectionModel.getSecretKey(), emrComputeConnectionModel.getRegion());
		this.launchStrategy = emrComputeEngineModel.getLaunchStrategy();
		runtimeModel = emrComputeEngineModel.getConfigurationModel().getRuntime();
	}

	/**
	 * Same steps as the batch constructor, but with the emrInteractive compute type; the two types
	 * later differ in how the cluster name is formed.
	 */
	public EMRClusterConfiguration(EMRInteractiveComputeEngineModel emrComputeEngineModel) {
		super(ComputeType.emrInteractive);
		this.emrComputeEngineModel = emrComputeEngineModel;
		EMRComputeConnectionModel emrComputeConnectionModel = emrComputeEngineModel.getConfigurationModel().getConnection();
		this.updateConnectionDetails(emrComputeConnectionModel);
		if (!emrComputeConnectionModel.getIsCredentialSet()) {
			emrComputeConnectionModel.setAccessKey(EncryptionUtil.decryptPassword(emrComputeConnectionModel.getAccessKey()));
			emrComputeConnectionModel.setSecretKey(EncryptionUtil.decryptPassword(emrComputeConnectionModel.getSecretKey()));
			emrComputeConnectionModel.setIsCredentialSet(true);
		}
		this.clusterConnectionConfiguration = new EMRClusterConnectionConfiguration(emrComputeConnectionModel.getAccessKey(), emrComputeConnectionModel.getSecretKey(), emrComputeConnectionModel.getRegion());
		this.launchStrategy = emrComputeEngineModel.getLaunchStrategy();
		runtimeModel = emrComputeEngineModel.getConfigurationModel().getRuntime();
	}

	/**
	 * Writes to the runtime model. It only affects the DTO if called before init(), which copies
	 * the flag into DisableAutoTerminate.
	 */
	protected void setDisableAutoTerminate(Boolean flag) {
		runtimeModel.setDisableAutoTerminate(flag);
	}

	/**
	 * The fallback applies only when both keys are null. If just one is missing, nothing is
	 * filled. The region is copied only when it is absent. The cast requires the environment's
	 * metastore to be a HiveMetastoreModel.
	 */
	private void updateConnectionDetails(EMRComputeConnectionModel computeConnectionModel) {
		if (computeConnectionModel.getAccessKey() == null && computeConnectionModel.getSecretKey() == null) {
			EnvironmentModel environmentModel = EnvironmentRepository.findOne(this.emrComputeEngineModel.getEnvironmentId().toHexString());
			log.info("Updating S3 access credentials for the compute");
			computeConnectionModel.setAccessKey(((HiveMetastoreModel)environmentModel.getMetastoreModel()).
					getConfigurationModel().getAccessKey());
			computeConnectionModel.setSecretKey(((HiveMetastoreModel)environmentModel.getMetastoreModel()).
					getConfigurationModel().getSecretKey());
			if (computeConnectionModel.getRegion() == null) {
				computeConnectionModel.setRegion(((HiveMetastoreModel) environmentModel.getMetastoreModel()).
						getConfigurationModel().getRegion());
			}
		}
	}
	/**
	 * Returns this same instance, with no copy and no validation.
	 */
	@Override
	public EMRClusterConfiguration build() {
		return this;
	}

	/**
	 * Order matters. The DTO must exist before init scripts are appended to its InitScripts list,
	 * and the cluster id is applied last onto that finished DTO.
	 */
	public void init() {
		generateNewClusterInfoDTO();
		resolveEnvVariablesInInitScripts();
		updateClusterId();
	}

	/**
	 * Requires init() first; while clusterInfo is null this throws a NullPointerException. A key
	 * that already exists is overwritten.
	 */
	public void addSparkConf(String key, String value) {
		if (clusterInfo.SparkConf == null) {
			clusterInfo.SparkConf = new HashMap<>();
		}
		clusterInfo.SparkConf.put(key, value);
	}

	public void updateClusterId(){
		// Reuses an existing cluster id when the base class has one; otherwise ClusterId keeps the
		// DTO's default.
		if(this.existingClusterId != null) {
			clusterInfo.ClusterId = this.existingClusterId;
		}
	}

	private void generateNewClusterInfoDTO() {
		EMRClusterInfoDTO clusterInfoDTO = new EMRClusterInfoDTO();
		emrClusterConfigDefaults = EMRUtil.getEMRDefaults();
		// Five random letters or digits, lowercased for batch names. For example, a defaults
		// clusterName of "iw" and "Ab3xZ" give "iw-batch-ab3xz". Interactive names use the model's
		// hex id instead, so they stay the same for the same model.
		String generatedString = RandomStringUtils.random(5, true, true);

		if (emrComputeEngineModel instanceof EMRComputeEngineModel) {
			clusterInfoDTO.ClusterName = emrClusterConfigDefaults.getString("clusterName") + "-batch-" + generatedString.toLowerCase();
		} else if (emrComputeEngineModel instanceof EMRInteractiveComputeEngineModel) {
			clusterInfoDTO.ClusterName = emrClusterConfigDefaults.getString("clusterName") + "-interactive-" + emrComputeEngineModel.getId().toHexString();
		} else {
			throw new RuntimeException(String.format("Invalid model class: %s", emrComputeEngineModel.getClass().getName()));
		}

		// Every generator reads emrClusterConfigDefaults, which was set above, so they must come
		// after it.
		generateNodeDetails(clusterInfoDTO);
		generateKerberosDetails(clusterInfoDTO);
		generateRoleInfoDetails(clusterInfoDTO);
		generateNetworkDetails(clusterInfoDTO);
		generateMiscClusterDetails(clusterInfoDTO);
		generateMetastoreDTO(clusterInfoDTO);

		updateSparkConfigs(clusterInfoDTO);
		// Assigned only once the DTO is complete, so an exception in any generator leaves the
		// previous clusterInfo in place.
		clusterInfo = clusterInfoDTO;
	}

	private void updateSparkConfigs(EMRClusterInfoDTO clusterInfoDTO) {
		if (clusterInfoDTO.SparkConf == null) {
			clusterInfoDTO.SparkConf = new HashMap<>();
		}
		// Values from the defaults JSON are stringified, e.g. 4 becomes "4". A missing sparkConf
		// object yields no entries, but a missing softwareConfig throws.
		emrClusterConfigDefaults.getJsonObject("softwareConfig").getJsonObject("sparkConf", new JsonObject()).getMap().
				forEach((key, value) -> clusterInfoDTO.SparkConf.put(key, String.valueOf(value)));
		
		// Runtime-specific defaults are added after the JSON ones, so they win on any key the two
		// share.
		clusterInfoDTO.SparkConf.putAll(getEMRSparkDefaults());
		
		if (clusterInfoDTO.SparkExportConf == null) {
			clusterInfoDTO.SparkExportConf = new HashMap<>();
		}
		// Export settings come only from the defaults JSON, with no runtime-specific layer.
		emrClusterConfigDefaults.getJsonObject("softwareConfig").getJsonObject("sparkExportConf", new JsonObject()).getMap().
				forEach((key, value) -> clusterInfoDTO.SparkExportConf.put(key, String.valueOf(value)));
	}

	/**
	 * A non-empty runtime version from the model is used as the release label. A null or empty one
	 * falls back to softwareConfig.releaseLabel in the defaults.
	 */
	private String getReleaseLabel() {
		RuntimeVersionProperties runtimeVersionProperties = this.runtimeModel.getRuntimeVersionProperties();
		if (runtimeVersionProperties != null) {
			String runtimeVersion = runtimeVersionProperties.getRuntimeVersion();
			if (runtimeVersion != null && !runtimeVersion.isEmpty()) {
				return runtimeVersion;
			}
		}
		return emrClusterConfigDefaults.getJsonObject("softwareConfig").getString("releaseLabel");
	}

	private Map<String, String> getEMRSparkDefaults() {
		Map<String, String> sparkConf = new HashMap<>();
		RuntimeVersionProperties runtimeVersionProperties = this.runtimeModel.getRuntimeVersionProperties();
		// Without runtime version properties there are no extra Spark defaults to add.
		Map<String, String> emrSparkDefaults = runtimeVersionProperties == null ? new HashMap<>() : EMRUtil.getEMRSparkDefaults(runtimeVersionProperties);
		for(Map.Entry<String, String> entry : emrSparkDefaults.entrySet()) {
			// Each key gets a "spark:" prefix, e.g. spark.executor.memory becomes
			// spark:spark.executor.memory.
			sparkConf.put("spark:"+entry.getKey(), entry.getValue());
		}
		return sparkConf;
	}

	private void generateMiscClusterDetails(EMRClusterInfoDTO clusterInfoDTO) {
		clusterInfoDTO.Release = getReleaseLabel();
		clusterInfoDTO.InitScripts = getClusterInitScripts();
		clusterInfoDTO.DisableAutoTerminate = runtimeModel.getDisableAutoTerminate();
		// getInteger yields null when the concurrency key is absent. A missing softwareConfig or
		// steps object throws instead.
		clusterInfoDTO.ConcurrencyLevel = emrClusterConfigDefaults.getJsonObject("softwareConfig").getJsonObject("steps").getInteger("concurrency");
		clusterInfoDTO.Applications = emrClusterConfigDefaults.getJsonObject("softwareConfig").getJsonArray("applications").getList();
		clusterInfoDTO.LogUrl = "s3://" + runtimeModel.getStagingBucketName() + "/logs/";
	}

	private void generateNodeDetails(EMRClusterInfoDTO clusterInfoDTO) {
		clusterInfoDTO.NodeTypeId = runtimeModel.getWorkerNodeType();
		clusterInfoDTO.DriverNodeTypeId = runtimeModel.getDriverNodeType();
		// Setting autoscale details
		if (runtimeModel.getEnableAutoScale() && runtimeModel.getAutoScaleModel() != null) {
			AutoScaleModel autoScaleDTO = new AutoScaleModel();
			autoScaleDTO.setMinWorkerNodes(runtimeModel.getAutoScaleModel().getMinWorkerNodes());
			autoScaleDTO.setMaxWorkerNodes(runtimeModel.getAutoScaleModel().getMaxWorkerNodes());
			clusterInfoDTO.AutoScale = autoScaleDTO;
			if (runtimeModel.getEnableTaskNodeAutoScale() && runtimeModel.getTaskNodeAutoScaleModel() != null) {
				TaskNodeAutoScaleModel taskNodeAutoScaleDTO = new TaskNodeAutoScaleModel();
				clusterInfoDTO.NumTaskNodes = runtimeModel.getTaskNodeAutoScaleModel().getMaxTaskNodes();
				taskNodeAutoScaleDTO.setMinTaskNodes(runtimeModel.getTaskNodeAutoScaleModel().getMinTaskNodes());
				taskNodeAutoScaleDTO.setMaxTaskNodes(runtimeModel.getTaskNodeAutoScaleModel().getMaxTaskNodes());
				clusterInfoDTO.TaskNodeAutoScale = taskNodeAutoScaleDTO;
			} else {
				clusterInfoDTO.NumTaskNodes = runtimeModel.getNumTaskNodes();
			}
			clusterInfoDTO.MaxAllowedWorkers = runtimeModel.getMaxAllowedWorkers();
		} else {
			clusterInfoDTO.NumWorkerNodes = runtimeModel.getNumWorkerNodes();
			// MaxAllowedWorkers is set in both branches, so it is present whether or not
			// autoscaling is on.
			clusterInfoDTO.MaxAllowedWorkers = runtimeModel.getMaxAllowedWorkers();
		}
		// Filled from the rootVolumeSize key of hardwareConfig in the defaults.
		clusterInfoDTO.ClusterMemoryMb = emrClusterConfigDefaults.getJsonObject("hardwareConfig").getInteger("rootVolumeSize");
	}

	private void generateKerberosDetails(EMRClusterInfoDTO clusterInfoDTO) {
		// The security configuration name is set only when security is enabled. Realm and KDC
		// admin password are also set only when Kerberos is enabled inside it.
		if(runtimeModel.getEnableSecurityConfiguration()) {
			EMRSecurityConfigModel securityConfigModel = runtimeModel.getSecurityConfigModel();
			clusterInfoDTO.SecurityConfigurationName = securityConfigModel.getSecurityConfigurationName();
			if(securityConfigModel.getEnableKerberos()) {
				clusterInfoDTO.Realm = securityConfigModel.getKerberosConfig().getRealm();
				clusterInfoDTO.KdcAdminPassword = securityConfigModel.getKerberosConfig().getKdcAdminPassword();
			}
		}
	}

	private void generateNetworkDetails(EMRClusterInfoDTO clusterInfoDTO) {
		clusterInfoDTO.VPC = this.runtimeModel.getClusterVpc();
		clusterInfoDTO.SubnetId = this.runtimeModel.getClusterSubnetId();
		clusterInfoDTO.SshKey = this.runtimeModel.getSshKey();
	}

	private void generateRoleInfoDetails(EMRClusterInfoDTO clusterInfoDTO) {
		// All three role names come from the securityConfig section of the defaults, not from the
		// runtime model.
		clusterInfoDTO.EMRRole = emrClusterConfigDefaults.getJsonObject("securityConfig").getString("emrRole");
		clusterInfoDTO.Ec2InstanceProfileRole = emrClusterConfigDefaults.getJsonObject("securityConfig").getString("ec2InstanceProfile");
		clusterInfoDTO.AutoScalingRole = emrClusterConfigDefaults.getJsonObject("securityConfig").getString("autoScalingRole");
	}

	private void generateMetastoreDTO(EMRClusterInfoDTO clusterInfoDTO) {

		// Looks up the environment again and casts its metastore to HiveMetastoreModel. The fields
		// are copied into a new configuration object rather than sharing the stored one.
		EnvironmentModel model = EnvironmentRepository.findOne(emrComputeEngineModel.getEnvironmentId()
				.toHexString());
		HiveMetastoreModel metastore = (HiveMetastoreModel) model.getMetastoreModel();

		clusterInfoDTO.MetastoreConfigurationModel = new HiveMetastoreConfigurationModel();
		clusterInfoDTO.MetastoreConfigurationModel.setConnectionUrl(metastore.getConfigurationModel().getConnectionUrl());
		clusterInfoDTO.MetastoreConfigurationModel.setDriverName(metastore.getConfigurationModel().getDriverName());
		clusterInfoDTO.MetastoreConfigurationModel.setUserName(metastore.getConfigurationModel().getUserName());
		clusterInfoDTO.MetastoreConfigurationModel.setPassword(metastore.getConfigurationModel().getPassword());
		clusterInfoDTO.MetastoreConfigurationModel.setVersion(metastore.getConfigurationModel().getVersion());
		clusterInfoDTO.MetastoreConfigurationModel.setWarehouseLocation(metastore.getConfigurationModel().getWarehouseLocation());
	}

	public EMRClusterInfoDTO getClusterInfo() {
		return clusterInfo;
	}

	/**
	 * The caller appends to the returned list, so it must accept add().
	 */
	private List<String> getClusterInitScripts() {
		return JobDispatcherUtils.getDestinationInitScripts(Platform.aws, ComputeType.emr);
	}

	private void resolveEnvVariablesInInitScripts() {
		if (clusterInfo != null) {
			for (String remotePath : PathUtil.getAllValues(PathUtil.getInitScriptsRemoteLocalMapping(
					JobDispatcherUtils.getSourceInitScripts(Platform.aws, ComputeType.emr)
			))) {
				remotePath = DataLakeUtils.addSchemeIfNotPresent(
						this.runtimeModel.getStagingBucketName() + remotePath, "s3://");
				clusterInfo.InitScripts.add(remotePath);
			}
		}
	}

	@Override
	public ValidationContext validate() {
		return null;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Object> getAdditionalClusterConfigurations() {
		return additionalClusterConfigurations;
	}

	public ComputeEngineModel getEmrComputeEngineModel() {
		return emrComputeEngineModel;
	}

	public EMRRuntimeModel getRuntimeModel() {
		return runtimeModel;
	}

	public JsonObject getEmrClusterConfigDefaults() {
		return emrClusterConfigDefaults;
	}
}
