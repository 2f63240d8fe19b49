/*
 * Manages Google Dataproc clusters for job runs. It either creates a batch cluster, with an
 * optional YARN autoscaling policy, or attaches to an interactive cluster whose id is stored in
 * the metadata repository, and then submits jobs, polls them, cancels them and deletes the
 * cluster. The constructor builds three gRPC clients (cluster controller, job controller and
 * autoscaling policy) that share one endpoint, one credentials object and one channel provider,
 * and close shuts all three down. The clusterDetails field is the shared state: create and
 * getExistingClusterDetails set it, terminate clears it, and killApplication and getStatus read
 * it. An application must be given through setApplication or submit before create runs, and
 * getApplicationStages turns the cluster and job status histories into setup, execution and
 * cleanup stage records.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import com.google.api.core.ApiFuture;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.auth.Credentials;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.api.gax.longrunning.OperationFuture;
import com.google.api.gax.rpc.NotFoundException;
import com.google.api.gax.rpc.UnaryCallable;
import com.google.cloud.dataproc.v1.AutoscalingConfig;
import com.google.cloud.dataproc.v1.AutoscalingPolicy;
import com.google.cloud.dataproc.v1.AutoscalingPolicyServiceClient;
import com.google.cloud.dataproc.v1.AutoscalingPolicyServiceSettings;
import com.google.cloud.dataproc.v1.BasicAutoscalingAlgorithm;
import com.google.cloud.dataproc.v1.BasicYarnAutoscalingConfig;
import com.google.cloud.dataproc.v1.Cluster;
import com.google.cloud.dataproc.v1.ClusterConfig;
import com.google.cloud.dataproc.v1.ClusterControllerClient;
import com.google.cloud.dataproc.v1.ClusterControllerSettings;
import com.google.cloud.dataproc.v1.ClusterOperationMetadata;
import com.google.cloud.dataproc.v1.ClusterStatus;
import com.google.cloud.dataproc.v1.CreateAutoscalingPolicyRequest;
import com.google.cloud.dataproc.v1.DeleteAutoscalingPolicyRequest;
import com.google.cloud.dataproc.v1.InstanceGroupAutoscalingPolicyConfig;
import com.google.cloud.dataproc.v1.Job;
import com.google.cloud.dataproc.v1.JobControllerClient;
import com.google.cloud.dataproc.v1.JobControllerSettings;
import com.google.cloud.dataproc.v1.JobMetadata;
import com.google.cloud.dataproc.v1.JobStatus;
import com.google.cloud.dataproc.v1.ListAutoscalingPoliciesRequest;
import com.google.cloud.dataproc.v1.ListAutoscalingPoliciesResponse;
import com.google.cloud.dataproc.v1.UpdateAutoscalingPolicyRequest;
import com.google.common.base.Preconditions;
import com.google.protobuf.Duration;
import com.google.protobuf.Empty;

import io.grpc.ManagedChannelBuilder;
import io.milerix.platform.common.clients.Retryable;
import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.application.impl.dataproc.DataprocApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.api.EphemeralCluster;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.LaunchStrategy;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocRuntimeModel;
import io.milerix.platform.metadb.core.repository.ComputeEngineRepository;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataprocCluster class extends EphemeralCluster
 * this class encapsulate Dataproc specific routines (API calls)
 * routines present here are used for creating Dataproc Batched Cluster
 */

public class DataprocCluster extends EphemeralCluster {

    private static final Logger log = LoggerFactory.getLogger(DataprocCluster.class);

    /**
     * Cluster configuration for dataproc clusters
     */
    protected DataprocClusterConfiguration dataprocClusterConfiguration;

    /**
     * Connection configuration for dataproc clusters
     */
    protected DataprocClusterConnectionConfiguration connectionConf;

    /**
     * Cluster details of a dataproc cluster
     */
    protected DataprocClusterDetails clusterDetails;

    /**
     * Dataproc cluster controller client to access dataproc cluster related APIs
     */
    protected ClusterControllerClient clusterControllerClient;

    /**
     * Details of an existing cluster if it exists
     */
    protected ClusterDetails existingClusterDetails;

    /**
     * The settings objects are kept after the clients are built because getDeleteClusterRetryable
     * reads clusterControllerSettings before each delete.
     */
    private ClusterControllerSettings clusterControllerSettings;
    private JobControllerSettings jobControllerSettings;
    private AutoscalingPolicyServiceSettings autoscalingPolicyServiceSettings;
    /**
     * Created in init and used by submit, getApplicationStatus, killApplication and the stage
     * queries; close shuts it down.
     */
    private JobControllerClient jobControllerClient;
    private AutoscalingPolicyServiceClient autoscalingPolicyServiceClient;
    /**
     * Read by create and getCreateClusterRetryable for the environment's cluster id and the job
     * id. It is null until setApplication or submit assigns it, so create must not run before one
     * of them.
     */
    private Application application;
    /**
     * Holds the last create-cluster operation so that the cluster name can be read from its
     * metadata right after the request is sent.
     */
    private final AtomicReference<OperationFuture<Cluster, ClusterOperationMetadata>> createClusterAsyncRequest = new AtomicReference<>();
    /**
     * The last cluster stage list built while the cluster still existed. Once the cluster can no
     * longer be found, this list is reused so that earlier cluster stages are not lost.
     */
    private List<DataprocApplicationStage> prevClusterDASList;

    /**
     * Builds DataprocCluster instance from Generic ClusterConfiguration instance
     * Call to this constructor must include Dataproc specific ClusterConfiguration
     * @param clusterConfiguration Dataproc specific
     */
    public DataprocCluster(ClusterConfiguration clusterConfiguration) {
        // The superclass receives the generic configuration first. The two casts below then fail
        // with ClassCastException unless a Dataproc configuration and a Dataproc connection
        // configuration were passed in.
        super(clusterConfiguration);
        log.info("Initialising dataproc cluster");
        this.dataprocClusterConfiguration = (DataprocClusterConfiguration) clusterConfiguration;
        this.connectionConf = (DataprocClusterConnectionConfiguration)clusterConfiguration.getClusterConnectionConfiguration();
        // Clients are created eagerly, so a bad region, credentials or endpoint surfaces here as
        // an IWException and no instance is returned.
        init();
    }

    private void init() {
        try {
            log.debug("Initialising dataproc cluster client ... " + connectionConf.toString());
            Preconditions.checkNotNull(dataprocClusterConfiguration, "Dataproc cluster conf cannot be null");
            // Both configurations are built before anything reads the region, the project or the
            // credentials from them.
            connectionConf.build();
            dataprocClusterConfiguration.build();
            // This is the regional endpoint that all three clients share. For example, region
            // "us-central1" gives "us-central1-dataproc.googleapis.com:443". The setting
            // dataproc_endpoint (host:port, e.g. a Dataproc stand-in) replaces it: that one is
            // reached in plain text, with the plain access token of the credentials.
            String plainEndPoint = IWConf.getStaticConf().getString("dataproc_endpoint", null);
            // When dataproc_endpoint is not set, the host is derived from the connection region
            // with port 443.
            String endPoint = plainEndPoint != null ? plainEndPoint : String.format("%s-dataproc.googleapis.com:443", connectionConf.getRegion());
            // In plain-text mode, the access token present on the configured credentials at this
            // moment is wrapped into new OAuth2Credentials. Every call then sends that same token.
            Credentials credentials = plainEndPoint != null ? OAuth2Credentials.create(connectionConf.getClientCredentials().getAccessToken()) : connectionConf.getClientCredentials();
            // A single channel provider serves all three clients. The channel configurator
            // switches the gRPC channel to plain text only when a custom endpoint is set; null
            // keeps the default TLS channel.
            TransportChannelProvider channel = ClusterControllerSettings.defaultGrpcTransportProviderBuilder().setEndpoint(endPoint)
                    .setChannelConfigurator(plainEndPoint != null ? ManagedChannelBuilder::usePlaintext : null).build();
            // The three settings builders are identical apart from their type, so all clients
            // reach the same host with the same credentials.
            clusterControllerSettings = ClusterControllerSettings.newBuilder()
                    .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
                    .setEndpoint(endPoint).setTransportChannelProvider(channel)
                    .build();
            jobControllerSettings = JobControllerSettings.newBuilder()
                    .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
                    .setEndpoint(endPoint).setTransportChannelProvider(channel)
                    .build();
            autoscalingPolicyServiceSettings = AutoscalingPolicyServiceSettings.newBuilder()
                    .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
                    .setEndpoint(endPoint).setTransportChannelProvider(channel)
                    .build();
            // If any create call below throws, clients that were already created stay in their
            // fields, and close can still shut them down.
            clusterControllerClient = ClusterControllerClient.create(clusterControllerSettings);
            jobControllerClient = JobControllerClient.create(jobControllerSettings);
            autoscalingPolicyServiceClient = AutoscalingPolicyServiceClient.create(autoscalingPolicyServiceSettings);
            log.info("Initialization complete");
        } catch (Exception e) {
            log.error("Failed to initialize", e);
            // Every failure, including a null configuration caught by the precondition, is
            // rethrown as an IWException carrying the original cause.
            throw new IWException("Failed to initialise dataproc client, configuration error: ", e);
        }
    }

    /**
     * This method sets the application of the cluster. The cluster uses the application instance to work with Dataproc APIs
     * @param application
     */
    public void setApplication(Application application) {
        // Overwritten by submit with the application it is given.
        this.application = application;
    }

    /**
     * Creates a new Dataproc Cluster.
     * The cluster name it gives to the Dataproc cluster is in "<defaultClusterName>-batch-<random>-<jobId>" format.
     * It automatically creates an autoscaling policy of there is runtime autoscaling enabled
     */
    @Override
    public ClusterDetails create() {
        // A second call returns the cluster already recorded on this instance and sends no new
        // create request.
        if (this.clusterDetails != null) {
            log.info("Cluster is already present");
            return this.clusterDetails;
        }
        try {

            log.debug("Connection configuration: "+connectionConf.getProjectId()+" region: "+connectionConf.getRegion());
            // The policy id comes from the environment template's cluster id. For an id with hex
            // form 5f1a, the id is autoscale-5f1a and the name is
            // projects/p1/regions/r1/autoscalingPolicies/autoscale-5f1a for project p1 and region
            // r1.
            String policyId = "autoscale-"+application.getApplicationConfiguration().getEnvironmentTemplate().getCluster().
                    getId().toHexString();
            String policyName =  "projects/"+connectionConf.getProjectId() + "/regions/"+connectionConf.getRegion()+"/autoscalingPolicies/"+
                    policyId;

            // An empty AutoscalingConfig is what the cluster receives when autoscaling is off or
            // unset.
            AutoscalingConfig config = AutoscalingConfig.newBuilder().build();

            ComputeEngineModel computeEngineModel = dataprocClusterConfiguration.getDataprocComputeEngineModel();
            DataprocRuntimeModel runtimeModel; Boolean autoscaleEnabled;
            // The runtime is reloaded from the repository by the model's id: batch Dataproc
            // engines come from ComputeEngineRepository, and every other type comes from
            // InteractiveComputeEngineRepository and is cast to the interactive model.
            if (computeEngineModel.getComputeType() == ComputeType.dataproc) {
                runtimeModel = ((DataprocComputeEngineModel) ComputeEngineRepository.
                        findOne(computeEngineModel.getId().toHexString())).
                        getConfigurationModel().getRuntime();
                autoscaleEnabled = runtimeModel.getEnableAutoScale();
            }
            else {
                runtimeModel = ((DataprocInteractiveComputeEngineModel) InteractiveComputeEngineRepository.
                        findOne(computeEngineModel.getId().toHexString())).
                        getConfigurationModel().getRuntime();
                autoscaleEnabled = runtimeModel.getEnableAutoScale();
            }
            // A null enable flag counts as disabled.
            if (autoscaleEnabled!= null && autoscaleEnabled) {
                // A policy is created only if no policy with this id exists in the region.
                // Otherwise the existing policy is referenced by name and its limits are left
                // unchanged.
                if (!existsPolicy(policyName)) {
                    log.info("Auto scale policy does not exist, creating a new one");
                    config = createAutoscaleConfig(runtimeModel, policyId, policyName);
                } else {
                    log.info("Auto scale policy already exists: " + policyName);
                    config = AutoscalingConfig.newBuilder().setPolicyUri(policyName).build();
                }
            }

            // The cluster configuration is generated with the application and the chosen
            // autoscaling config, and getClusterInfo must be read only after this call.
            dataprocClusterConfiguration.generateClusterConfig(application, config);
            ClusterConfig clusterConfig = dataprocClusterConfiguration.getClusterInfo();

            // builds the cluster request object
            Cluster cluster = DatabricksUtil.retry(getCreateClusterRetryable(), clusterConfig);

            //creates clusterDetails object with cluster name returned from the dataproc API
            this.createClusterAsyncRequest.set(clusterControllerClient.createClusterAsync(connectionConf.getProjectId(),
                    connectionConf.getRegion(), cluster));
            // Waits only for the operation's first metadata, which carries the cluster name. It
            // does not wait for the cluster to reach a running state.
            String clusterName = this.createClusterAsyncRequest.get().getMetadata().get().getClusterName();

            // The name recorded is the one reported in the operation metadata, and the config
            // recorded is the one that was sent.
            this.clusterDetails = DataprocClusterDetails.builder().clusterName(clusterName).clusterConfig(clusterConfig).build();
            log.info("Successfully created dataproc cluster: {}", clusterName);
        } catch (Exception e) {
            log.error("Failed to create dataproc cluster: ", e);
            // Any failure, from policy lookup to cluster creation, ends in an IWException, and
            // clusterDetails then stays null.
            throw new IWException("Failed to create dataproc cluster: ", e);
        }
        return this.clusterDetails;
    }

    /**
     * Empty definition right now
     * @return always null
     */
    @Override
    public ClusterDetails update() {
        // No update is sent to Dataproc, and callers receive null.
        return null;
    }

    /**
     * This method checks if the policy already exists, given the URI
     * @param policyUri
     * @return boolean value, if true then policy already exists, or else not
     */
    protected Boolean existsPolicy(final String policyUri) {
        try {
            log.debug("Checking if policy exists: "+ policyUri);
            // The parent path is projects/<project>/regions/<region>, so only policies in the
            // connection's region are searched.
            ListAutoscalingPoliciesRequest request = ListAutoscalingPoliciesRequest.newBuilder()
                    .setParent("projects/"+connectionConf.getProjectId()+ "/regions/"+connectionConf.getRegion())
                    .build();


            UnaryCallable<ListAutoscalingPoliciesRequest, ListAutoscalingPoliciesResponse> response =
                    autoscalingPolicyServiceClient.listAutoscalingPoliciesCallable();
            ApiFuture<ListAutoscalingPoliciesResponse> apiFuture = response.futureCall(request);
            // The plain unary callable returns a single list response, so only the policies in
            // that response are searched.
            List<AutoscalingPolicy> policies = apiFuture.get().getPoliciesList();
            List<String> policyIds = new ArrayList<>();
            for (AutoscalingPolicy policy: policies) {
                policyIds.add(policy.getId());
            }

            // The part of the URI returned by PathUtil.getFile must exactly equal one of the
            // listed policy ids.
            String policySearchId = PathUtil.getFile(policyUri);
            if (policyIds.contains(policySearchId))
                return true;

        } catch (Exception e) {
            log.error("Error in listing policies: ", e);
            throw new IWException("Failed to list auto scale policies: ", e);
        }
        // Also reached when the region has no policies at all, since the list is then empty.
        return false;
    }

    /**
     * Returns the autoscaling policy, given the policy URI
     * @param policyUri
     * @return AutoscalingPolicy
     */
    protected AutoscalingPolicy getPolicy(final String policyUri) {
        // Stays null if nothing matches, so callers must handle a null return.
        AutoscalingPolicy result = null;
        try {
            log.debug("Getting policy: "+ policyUri);
            ListAutoscalingPoliciesRequest request = ListAutoscalingPoliciesRequest.
                    newBuilder().setParent("projects/"+connectionConf.getProjectId()+"/regions/"+connectionConf.getRegion()).build();

            UnaryCallable<ListAutoscalingPoliciesRequest, ListAutoscalingPoliciesResponse> response =
                    autoscalingPolicyServiceClient.listAutoscalingPoliciesCallable();
            ApiFuture<ListAutoscalingPoliciesResponse> apiFuture = response.futureCall(request);
            List<AutoscalingPolicy> policies = apiFuture.get().getPoliciesList();
            for (AutoscalingPolicy policy: policies) {
                // Matches on substring: the first listed policy whose id appears anywhere inside
                // the given URI is returned, unlike the exact match in existsPolicy.
                if (policyUri.contains(policy.getId()))
                    return policy;
            }
        } catch (Exception e) {
            log.error("Error in listing policies: ", e);
            throw new IWException("Failed to list auto scale policies: ", e);
        }
        log.warn("Unable to find policy "+policyUri);
        // Returns null after logging a warning. Listing errors are not swallowed; they are thrown
        // above as IWException.
        return result;
    }

    /**
     * Creates auto scaling configuration for a Dataproc cluster, given the policy id
     * The auto scaling policy is created on GoogleCloud
     * @param runtimeModel Dataproc runtime model object
     * @param policyId id of the dataproc policy to be assigned
     * @param policyName name of the dataproc policy to be assigned
     * @return AutocalingConfig object with the corresponding Url of the policy
     */
    protected AutoscalingConfig createAutoscaleConfig(DataprocRuntimeModel runtimeModel, String policyId,
                                                      String policyName) {
        log.debug("Auto scaling policy: "+policyId+" "+ policyName);
        try {
            // Fixed YARN tuning: the scale-up factor is 0.05 and the scale-down factor is 1.0. The
            // graceful decommission timeout is 60*60 = 3600 seconds, which is one hour.
            BasicYarnAutoscalingConfig yarnAutoscalingConfig = BasicYarnAutoscalingConfig.newBuilder()
                    .setScaleUpFactor(0.05)
                    .setScaleDownFactor(1.0)
                    .setGracefulDecommissionTimeout(Duration.newBuilder().setSeconds(60*60).build())
                    .build();

            // A 240-second cooldown, four minutes, is set between autoscaling evaluations.
            BasicAutoscalingAlgorithm algorithm = BasicAutoscalingAlgorithm.newBuilder()
                    .setYarnConfig(yarnAutoscalingConfig)
                    .setCooldownPeriod(Duration.newBuilder().setSeconds(240).build())
                    .build();

            // Only the worker group gets bounds, taken from the runtime's autoscale model. The
            // name set here is the full URI that the returned config points to.
            AutoscalingPolicy autoscalingPolicy = AutoscalingPolicy.newBuilder()
                    .setId(policyId)
                    .setName(policyName)
                    .setBasicAlgorithm(algorithm)
                    .setWorkerConfig(InstanceGroupAutoscalingPolicyConfig.newBuilder()
                            .setMinInstances(runtimeModel.getAutoScaleModel().getMinWorkerNodes())
                            .setMaxInstances(runtimeModel.getAutoScaleModel().getMaxWorkerNodes())
                            .build())
                    .build();

            // The request parent has to be the same project and region used in policyName, or the
            // returned URI would not match the created policy.
            CreateAutoscalingPolicyRequest request = CreateAutoscalingPolicyRequest.newBuilder()
                    .setParent("projects/"+connectionConf.getProjectId()+"/regions/"+connectionConf.getRegion())
                    .setPolicy(autoscalingPolicy)
                    .build();
            UnaryCallable<CreateAutoscalingPolicyRequest, AutoscalingPolicy> autoscaleAsync;

            autoscaleAsync = autoscalingPolicyServiceClient.createAutoscalingPolicyCallable();
            // Waits until the policy has been created, so its URI is returned only once the
            // policy exists.
            autoscaleAsync.futureCall(request).get();

            // The URI is taken from the locally built policy, not from the server response, which
            // is awaited only for completion and errors.
            AutoscalingConfig autoscalingConfig = AutoscalingConfig.newBuilder().
                    setPolicyUri(autoscalingPolicy.getName()).build();
            log.info("Policy created");
            return autoscalingConfig;
        } catch (Exception e) {
            throw new IWException("Error while creating auto scaling policy: ", e);
        }
    }

    /**
     * Updates an existing autoscaling policy on GoogleCloud
     * @param autoscalingPolicy
     */
    protected void updateAutoscalingPolicy(AutoscalingPolicy autoscalingPolicy) {
        log.info("Updating auto scaling policy: "+autoscalingPolicy.getId());
        try {
            UpdateAutoscalingPolicyRequest request = UpdateAutoscalingPolicyRequest.newBuilder()
                    .setPolicy(autoscalingPolicy)
                    .build();
            UnaryCallable<UpdateAutoscalingPolicyRequest, AutoscalingPolicy> autoscaleAsync;

            autoscaleAsync = autoscalingPolicyServiceClient.updateAutoscalingPolicyCallable();
            ApiFuture<AutoscalingPolicy> autoscalingPolicyApiFuture = autoscaleAsync.futureCall(request);
            // Blocks until the update completes, so failures arrive here wrapped in IWException.
            autoscalingPolicyApiFuture.get();
            log.info("Policy updated");
        } catch (Exception e) {
            throw new IWException("Error while updating auto scaling policy: ", e);
        }
    }

    /**
     * Deletes an existing auto scaling policy from GoogleCloud
     * @param policyUri URI of the policy to deleted from GoogleCloud
     */
    protected void deleteAutoscalingPolicy(String policyUri) {
        // Does nothing when no policy with this id exists, so deleting twice is harmless.
        if (existsPolicy(policyUri)) {
            log.debug("Deleting auto scaling policy: "+policyUri);
            try {
                // The full resource name is looked up again through getPolicy, so a delete needs
                // two list calls and one delete call.
                DeleteAutoscalingPolicyRequest request = DeleteAutoscalingPolicyRequest.newBuilder().setName(getPolicy(policyUri).getName()).build();
                autoscalingPolicyServiceClient.deleteAutoscalingPolicy(request);
                log.info("Policy deleted");
            } catch (Exception e) {
                throw new IWException("Error deleting auto scaling policy: ", e);
            }
        }
    }

    /**
     * Retryable instance for creating a dataproc batched cluster
     * @return cluster object for a dataproc cluster
     */
    private Retryable<ClusterConfig, Cluster> getCreateClusterRetryable() {
        // Five random characters drawn from letters and digits are generated once per call. They
        // are lowercased below so that the name has no upper-case letters.
        String generatedString = RandomStringUtils.random(5, true, true);
        // With a default name base, random characters aB3xZ and job id j1, the cluster name is
        // base-batch-ab3xz-j1.
        String clusterName = String.format("%s-batch-%s-%s",
                DataprocUtil.getDataprocDefaults().getString("clusterName"), generatedString.toLowerCase(),
                application.getJob().getJobId());
        log.info("Trying to create cluster: {}", clusterName);
        // The lambda captures the name, so every call made on the returned Retryable builds a
        // Cluster with the same name.
        return (bean) -> Cluster.newBuilder().setClusterName(clusterName).setConfig(bean).build();
    }

    /**
     * Retryable instance building a cluster object with the given cluster name
     * @param clusterName name of the dataproc cluster
     * @return cluster object for a dataproc cluster
     */
    private Retryable<ClusterConfig, Cluster> getCreateClusterRetryable(String clusterName) {
        // Used for interactive clusters, where the name comes from the repository instead of being
        // generated.
        return (bean) -> Cluster.newBuilder().setClusterName(clusterName).setConfig(bean).build();
    }

    /**
     * returns the Dataproc cluster config object
     * @return DataprocClusterConfiguration
     */
    @Override
    public ClusterConfiguration getClusterConfiguration() {
        return this.dataprocClusterConfiguration;
    }

    /**
     * Terminates an existing Dataproc cluster on GoogleCloud
     */
    @Override
    public void terminate() {
        log.info("Terminating cluster...");
        // Without a recorded cluster there is nothing to delete, so the method returns without
        // calling Dataproc.
        if (this.clusterDetails == null) {
            log.warn("Cluster not found");
            return;
        }
        String clusterName = this.clusterDetails.getClusterName();
        try {
            // The delete-settings retryable runs before the delete request. Its result is
            // discarded.
            DatabricksUtil.retry(getDeleteClusterRetryable(), this.clusterDetails.getClusterConfig());
            OperationFuture<Empty, ClusterOperationMetadata> deleteClusterAsyncRequest =
                    clusterControllerClient.deleteClusterAsync(connectionConf.getProjectId(), connectionConf.getRegion(), clusterName);
            // Waits at most five minutes for the delete to finish. A timeout or failure becomes an
            // IWException, and clusterDetails is then kept.
            deleteClusterAsyncRequest.get(5, TimeUnit.MINUTES);
            log.info("Successfully terminated dataproc cluster: {}", clusterName);
            // Cleared only after the delete has completed, so terminate can be called again after
            // a failed attempt.
            this.clusterDetails = null;
        } catch (Exception e) {
            // Wraps interruption, timeout and API errors alike.
            throw new IWException("Failed to terminate cluster", e);
        }
    }

    /**
     * Terminates an existing Dataproc cluster on GoogleCloud asynchronously
     * (does not wait for the cluster to get deleted)
     */
    @Override
    public void terminateAsync() {
        // Same guard as terminate: when no cluster is recorded, nothing is sent.
        if (this.clusterDetails == null) {
            log.warn("Cluster not found");
            return;
        }
        String clusterName = this.clusterDetails.getClusterName();
        log.info("Submitting terminate request for the cluster: {}", clusterName);
        try {
            DatabricksUtil.retry(getDeleteClusterRetryable(), this.clusterDetails.getClusterConfig());
            // The returned operation is not awaited, and clusterDetails keeps the cluster name
            // after the request is sent.
            clusterControllerClient.deleteClusterAsync(connectionConf.getProjectId(),
                    connectionConf.getRegion(), clusterName);
            log.info("Terminate cluster request has been submitted");
        } catch (Exception e) {
            throw new IWException("Failed to terminate cluster: ", e);
        }
    }

    /**
     * Retryable instance run before deleting a cluster
     * @return implementation reading the delete cluster settings
     */
    protected Retryable<ClusterConfig, Void> getDeleteClusterRetryable() {
        // The input config is ignored. The lambda only reads the delete-cluster call settings and
        // returns null.
        return (request) -> {
            this.clusterControllerSettings.deleteClusterSettings();
            return null;
        };
    }

    /**
     * Retryable instance for cancelling a running job
     * @param jobId id of the job running on dataproc cluster
     * @return custom implementation for the cancellation of the job
     */
    protected Retryable<Void, Job> getCancelJobRetryable(String jobId) {
        // The input is ignored; the job id captured by the lambda is cancelled in the connection's
        // project and region.
        return (request) -> {
          return this.jobControllerClient.cancelJob(connectionConf.getProjectId(),
                  connectionConf.getRegion(), jobId);
        };
    }

    @Override
    public ComputeType getComputeType() {
        return ComputeType.dataproc;
    }

    /**
     * Follows the same decision as create, but the policy id comes from the compute engine model's
     * own id rather than from the environment template, and the runtime is read from the model in
     * memory instead of from a repository.
     */
    protected AutoscalingConfig getAutoScaleConfig() {
        // For a model id with hex form 7c2e, the policy id is autoscale-7c2e.
        String policyId = "autoscale-"+dataprocClusterConfiguration.getDataprocComputeEngineModel().
                getId().toHexString();
        String policyName =  "projects/"+connectionConf.getProjectId() + "/regions/"+connectionConf.getRegion()+"/autoscalingPolicies/"+
                policyId;

        AutoscalingConfig config = AutoscalingConfig.newBuilder().build();

        ComputeEngineModel computeEngineModel = dataprocClusterConfiguration.getDataprocComputeEngineModel();
        DataprocRuntimeModel runtimeModel; Boolean autoscaleEnabled;
        // A model that is not of type dataproc is cast to the interactive model, so any other
        // concrete type would throw ClassCastException.
        if (computeEngineModel.getComputeType() == ComputeType.dataproc) {
            runtimeModel = ((DataprocComputeEngineModel) computeEngineModel).
                    getConfigurationModel().getRuntime();
            autoscaleEnabled =  ((DataprocComputeEngineModel) computeEngineModel).
                    getConfigurationModel().getRuntime().getEnableAutoScale();
        }
        else {
            runtimeModel = ((DataprocInteractiveComputeEngineModel) computeEngineModel).
                    getConfigurationModel().getRuntime();
            autoscaleEnabled =  ((DataprocInteractiveComputeEngineModel) computeEngineModel).
                    getConfigurationModel().getRuntime().getEnableAutoScale();
        }

        // A null flag is treated as false, and the empty AutoscalingConfig is returned.
        if (autoscaleEnabled != null && autoscaleEnabled) {
            if (!existsPolicy(policyName)) {
                log.info("Policy does not exist");
                config = createAutoscaleConfig(runtimeModel, policyId, policyName);
            }
            else {
                log.info("Policy already exists: " + policyName);
                config = AutoscalingConfig.newBuilder().setPolicyUri(policyName).build();
            }
        }
        return config;
    }

    /**
     * Builds the cluster details of the interactive cluster stored for the compute engine
     * @return DataprocClusterDetails of the existing cluster
     */
    protected DataprocClusterDetails getExistingClusterDetails() {
        // Generates the cluster configuration with no application. Calling getAutoScaleConfig can
        // create a policy on Google Cloud as a side effect.
        dataprocClusterConfiguration.generateClusterConfig(null, getAutoScaleConfig());

        ComputeEngineModel computeEngineModel = dataprocClusterConfiguration.getDataprocComputeEngineModel();
        Preconditions.checkNotNull(computeEngineModel,
                "Compute engine model found to be null in configuration");

        // The interactive cluster's name is the cluster id saved on the interactive compute engine
        // record.
        String clusterName = InteractiveComputeEngineRepository.findOne(computeEngineModel.getId().toHexString()).
                getClusterId();

        // Fails early with a message asking for the interactive cluster to be created when no id
        // is stored.
        if (clusterName == null || clusterName.isEmpty())
            throw new IWException("Interactive cluster associated with this environment has not not created. Please create a cluster and retry");

        log.info("Submitting job on cluster id: {}", clusterName);

        // builds the cluster object for the existing cluster name
        Cluster cluster = DatabricksUtil.retry(getCreateClusterRetryable(clusterName), dataprocClusterConfiguration.getClusterInfo());

        // The config recorded is the one generated locally; no call is made to read the live
        // cluster's config.
        ClusterConfig cloudConfig = cluster.getConfig();
        this.clusterDetails = DataprocClusterDetails.builder().clusterName(clusterName).clusterConfig(cloudConfig).build();
        return this.clusterDetails;

    }

    /**
     * This method submits the application or job or transformation workflow on top of the cluster
     * @param application encapsulates the Dataproc Application.
     * @return the application run status
     */
    @Override
    public ApplicationRun submit(Application application) {
        // Replaces any application given earlier through setApplication.
        this.application = application;
        ApplicationRun applicationRun = new ApplicationRun();

        // The job request is built from the application and existingClusterDetails. That field is
        // not assigned anywhere in this class.
        DataprocSubmitRequest submitRequestCreator = new DataprocSubmitRequest(application);
        Job request = submitRequestCreator.createRunNowRequest(existingClusterDetails);
        log.info("Job Configurations: \n{}", request);

        // Sends the job as a long-running operation, so the job id is known before the job
        // finishes.
        OperationFuture<Job, JobMetadata> jobFuture =
                jobControllerClient.submitJobAsOperationAsync(connectionConf.getProjectId(),
                        connectionConf.getRegion(), request);
        String jobUuid;
        try {

            // Blocks only until the operation metadata arrives, which holds the Dataproc job id.
            jobUuid = jobFuture.getMetadata().get().getJobId();
        } catch (InterruptedException | ExecutionException e) {
            throw new IWException("Thread interrupted: ", e);
        }
        log.info("Started Dataproc job run with id: {}", jobUuid);
        // The Dataproc job id becomes the run id, and getApplicationStatus, killApplication and
        // the stage queries use it later.
        applicationRun.setRunId(jobUuid);
        applicationRun.setJob(application.getJob());
        return applicationRun;
    }

    /**
     * Returns the Dataproc application  run status
     * @param applicationRun
     * @return ApplicationStatus
     */
    @Override
    public ApplicationStatus getApplicationStatus(ApplicationRun applicationRun) {
        //call to get job with metadata
        Job response = DatabricksUtil.retry((id) -> jobControllerClient.
                getJob(connectionConf.getProjectId(), connectionConf.getRegion(), applicationRun.getRunId()), applicationRun.getRunId());
        // getJob is retried through DatabricksUtil.retry with the run id.
        log.debug("Application status response for run id {}: {}", applicationRun.getRunId(), response.getStatus());

        // The status object receives both the raw Job and this cluster instance.
        ApplicationStatus applicationStatus = new DataprocApplicationStatus(response, this);
        applicationStatus.setApplicationRun(applicationRun);
        applicationStatus.setResult(response);
        return applicationStatus;
    }

    @Override
    public ApplicationStatus monitor(ApplicationRun applicationRun) {
        // Returns null, and no monitoring is done here.
        return null;
    }

    /**
     * Updates the job status to cancel
     * @param applicationRun
     * @return boolean value indicating if the application has been killed or not
     */
    @Override
    public boolean killApplication(ApplicationRun applicationRun) {
        // Delegates to the run-id overload.
        return killApplication(applicationRun.getRunId());
    }

    /**
     * Kills the application based on id provided as input
     * @param jobId
     * @return true if the cancel request succeeded, false otherwise
     */
    protected boolean killApplication(String jobId) {
        try {
            // A service stopped through the interactive cluster has no cluster details: its
            // configured cluster id is logged then.
            log.info("Submitting cancel request for application: {} on cluster id : {}", jobId,
                    this.clusterDetails == null ? dataprocClusterConfiguration.getExistingClusterId() : this.clusterDetails.getClusterName());
            // The cancel request goes through DatabricksUtil.retry with the job id.
            DatabricksUtil.retry((id) -> jobControllerClient.cancelJob(connectionConf.getProjectId(),
                    connectionConf.getRegion(), jobId), jobId);
        } catch (Exception e) {
            // Every failure is logged and reported as false instead of being thrown, so callers
            // such as cancel go on without an exception.
            log.warn("Failed to cancel job {}. Please cancel the job manually", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Nothing is uploaded for Dataproc.
     */
    @Override
    public void uploadResources() {

    }

    @Override
    public void cancel(ApplicationRun applicationRun) {
        // The boolean from killApplication is dropped, so a failed cancel shows up only in the
        // log.
        killApplication(applicationRun);
    }

    /**
     * Builds an ordered list of named stages: cluster states prefixed CLUSTER_, then job states
     * prefixed JOB_, each with a start time in milliseconds. Both arguments must be non-null.
     */
    private List<DataprocApplicationStage> getDataprocApplicationStages(final String clusterName, final String runId) {

        Preconditions.checkNotNull(clusterName, "Cluster name cannot not be null");
        Preconditions.checkNotNull(runId, "Run id cannot be null");

        List<DataprocApplicationStage> clusterDASList = null;
        Cluster cluster = null;

        // Only NotFoundException is read as a deleted cluster. Other API errors propagate to the
        // caller.
        try {
            cluster = clusterControllerClient.getCluster(connectionConf.getProjectId(), connectionConf.getRegion(), clusterName);
        } catch (NotFoundException e) {
            log.info("Cluster get call failed: Assuming Cluster is Deleted");
        }

        // For a deleted cluster, a CLUSTER_DELETED stage stamped with the current time is appended
        // to a copy of the last cluster stages seen.
        if (cluster == null) {
            DataprocApplicationStage finalStage = new DataprocApplicationStage();
            finalStage.setName("CLUSTER_DELETED");
            finalStage.setStartTime(System.currentTimeMillis());

            // The copy is not stored back, so repeated calls after deletion add exactly one
            // CLUSTER_DELETED stage to the same earlier list.
            clusterDASList = (this.prevClusterDASList != null) ? new ArrayList<>(this.prevClusterDASList) : new ArrayList<>();
            clusterDASList.add(finalStage);
        } else {

            // The history holds past states, and the current status is appended so that the latest
            // state is included too.
            ArrayList<ClusterStatus> clusterStatusList = new ArrayList<>(cluster.getStatusHistoryList());
            clusterStatusList.add(cluster.getStatus());
            clusterDASList = clusterStatusList.stream().map(cs -> {
                DataprocApplicationStage stage = new DataprocApplicationStage();
                // Seconds are turned into milliseconds and nanos are dropped. For example, 120
                // seconds becomes 120000 ms.
                stage.setStartTime(cs.getStateStartTime().getSeconds()*1000);
                String name = cs.getState().name();
                name = "CLUSTER_" + name;
                stage.setName(name);
                return stage;
            }).collect(Collectors.toList());
            // Cached here so that the stages survive if a later call finds the cluster gone.
            this.prevClusterDASList = clusterDASList;
        }

        // The job is always fetched, and a failed job lookup is not caught here.
        Job job = jobControllerClient.getJob(connectionConf.getProjectId(), connectionConf.getRegion(), runId);

        // The same history-plus-current pattern as for the cluster, so the last entry is the job's
        // present state.
        List<JobStatus> jobStatusList = new ArrayList<>(job.getStatusHistoryList());
        jobStatusList.add(job.getStatus());

        List<DataprocApplicationStage> jobDASList = jobStatusList.stream().map( js -> {
            DataprocApplicationStage stage = new DataprocApplicationStage();
            stage.setStartTime(js.getStateStartTime().getSeconds()*1000);
            String name = js.getState().name();
            name = "JOB_" + name;
            stage.setName(name);
            return stage;
        }).collect(Collectors.toList());


        // cluster stages followed by job stages
        List<DataprocApplicationStage> stageList = new ArrayList<>();
        // Cluster stages come before job stages, and getApplicationStages applies them in exactly
        // this order.
        stageList.addAll(clusterDASList);
        stageList.addAll(jobDASList);
        return stageList;
    }

    /**
     * Applies a status change only if DataprocUtil's transition map lists the new status as
     * reachable from the current one; otherwise the DTO is left as it is. On an allowed change,
     * the earliest start and the latest end are kept.
     */
    private void setStageDTOStateAndTimes(ApplicationStageDTO dto, ApplicationStageStatus newStatus,
                                          Long newStartTime, Long newEndTime) {
        ApplicationStageStatus currentStatus = dto.getStageStatus();
        // Because of this check, a later stage cannot move a DTO back to a status the map does not
        // allow from its present one.
        if (DataprocUtil.stateMapForApplicationStageStatus.get(currentStatus).contains(newStatus)) {
            dto.setStageStatus(newStatus);
            // The start time only moves earlier. With a stored start of 5000 and a new start of
            // 3000, the result is 3000; with a new start of 8000, it stays 5000.
            if (newStartTime != null &&
                    (dto.getStartTime() == null || newStartTime < dto.getStartTime())) {
                dto.setStartTime(newStartTime);
            }
            // The end time only moves later. With a stored end of 9000 and a new end of 7000, it
            // stays 9000.
            if (newEndTime != null && (dto.getEndTime() == null || newEndTime > dto.getEndTime())) {
                dto.setEndTime(newEndTime);
            }
        }
    }

    /**
     * Turns the Dataproc stage list into the platform's setup, execution and cleanup records.
     * Stages are applied in order and each one can only advance a record as
     * setStageDTOStateAndTimes allows.
     */
    public List<ApplicationStageDTO> getApplicationStages(final String clusterName, final String runId) {

        ApplicationStageDTO setupDTO = ClusterUtil.getApplicationStageDTOForSetup();
        ApplicationStageDTO executionDTO = ClusterUtil.getApplicationStageDTOForExecution();
        ApplicationStageDTO cleanupDTO = ClusterUtil.getApplicationStageDTOForCleanup();
        List<DataprocApplicationStage> stageList = getDataprocApplicationStages(clusterName, runId);
        // A persistent launch strategy means the cluster already exists, so setup and cleanup are
        // not reported and the execution record depends on job states.
        boolean isPersistentCluster = getClusterConfiguration().getLaunchStrategy().equals(LaunchStrategy.persistent);

        final StringBuilder logString = new StringBuilder();

        stageList.stream().forEach((stage) -> logString
                .append(stage.getName())
                .append(":")
                .append(stage.getStartTime())
                .append("  "));

        log.debug("Status: {}", logString);

        // Each stage name selects which records change; names such as CLUSTER_DELETED or
        // CLUSTER_DELETING fall through to the warning.
        stageList.stream()
                .forEach(stage -> {
                    switch (stage.getName()) {
                        // These three early job states all mean that the job has started and has
                        // not finished.
                        case "JOB_PENDING":
                        case "JOB_SETUP_DONE":
                        case "JOB_RUNNING":
                            // On a persistent cluster, execution starts as soon as the job is
                            // pending. Setup is marked running either way, but it is not returned
                            // for persistent clusters.
                            if (isPersistentCluster)
                                setStageDTOStateAndTimes(
                                        executionDTO,
                                        ApplicationStageStatus.running,
                                        stage.getStartTime(),
                                        null
                                );
                            setStageDTOStateAndTimes(
                                    setupDTO,
                                    ApplicationStageStatus.running,
                                    stage.getStartTime(),
                                    null
                            );
                            break;
                        case "CLUSTER_CREATING":
                            setStageDTOStateAndTimes(
                                    setupDTO,
                                    ApplicationStageStatus.running,
                                    stage.getStartTime(),
                                    null
                            );
                            break;
                        // Setup completes at the time the cluster started running, and on an
                        // ephemeral cluster execution starts at that same moment.
                        case "CLUSTER_RUNNING":
                            setStageDTOStateAndTimes(
                                    setupDTO,
                                    ApplicationStageStatus.completed,
                                    null,
                                    stage.getStartTime()
                            );
                            // Ephemeral clusters start execution here rather than at the job
                            // states, which would be earlier than the job's own timing.
                            if (!isPersistentCluster)
                                setStageDTOStateAndTimes(
                                        executionDTO,
                                        ApplicationStageStatus.running,
                                        stage.getStartTime(),
                                        null
                                );
                            break;
                        // The end of execution is the JOB_DONE time. Cleanup is given a fixed 5000
                        // ms span, so a stage at 120000 ms gives cleanup 120000 to 125000.
                        case "JOB_DONE":
                            setStageDTOStateAndTimes(
                                    executionDTO,
                                    ApplicationStageStatus.completed,
                                    null,
                                    stage.getStartTime()
                            );
                            // The cleanup times are derived from the job time and not measured
                            // from the cluster deletion.
                            setStageDTOStateAndTimes(
                                    cleanupDTO,
                                    ApplicationStageStatus.completed,
                                    stage.getStartTime(),
                                    stage.getStartTime() + 5000
                            );
                            break;
                        // A cluster error fails all three records. Only setup gets an end time,
                        // the time of the error.
                        case "CLUSTER_ERROR":
                            setStageDTOStateAndTimes(
                                    setupDTO,
                                    ApplicationStageStatus.failed,
                                    null,
                                    stage.getStartTime()
                            );
                            setStageDTOStateAndTimes(
                                    executionDTO,
                                    ApplicationStageStatus.failed,
                                    null,
                                    null
                            );
                            setStageDTOStateAndTimes(
                                    cleanupDTO,
                                    ApplicationStageStatus.failed,
                                    null,
                                    null
                            );
                            break;
                        // A job error fails setup and execution at the error time. Cleanup then
                        // depends on whether the transition map kept setup at completed.
                        case "JOB_ERROR":
                            setStageDTOStateAndTimes(
                                    setupDTO,
                                    ApplicationStageStatus.failed,
                                    null,
                                    stage.getStartTime()
                            );
                            setStageDTOStateAndTimes(
                                    executionDTO,
                                    ApplicationStageStatus.failed,
                                    null,
                                    stage.getStartTime()
                            );
                            // Read after the attempt to fail setup, so cleanup counts as completed
                            // with the 5000 ms span only if setup stayed completed.
                            if (setupDTO.getStageStatus().equals(ApplicationStageStatus.completed)) {
                                setStageDTOStateAndTimes(
                                        cleanupDTO,
                                        ApplicationStageStatus.completed,
                                        stage.getStartTime(),
                                        stage.getStartTime() + 5000
                                );
                            } else {
                                setStageDTOStateAndTimes(
                                        cleanupDTO,
                                        ApplicationStageStatus.failed,
                                        null,
                                        null
                                );
                            }
                            break;
                        // Any other stage, including every stage of a later state name, is only
                        // logged and changes no record.
                        default:
                            log.warn("Unhandled stage detected in Dataproc application: {}: {}",
                                    stage.getName(), stage.getStartTime());
                    }
                });

        // An ephemeral cluster returns setup, execution and cleanup in that order, while a
        // persistent cluster returns execution alone.
        List<ApplicationStageDTO> stageDTOList = new ArrayList<>();
        if (!isPersistentCluster) stageDTOList.add(setupDTO);
        stageDTOList.add(executionDTO);
        if (!isPersistentCluster) stageDTOList.add(cleanupDTO);
        return stageDTOList;
    }

    /**
     * Closes resources held by this object.
     */
    @Override
    public void close() {
        // Each client is told to stop at once and is then given up to 5000 ms to finish, in the
        // order autoscaling, job and cluster.
        try {
            if (autoscalingPolicyServiceClient != null) {
                log.info("Closing dataproc auto scaling service client");
                autoscalingPolicyServiceClient.shutdownNow();
                autoscalingPolicyServiceClient.awaitTermination(5000, TimeUnit.MILLISECONDS);
            }
            if (jobControllerClient != null) {
                log.info("Closing dataproc job controller client");
                jobControllerClient.shutdownNow();
                jobControllerClient.awaitTermination(5000, TimeUnit.MILLISECONDS);
            }
            if (clusterControllerClient != null) {
                log.info("Closing dataproc cluster controller client");
                clusterControllerClient.shutdownNow();
                clusterControllerClient.awaitTermination(5000, TimeUnit.MILLISECONDS);
            }


            // Closed only after all three shutdown waits, so a slow client can delay the others by
            // at most its own 5000 ms.
            if (autoscalingPolicyServiceClient != null) {
                autoscalingPolicyServiceClient.close();
            }
            if (jobControllerClient != null) {
                jobControllerClient.close();
            }
            if (clusterControllerClient != null) {
                clusterControllerClient.close();
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failure part way through leaves the
            // remaining clients unclosed.
            log.error("Failed to close resources: ", e);
        }
    }


    /**
     * Restart is not supported for Dataproc clusters; does nothing
     */
    @Override
    public void restart() {
    }

    /**
     * Gets status of the cluster given the cluster id
     * @return ClusterStatus of the cluster
     */
    @Override
    public io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus getStatus() {
        String clusterId;
        // A new cluster is identified by the recorded cluster name, and an existing one by its
        // configured id.
        if (dataprocClusterConfiguration.isNewCluster()) {
            if (this.clusterDetails == null) {
                clusterId = null;
            } else {
                clusterId = this.clusterDetails.getClusterName();
            }
        }
        else {
            clusterId = dataprocClusterConfiguration.getExistingClusterId();
        }
        // With no id, for example before create has run, the status is IW_UNKNOWN and Dataproc is
        // not called.
        if (clusterId == null || clusterId.isEmpty()) {
            return io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus.IW_UNKNOWN;
        }
        try {
            // A failed lookup, such as a deleted cluster, falls into the catch below and yields
            // IW_UNKNOWN.
            Cluster cluster = clusterControllerClient.getCluster(connectionConf.getProjectId(),
                    connectionConf.getRegion(), clusterId);
            // Known Dataproc states map by enum name, so RUNNING becomes the platform status
            // RUNNING. A name the platform enum lacks throws, and that also yields IW_UNKNOWN.
            if (cluster.getStatus().getState() != ClusterStatus.State.UNKNOWN &&
                    cluster.getStatus().getState() != ClusterStatus.State.UNRECOGNIZED)
                return io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus.valueOf(
                        cluster.getStatus().getState().toString());
            else {
                // When the v1 API gives UNKNOWN or UNRECOGNIZED, the state is read as a string
                // from the v1beta2 REST API and mapped by the same enum name.
                return io.milerix.platform.metadb.core.model.entities.environment.cluster.
                        ClusterStatus.valueOf(getStoppedState());
            }
        } catch (Exception e) {
            log.error("Unexpected exception: {}", e.getMessage());
            log.debug("Stacktrace: ", e);
            // Every failure in this block is reduced to IW_UNKNOWN, with the stack trace only at
            // debug level.
            return io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus.IW_UNKNOWN;
        }
    }

    /**
     * Reads the cluster state through a REST GET rather than through the gRPC client, always for
     * the configured existing cluster id and not for clusterDetails.
     */
    protected String getStoppedState() {

        try {
            // The URL fills project, region and cluster id taken from the cluster configuration,
            // not from the connection configuration.
            String url = String.format("https://dataproc.googleapis.com/v1beta2/projects/%s/regions/%s/clusters/%s",
                    this.dataprocClusterConfiguration.getProjectId(),
                    this.dataprocClusterConfiguration.getRegion(),
                    this.dataprocClusterConfiguration.getExistingClusterId());
            final String response = DataprocUtil.sendRequest("GET", url, dataprocClusterConfiguration);
            final JSONParser parser = new JSONParser();
            final JSONObject json = (JSONObject) parser.parse(response);

            // Returns the state field from the status object of the JSON reply. Parse and I/O
            // errors are wrapped as IWException above.
            return ((JSONObject) json.get("status")).get("state").toString();

        } catch (ParseException e) {
            throw new IWException("Error while parsing the response from Dataproc API: ", e);
        } catch (IOException e) {
            throw new IWException(e.getMessage(), e);
        }
    }
}
