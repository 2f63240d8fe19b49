/*
 * Runs applications on Amazon EMR. It builds an asynchronous EMR client from the connection
 * settings, then either launches a new cluster from the EMRClusterInfoDTO settings or resolves the
 * cluster id of an existing interactive compute engine from the repository. Applications are
 * submitted as job-flow steps, polled with describe-step and describe-cluster calls, cancelled,
 * and finally the cluster is terminated and the client shut down. The clusterDetails field is the
 * shared state: create, getExistingClusterDetails or setClusterDetails must fill it before submit,
 * getApplicationStatus, killApplication or terminate can reach a cluster. Most remote calls are
 * wrapped in Retryable lambdas passed to DatabricksUtil.retry, and status polling also maps
 * cluster timestamps onto three stage records (setup, execution and cleanup).
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceAsync;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceAsyncClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import com.amazonaws.services.elasticmapreduce.model.BootstrapActionConfig;
import com.amazonaws.services.elasticmapreduce.model.CancelStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.CancelStepsResult;
import com.amazonaws.services.elasticmapreduce.model.ClusterTimeline;
import com.amazonaws.services.elasticmapreduce.model.ComputeLimits;
import com.amazonaws.services.elasticmapreduce.model.ComputeLimitsUnitType;
import com.amazonaws.services.elasticmapreduce.model.Configuration;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepResult;
import com.amazonaws.services.elasticmapreduce.model.GetManagedScalingPolicyRequest;
import com.amazonaws.services.elasticmapreduce.model.GetManagedScalingPolicyResult;
import com.amazonaws.services.elasticmapreduce.model.InstanceGroupConfig;
import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.KerberosAttributes;
import com.amazonaws.services.elasticmapreduce.model.ManagedScalingPolicy;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.amazonaws.services.elasticmapreduce.model.ScriptBootstrapActionConfig;
import com.amazonaws.services.elasticmapreduce.model.StepTimeline;
import com.amazonaws.services.elasticmapreduce.model.TerminateJobFlowsRequest;
import com.amazonaws.services.elasticmapreduce.model.TerminateJobFlowsResult;
import com.google.common.base.Preconditions;

import io.milerix.platform.common.clients.Retryable;
import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.application.impl.emr.EMRApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.api.EphemeralCluster;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRCluster extends EphemeralCluster {

    private static final Logger log = LoggerFactory.getLogger(EMRCluster.class);

    /**
     * Holds the same three stage objects as the fields below, always in the order setup,
     * execution, cleanup, so callers that read the list see every update made through the
     * individual fields.
     */
    private final List<ApplicationStageDTO> applicationStageDTOS;
    private final ApplicationStageDTO setupApplicationStageDTO;
    private final ApplicationStageDTO executionApplicationStageDTO;
    private final ApplicationStageDTO cleanupApplicationStageDTO;
    /**
     * Only read by create, where a non-null value makes the new cluster name carry the job id; it
     * is set through setApplication, not the constructor.
     */
    private Application application;
    protected EMRClusterConfiguration emrClusterConfiguration;
    protected EMRClusterConnectionConfiguration connectionConfiguration;
    /**
     * Target cluster for every step, status, cancel and terminate call; stays null until create,
     * getExistingClusterDetails or setClusterDetails fills it.
     */
    protected EMRClusterDetails clusterDetails;
    protected AmazonElasticMapReduceAsync emrClient;
    protected ClusterDetails existingClusterDetails;

    // for job status
    private String cachedClusterState;
    /**
     * Together with cachedClusterState, this lets getApplicationStatus skip the describe-cluster
     * call while the step state stays the same; cachedClusterState holds the last step state seen,
     * not a cluster state.
     */
    private DescribeClusterResult cachedDescribeClusterResult;

    /**
     * Casts the generic configuration to the EMR types, so passing a ClusterConfiguration of
     * another kind fails here with ClassCastException before any client is built.
     */
    public EMRCluster(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
        this.emrClusterConfiguration = (EMRClusterConfiguration) clusterConfiguration;
        this.connectionConfiguration = (EMRClusterConnectionConfiguration) clusterConfiguration.getClusterConnectionConfiguration();
        this.applicationStageDTOS = new ArrayList<>();
        this.setupApplicationStageDTO = ClusterUtil.getApplicationStageDTOForSetup();
        this.executionApplicationStageDTO = ClusterUtil.getApplicationStageDTOForExecution();
        this.cleanupApplicationStageDTO = ClusterUtil.getApplicationStageDTOForCleanup();
        this.applicationStageDTOS.add(this.setupApplicationStageDTO);
        this.applicationStageDTOS.add(this.executionApplicationStageDTO);
        this.applicationStageDTOS.add(this.cleanupApplicationStageDTO);
        // The client is created eagerly, so a bad region or bad credentials surface as an
        // IWException from the constructor rather than on first use.
        init();
    }

    private void init() {
        try {
            log.debug("Initialising emr cluster client");
            // This check runs after the constructor has already dereferenced the configuration to
            // get the connection configuration, so it only guards direct calls to init.
            Preconditions.checkNotNull(emrClusterConfiguration, "EMR cluster conf cannot be null");
            // Both configurations are built before the client, because the credentials and region
            // read below come from the built connection configuration.
            connectionConfiguration.build();
            emrClusterConfiguration.build();
            // The setting emr_endpoint, when given, names the EMR endpoint (signed for the region) in place of the region's.
            String endpoint = IWConf.getStaticConf().getString("emr_endpoint", null);
            AmazonElasticMapReduceAsyncClientBuilder builder = AmazonElasticMapReduceAsyncClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(connectionConfiguration.getAwsCredentials()));
            // Regions.fromName throws IllegalArgumentException for an unknown region name; the
            // catch below wraps that, like any other failure here, in an IWException.
            emrClient = (endpoint == null ? builder.withRegion(Regions.fromName(connectionConfiguration.getRegion()))
                    : builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, connectionConfiguration.getRegion()))).build();
            log.info("Initialization complete");
        } catch (Exception e) {
            log.error("Failed to initialize", e);
            throw new IWException("Failed to initialise emr client, configuration error: ", e);
        }
    }

    @Override
    public ClusterDetails create() {
        // Reloads the cluster settings on each call, so getClusterInfo below reflects the current
        // configuration.
        emrClusterConfiguration.init();

        // Creation is skipped when cluster details are already held or the configuration points at
        // an existing cluster; in both cases the current clusterDetails, possibly null, is
        // returned.
        if (clusterDetails == null && emrClusterConfiguration.isNewCluster()) {
            try {
                String clusterName = null;
                if (application != null) {
                    // Five random alphanumeric characters keep names distinct when the same job
                    // launches several clusters; with defaults prefix P and job id J the name has
                    // the form P-batch-xxxxx-J. Without an application the name stays null and the
                    // request falls back to the DTO's ClusterName.
                    String generatedString = RandomStringUtils.random(5, true, true);
                    clusterName = String.format("%s-batch-%s-%s", EMRUtil.getEMRDefaults().getString("clusterName"), generatedString, application.getJob().getJobId());
                }
                Future<RunJobFlowResult> clusterRequest = DatabricksUtil.retry(getCreateClusterRetryable(clusterName), emrClusterConfiguration.getClusterInfo());
                // Polls every two seconds until the run-job-flow future completes; the get below
                // then returns the result or throws the failure, which the catch wraps.
                while (!clusterRequest.isDone()) {
                    log.debug("Waiting for cluster creation handler to return");
                    Thread.sleep(2000);
                }
                // Only the id and cluster info are recorded here; the cluster may still be
                // starting, so callers check readiness through getStatus or the describe calls.
                String clusterId = clusterRequest.get().getJobFlowId();
                clusterDetails = EMRClusterDetails.builder()
                        .clusterId(clusterId)
                        .emrClusterInfoDTO(emrClusterConfiguration.getClusterInfo())
                        .build();
                log.info("Successfully created emr cluster: {}", clusterId);
            } catch (Exception e) {
                throw new IWException("Failed to create EMR cluster: ", e);
            }
        } else {
            log.info("Cluster is already present.");
        }
        return clusterDetails;
    }

    /**
     * Calls describe-cluster directly, with no retry, on the cluster held in clusterDetails; if
     * clusterDetails is null the resulting NullPointerException is wrapped in an IWException.
     */
    public DescribeClusterResult getClusterEvents() {
        try {
            String clusterId = clusterDetails.getClusterId();
            DescribeClusterRequest clusterRequest = new DescribeClusterRequest().withClusterId(clusterId);
            DescribeClusterResult cluster = emrClient.describeCluster(clusterRequest);
            return cluster;
        } catch (Exception e) {
            throw new IWException("Error while getting cluster events information: ", e);
        }


    }

    /**
     * Updates the shared stage objects in place from the cluster state and the step timeline, then
     * returns the same list, so effects build up across calls. For example, a STARTING poll
     * records the setup start time, and a later RUNNING poll marks setup completed with the ready
     * time and execution running. States not listed in the switch leave all stages untouched.
     */
    public List<ApplicationStageDTO> getApplicationStages(DescribeClusterResult clustersEventsDTO, DescribeStepResult stepResult) {
        Preconditions.checkNotNull(clustersEventsDTO, "Cluster Name should not be null");
        ClusterTimeline clusterTimeline = clustersEventsDTO.getCluster().getStatus().getTimeline();
        StepTimeline stepTimeline = stepResult.getStep().getStatus().getTimeline();
        // The EMR state is upper-cased before lookup; valueOf throws IllegalArgumentException if
        // no ClusterStatus constant has that name.
        ClusterStatus state = ClusterStatus.valueOf(clustersEventsDTO.getCluster().getStatus().getState().toUpperCase());
        switch (state) {
            case TERMINATING:
            case TERMINATED:
                Date clusterReadyDate = clusterTimeline.getReadyDateTime();
                setupApplicationStageDTO.setStageStatus(ApplicationStageStatus.completed);
                if (clusterReadyDate != null) {
                    setupApplicationStageDTO.setEndTime(clusterReadyDate.getTime());
                }

                // On termination the cleanup stage is treated as starting when the step ended, so
                // its start time comes from the step timeline, not the cluster timeline.
                Date stepEndDate = stepTimeline.getEndDateTime();
                cleanupApplicationStageDTO.setStageStatus(ApplicationStageStatus.running);
                if (stepEndDate != null) {
                    cleanupApplicationStageDTO.setStartTime(stepEndDate.getTime());
                }
                break;

            case STARTING:
                Date clusterCreationTime = clusterTimeline.getCreationDateTime();
                setupApplicationStageDTO.setStageStatus(ApplicationStageStatus.running);
                if (clusterCreationTime != null) {
                    setupApplicationStageDTO.setStartTime(clusterCreationTime.getTime());
                }
                break;

            case WAITING:
                Date clusterReadyDate1 = clusterTimeline.getReadyDateTime();
                setupApplicationStageDTO.setStageStatus(ApplicationStageStatus.completed);
                if (clusterReadyDate1 != null) {
                    setupApplicationStageDTO.setEndTime(clusterReadyDate1.getTime());
                }
                break;

            case RUNNING:
                Date clusterReadyDate2 = clusterTimeline.getReadyDateTime();
                setupApplicationStageDTO.setStageStatus(ApplicationStageStatus.completed);
                if (clusterReadyDate2 != null) {
                    setupApplicationStageDTO.setEndTime(clusterReadyDate2.getTime());
                }
                executionApplicationStageDTO.setStageStatus(ApplicationStageStatus.running);
                break;
        }
        return applicationStageDTOS;
    }

    /**
     * Resolves the cluster to run on from the interactive compute engine stored for this
     * environment instead of launching one, then describes the cluster to learn its name. Every
     * failure, including the missing-cluster IWException thrown inside, is wrapped again in an
     * IWException.
     */
    protected EMRClusterDetails getExistingClusterDetails() {
        try {
            emrClusterConfiguration.init();
            EMRClusterInfoDTO clusterInfoDTO = emrClusterConfiguration.getClusterInfo();
            ComputeEngineModel computeEngineModel = emrClusterConfiguration.getEmrComputeEngineModel();
            Preconditions.checkNotNull(computeEngineModel, "Compute engine model found to be null in configuration");
            // The compute engine model's id is turned into its hex string to look up the
            // repository record that holds the EMR cluster id.
            String clusterId = InteractiveComputeEngineRepository.findOne(computeEngineModel.getId().toHexString()).getClusterId();
            if (clusterId == null || clusterId.isEmpty()) {
                throw new IWException("Interactive cluster associated with this environment has not not created. Please create a cluster and retry");
            }
            log.info("Submitting job on cluster id: {}", clusterId);
            DescribeClusterRequest clusterRequest = new DescribeClusterRequest().withClusterId(clusterId);
            DescribeClusterResult summary = emrClient.describeCluster(clusterRequest);
            // The name is written into the shared cluster info DTO as well as into the new details
            // object, so later readers of the configuration see the live cluster's name.
            clusterInfoDTO.setClusterName(summary.getCluster().getName());
            clusterDetails = EMRClusterDetails.builder()
                    .clusterName(summary.getCluster().getName())
                    .emrClusterInfoDTO(clusterInfoDTO)
                    .build();
            // The id is set after building because the builder call above does not pass it.
            clusterDetails.setClusterId(clusterId);
            return clusterDetails;
        } catch (Exception e) {
            throw new IWException("Exception while getting cluster details: ", e);
        }
    }

    private Retryable<EMRClusterInfoDTO, Future<RunJobFlowResult>> getCreateClusterRetryable() {
        return input -> {
            EMRClusterInfoDTO clusterInfoDTO = input;
            RunJobFlowRequest request = getRunJobFlowRequest(clusterInfoDTO, null);
            return emrClient.runJobFlowAsync(request);
        };
    }

    /**
     * The cluster info passed to DatabricksUtil.retry becomes the lambda input, and each attempt
     * builds a fresh run-job-flow request from it before starting an asynchronous call.
     */
    protected Retryable<EMRClusterInfoDTO, Future<RunJobFlowResult>> getCreateClusterRetryable(String clusterName) {
        return input -> {
            EMRClusterInfoDTO clusterInfoDTO = input;
            RunJobFlowRequest request = getRunJobFlowRequest(clusterInfoDTO, clusterName);
            return emrClient.runJobFlowAsync(request);
        };
    }

    /**
     * The request takes its cluster id from the captured argument; the lambda input is ignored.
     */
    protected Retryable<EMRClusterInfoDTO, Future<GetManagedScalingPolicyResult>> getScalingPolicyRetryable(String clusterId) {
        return input -> {
            GetManagedScalingPolicyRequest request = new GetManagedScalingPolicyRequest();
            request.setClusterId(clusterId);
            return emrClient.getManagedScalingPolicyAsync(request);
        };
    }

    /**
     * The lambda input is the cluster id, so the value given to DatabricksUtil.retry decides which
     * cluster is terminated.
     */
    protected Retryable<String, Future<TerminateJobFlowsResult>> getTerminateClusterRetryable() {
        return input -> {
            log.info("Trying to terminate cluster: {}", input);
            TerminateJobFlowsRequest request = getTerminateJobFlowsRequest(input);
            return emrClient.terminateJobFlowsAsync(request);
        };
    }

    private TerminateJobFlowsRequest getTerminateJobFlowsRequest(String clusterId) {
        // Terminates exactly one cluster per request.
        return new TerminateJobFlowsRequest().withJobFlowIds(new String[]{clusterId});
    }

    /**
     * The lambda input is taken as the cluster id, while the step id is captured from the
     * argument; the log line runs once when the Retryable is built, not on each attempt.
     */
    protected Retryable<String, Future<CancelStepsResult>> getCancelStepsRetryable(String stepId) {
        log.info("Trying to cancel steps: ");
        return input -> { //cluster id
            CancelStepsRequest request = getCancelStepsRequest(input, stepId);
            return emrClient.cancelStepsAsync(request);
        };
    }

    private CancelStepsRequest getCancelStepsRequest(String clusterId, String stepId) {
        return new CancelStepsRequest()
                .withClusterId(clusterId)
                .withStepIds(new String[]{stepId});
    }

    /**
     * Builds the full launch request: a hive-site classification pointing Hive at the external
     * metastore, spark-defaults with the same warehouse location, spark-env exports, optional
     * Kerberos settings, the application list, bootstrap scripts, instance groups and a managed
     * scaling policy.
     */
    private RunJobFlowRequest getRunJobFlowRequest(EMRClusterInfoDTO clusterDto, String clusterName) {
        List<com.amazonaws.services.elasticmapreduce.model.Application> clusterApps = new ArrayList<>();
        Map<String, String> hiveProperties = new HashMap<>();
        hiveProperties.put("javax.jdo.option.ConnectionURL", clusterDto.MetastoreConfigurationModel.getConnectionUrl());
        hiveProperties.put("javax.jdo.option.ConnectionDriverName", clusterDto.MetastoreConfigurationModel.getDriverName());
        hiveProperties.put("javax.jdo.option.ConnectionUserName", clusterDto.MetastoreConfigurationModel.getUserName());
        // The metastore password is stored encrypted and decrypted only while building the
        // request.
        hiveProperties.put("javax.jdo.option.ConnectionPassword", EncryptionUtil.decryptPassword(clusterDto.MetastoreConfigurationModel.getPassword()));
        hiveProperties.put("hive.metastore.warehouse.dir", clusterDto.MetastoreConfigurationModel.getWarehouseLocation());

        // When SparkConf is present this is the DTO's own map, so the warehouse entry added below
        // is written into the configuration object as well.
        Map<String, String> sparkProperties = clusterDto.SparkConf;
        if (sparkProperties == null) {
            sparkProperties = new HashMap<>();
        }
        // Spark's warehouse directory is forced to the metastore warehouse location, overriding
        // any value of that key in SparkConf, so Spark and Hive share one warehouse.
        sparkProperties.put("spark.sql.warehouse.dir", clusterDto.MetastoreConfigurationModel.getWarehouseLocation());
        Configuration sparkConfig = new Configuration()
                .withClassification("spark-defaults")
                .withProperties(sparkProperties);

        Map<String, String> sparkExportProperties = clusterDto.SparkExportConf;
        if (sparkExportProperties == null) {
            sparkExportProperties = new HashMap<>();
        }
        // Export properties go into the nested export classification under spark-env; an empty map
        // still yields the classification with no properties.
        Configuration sparkExportConfig = new Configuration()
                .withClassification("spark-env")
                .withConfigurations(
                        new Configuration()
                                .withClassification("export")
                                .withProperties(sparkExportProperties)
                );

        KerberosAttributes kerberosAttributes = null;
        // Kerberos is configured only when both the realm and the KDC admin password are
        // non-empty; otherwise null is passed and the request carries no Kerberos attributes.
        if (clusterDto.Realm != null && !clusterDto.Realm.isEmpty() && clusterDto.KdcAdminPassword != null && !clusterDto.KdcAdminPassword.isEmpty()) {
            kerberosAttributes = new KerberosAttributes()
                    .withRealm(clusterDto.Realm)
                    .withKdcAdminPassword(EncryptionUtil.decryptPassword(clusterDto.KdcAdminPassword));
        }
        Configuration hiveConfig = new Configuration().withClassification("hive-site").withProperties(hiveProperties);

        for (String app : clusterDto.Applications) {
            clusterApps.add(new com.amazonaws.services.elasticmapreduce.model.Application().withName(app));
        }

        // A null or empty generated name falls back to the configured cluster name.
        String name = (clusterName == null || clusterName.isEmpty())? clusterDto.ClusterName : clusterName;
        log.info("Trying to create cluster: {} if not exist", name);
        RunJobFlowRequest request = new RunJobFlowRequest()
                .withName(name)
                .withReleaseLabel(clusterDto.Release)
                .withApplications(clusterApps)
                .withLogUri(clusterDto.LogUrl)
                .withServiceRole(clusterDto.EMRRole)
                .withJobFlowRole(clusterDto.Ec2InstanceProfileRole)
                .withAutoScalingRole(clusterDto.AutoScalingRole)
                .withEbsRootVolumeSize(clusterDto.ClusterMemoryMb)
                .withBootstrapActions(getBootstrapConfig(clusterDto))
                .withVisibleToAllUsers(clusterDto.VisibleToAllUsers)
                .withConfigurations(hiveConfig, sparkConfig, sparkExportConfig)
                .withStepConcurrencyLevel(clusterDto.ConcurrencyLevel)
                .withSecurityConfiguration(clusterDto.SecurityConfigurationName)
                .withKerberosAttributes(kerberosAttributes)
                .withInstances(
                        new JobFlowInstancesConfig()
                                .withEc2SubnetId(clusterDto.SubnetId)
                                .withEc2KeyName(clusterDto.SshKey)
                                .withInstanceGroups(
                                        getInstanceGroupConfig(clusterDto)
                                )
                                .withKeepJobFlowAliveWhenNoSteps(clusterDto.DisableAutoTerminate)
                )
                .withManagedScalingPolicy(getAutoScalingPolicy(clusterDto));
        return request;
    }

    /**
     * Without AutoScale settings an empty policy is returned with no compute limits. With minimum
     * 2 and maximum 10 workers, the limits become 2 minimum units and 10 for the maximum, the
     * maximum on-demand and the maximum core units, all counted in instances.
     */
    private ManagedScalingPolicy getAutoScalingPolicy(EMRClusterInfoDTO clusterInfoDTO) {
        ManagedScalingPolicy managedScalingPolicy = new ManagedScalingPolicy();
        if (clusterInfoDTO.AutoScale != null) {
            ComputeLimits computeLimits = new ComputeLimits()
                    .withMinimumCapacityUnits(clusterInfoDTO.AutoScale.getMinWorkerNodes())
                    .withMaximumCapacityUnits(clusterInfoDTO.AutoScale.getMaxWorkerNodes())
                    .withMaximumOnDemandCapacityUnits(clusterInfoDTO.AutoScale.getMaxWorkerNodes())
                    .withMaximumCoreCapacityUnits(clusterInfoDTO.AutoScale.getMaxWorkerNodes())
                    .withUnitType(ComputeLimitsUnitType.Instances);
            managedScalingPolicy.setComputeLimits(computeLimits);
        }
        return managedScalingPolicy;
    }

    private List<BootstrapActionConfig> getBootstrapConfig(EMRClusterInfoDTO clusterInfoDTO) {
        List<BootstrapActionConfig> bootstrapActionConfigs = new ArrayList<>();
        // Each script becomes one bootstrap action named initActions, in list order.
        for (String bootstrapScriptPath : clusterInfoDTO.InitScripts) {
            ScriptBootstrapActionConfig scriptConfig = new ScriptBootstrapActionConfig().withPath(bootstrapScriptPath);

            BootstrapActionConfig config = new BootstrapActionConfig("initActions", scriptConfig);
            bootstrapActionConfigs.add(config);
        }
        return bootstrapActionConfigs;
    }

    /**
     * Builds one master group of a single driver-type instance and one core group, plus a task
     * group only when both AutoScale and TaskNodeAutoScale are set. All groups use on-demand
     * instances. For example, AutoScale present, MaxAllowedWorkers 8 and a task maximum of 4 give
     * MASTER 1, CORE 8 and TASK 4; without AutoScale the core count is NumWorkerNodes.
     */
    private List<InstanceGroupConfig> getInstanceGroupConfig(EMRClusterInfoDTO clusterInfoDTO) {
        int instanceCount;
        if (clusterInfoDTO.AutoScale != null) {
            instanceCount = clusterInfoDTO.MaxAllowedWorkers;
        } else {
            instanceCount = clusterInfoDTO.NumWorkerNodes;
        }
        InstanceGroupConfig instanceGroupConfigMaster = new InstanceGroupConfig().withInstanceCount(1)
                .withInstanceRole("MASTER")
                .withInstanceType(clusterInfoDTO.DriverNodeTypeId).withMarket("ON_DEMAND");

        InstanceGroupConfig instanceGroupConfigCore = new InstanceGroupConfig().withInstanceCount(instanceCount)
                .withInstanceRole("CORE")
                .withInstanceType(clusterInfoDTO.NodeTypeId)
                .withMarket("ON_DEMAND");

        List<InstanceGroupConfig> igConfigs = new ArrayList<>();
        igConfigs.add(instanceGroupConfigMaster);
        igConfigs.add(instanceGroupConfigCore);

        // The task group object is always created but is added to the list only inside the
        // condition below.
        InstanceGroupConfig instanceGroupConfigTask = new InstanceGroupConfig();

        if (clusterInfoDTO.AutoScale != null && clusterInfoDTO.TaskNodeAutoScale != null) {
            int taskInstanceCount = clusterInfoDTO.TaskNodeAutoScale.getMaxTaskNodes();
            instanceGroupConfigTask.withInstanceCount(taskInstanceCount)
                    .withInstanceRole("TASK")
                    .withInstanceType(clusterInfoDTO.NodeTypeId)
                    .withMarket("ON_DEMAND");
            igConfigs.add(instanceGroupConfigTask);
        }
        return igConfigs;
    }

    @Override
    public ClusterDetails update() {
        return null;
    }

    @Override
    public ClusterConfiguration getClusterConfiguration() {
        return emrClusterConfiguration;
    }

    /**
     * Does nothing when no cluster id is held. The retry is given the cluster id as input, and its
     * returned future is not waited on here.
     */
    @Override
    public void terminate() {
        if (clusterDetails != null && clusterDetails.getClusterId() != null) {
            String clusterId = getClusterDetails().getClusterId();
            log.info("Submitting terminate request for cluster id: {}", clusterId);
            DatabricksUtil.retry(getTerminateClusterRetryable(), clusterId);
        }
    }

    @Override
    public void terminateAsync() {

    }

    @Override
    public ComputeType getComputeType() {
        return ComputeType.emr;
    }

    /**
     * The step request is built from the application against the current clusterDetails; the get
     * blocks until EMR returns the step ids, and the first id becomes the run id used by status
     * and cancel calls.
     */
    @Override
    public ApplicationRun submit(Application application) {
        ApplicationRun applicationRun = new ApplicationRun();
        try {
            EMRSubmitRequest submitRequestCreator = new EMRSubmitRequest(application);
            AddJobFlowStepsRequest request = submitRequestCreator.createRunNowRequest(clusterDetails);
            Future<AddJobFlowStepsResult> resultFuture = emrClient.addJobFlowStepsAsync(request);
            applicationRun.setRunId(resultFuture.get().getStepIds().get(0));
            applicationRun.setJob(application.getJob());
            log.info("Started EMR job run with id: {}", applicationRun.getRunId());
            return applicationRun;
        } catch (Exception e) {
            throw new IWException("Failed to execute job: ", e);
        }
    }

    /**
     * Fetches the step on every poll, but fetches the cluster only when nothing is cached or the
     * step state differs, case-insensitively, from the last one seen. For example, PENDING then
     * PENDING reuses the first cluster result, and a change to RUNNING fetches it again. The run
     * id is passed to retry only as the ignored lambda input.
     */
    @Override
    public ApplicationStatus getApplicationStatus(ApplicationRun applicationRun) {
        DescribeStepRequest stepRequest = new DescribeStepRequest()
                .withClusterId(clusterDetails.getClusterId())
                .withStepId(applicationRun.getRunId());
        DescribeStepResult stepResult = DatabricksUtil.retry(input -> emrClient.describeStep(stepRequest), applicationRun.getRunId());
        log.debug("Application status response for run id {}: {}", applicationRun.getRunId(), stepResult.toString());
        String currentClusterState = stepResult.getStep().getStatus().getState();
        if (cachedDescribeClusterResult == null || cachedClusterState == null || !cachedClusterState.equalsIgnoreCase(currentClusterState)) {
            log.info("Step state changed, fetching cluster details");
            DescribeClusterRequest clusterRequest = new DescribeClusterRequest().withClusterId(clusterDetails.getClusterId());
            cachedDescribeClusterResult = DatabricksUtil.retry(input -> emrClient.describeCluster(clusterRequest), clusterDetails.getClusterId());
            cachedClusterState = currentClusterState;
        }
        // The status object receives the possibly cached cluster result, so cluster fields can lag
        // behind a change that did not alter the step state.
        EMRApplicationStatus applicationStatus = new EMRApplicationStatus(cachedDescribeClusterResult, stepResult, this, clusterDetails);
        applicationStatus.setApplicationRun(applicationRun);
        applicationStatus.setResult(stepResult);
        applicationStatus.setClusterResult(cachedDescribeClusterResult);
        return applicationStatus;
    }

    @Override
    public ApplicationStatus monitor(ApplicationRun applicationRun) {
        return null;
    }

    /**
     * Builds a cancel Retryable with both ids captured; the input passed by retry is ignored, and
     * the log line runs once when the Retryable is built.
     */
    protected Retryable<String, Future<CancelStepsResult>> getCancelStepRequest(String clusterId, String stepId) {
        log.info("Trying to cancel step {} on cluster: {}", stepId, clusterId);
        Retryable<String, Future<CancelStepsResult>> retryable =
                input -> {
                    CancelStepsRequest request = new CancelStepsRequest();
                    request.setClusterId(clusterId);
                    request.setStepIds(Collections.singleton(stepId));
                    return emrClient.cancelStepsAsync(request);
                };
        return retryable;
    }

    @Override
    public boolean killApplication(ApplicationRun applicationRun) {
        // Both the details and their cluster id must be present, since the cancel request needs
        // the cluster id.
        if (getClusterDetails() != null && getClusterDetails().getClusterId() != null) {
            return killApplication(applicationRun.getRunId(), clusterDetails.getClusterId());
        }
        log.warn("Invalid cluster details. Will not kill application");
        return false;
    }

    /**
     * Returns true once EMR answers the cancel request within five minutes, which confirms
     * submission, not that the step stopped; a timeout or failure is logged and yields false.
     */
    protected boolean killApplication(String runId, String clusterId) {
        log.info("Submitting cancel request for application: {} on cluster id : {}", runId, clusterId);
        Future<CancelStepsResult> result = DatabricksUtil.retry(getCancelStepRequest(clusterId, runId), clusterId);
        try {
            result.get(5, TimeUnit.MINUTES);
            log.info("Step cancellation request has been submitted");
            return true;
        } catch (Exception e) {
            log.warn("Failed to cancel step {}. Please cancel the step manually", e.getMessage());
        }
        return false;
    }

    @Override
    public void uploadResources() {

    }

    @Override
    public void cancel(ApplicationRun application) {
        killApplication(application);
    }

    /**
     * Shuts down the EMR client; after this the instance cannot make further EMR calls unless
     * setEmrClient supplies a new client.
     */
    @Override
    public void close() {
        if (emrClient != null) {
            log.info("Closing emr cluster client");
            emrClient.shutdown();
        }
    }

    @Override
    public void restart() {
        throw new UnsupportedOperationException("Unsupported operation: Restart cluster");
    }

    /**
     * A new cluster is tracked by the id from create and an existing one by the configured id.
     * With no id, or on any failure, the result is IW_UNKNOWN.
     */
    @Override
    public ClusterStatus getStatus() {
        log.info(emrClusterConfiguration.getExistingClusterId());
        String clusterId = emrClusterConfiguration.isNewCluster() ? (clusterDetails == null ? null : clusterDetails.getClusterId())
                : emrClusterConfiguration.getExistingClusterId();

        if (clusterId != null && !clusterId.isEmpty()) {
            try {
                DescribeClusterRequest clusterRequest = new DescribeClusterRequest().withClusterId(clusterId);
                log.debug("Fetching cluster details for EMR cluster {}", clusterId);
                DescribeClusterResult summary = DatabricksUtil.retry(task -> emrClient.describeCluster(clusterRequest), null);
                // The state string is not upper-cased here, so it must match a ClusterStatus
                // constant exactly; otherwise valueOf throws and the catch returns IW_UNKNOWN.
                return ClusterStatus.valueOf(summary.getCluster().getStatus().getState());

            } catch (Exception e) {
                log.error("Error while getting EMR cluster {} status", clusterId);
                e.printStackTrace();
                return ClusterStatus.IW_UNKNOWN;
            }
        }
        return ClusterStatus.IW_UNKNOWN;
    }

    /**
     * Returns the live list, not a copy, so changes made by getApplicationStages are visible to
     * every holder.
     */
    public List<ApplicationStageDTO> getApplicationStageDTOS() {
        return applicationStageDTOS;
    }

    public ApplicationStageDTO getSetupApplicationStageDTO() {
        return setupApplicationStageDTO;
    }

    public ApplicationStageDTO getExecutionApplicationStageDTO() {
        return executionApplicationStageDTO;
    }

    public ApplicationStageDTO getCleanupApplicationStageDTO() {
        return cleanupApplicationStageDTO;
    }

    public Application getApplication() {
        return application;
    }

    public EMRClusterConfiguration getEmrClusterConfiguration() {
        return emrClusterConfiguration;
    }

    public EMRClusterConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public EMRClusterDetails getClusterDetails() {
        return clusterDetails;
    }

    public AmazonElasticMapReduceAsync getEmrClient() {
        return emrClient;
    }

    public String getCachedClusterState() {
        return cachedClusterState;
    }

    public DescribeClusterResult getCachedDescribeClusterResult() {
        return cachedDescribeClusterResult;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setEmrClusterConfiguration(EMRClusterConfiguration emrClusterConfiguration) {
        this.emrClusterConfiguration = emrClusterConfiguration;
    }

    public void setConnectionConfiguration(EMRClusterConnectionConfiguration connectionConfiguration) {
        this.connectionConfiguration = connectionConfiguration;
    }

    /**
     * Lets a caller attach an already known cluster so that submit, status, cancel and terminate
     * target it without calling create.
     */
    public void setClusterDetails(EMRClusterDetails clusterDetails) {
        this.clusterDetails = clusterDetails;
    }

    /**
     * Replacing the client does not shut down the previous one.
     */
    public void setEmrClient(AmazonElasticMapReduceAsync emrClient) {
        this.emrClient = emrClient;
    }

    public void setExistingClusterDetails(ClusterDetails existingClusterDetails) {
        this.existingClusterDetails = existingClusterDetails;
    }

    /**
     * Setting either cached value changes whether the next getApplicationStatus call fetches the
     * cluster again.
     */
    public void setCachedClusterState(String cachedClusterState) {
        this.cachedClusterState = cachedClusterState;
    }

    public void setCachedDescribeClusterResult(DescribeClusterResult cachedDescribeClusterResult) {
        this.cachedDescribeClusterResult = cachedDescribeClusterResult;
    }
}
