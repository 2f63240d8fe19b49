/*
 * Builds RunTimeContext objects (cluster, cluster file system, data lake and execution engine,
 * plus a metastore for the encoded-configuration form) and runs interactive jobs and long-lived
 * interactive services through them. Each run entry point (executeAndAwait and submit) follows the
 * same order: it resolves a DispatcherConfiguration, loads the environment jars for the compute
 * type into the system class loader, builds the context, and wraps the job in an
 * InteractiveApplication and an ExecutionContext. It then runs that on a single-thread executor
 * and follows the run with an InteractiveApplicationHandle. In the job paths on
 * ComputeType.emrInteractive, a JobTimeoutMonitor is scheduled and shares an AtomicBoolean that
 * turns a failed or cancelled result into a timeout error. A started service's run id is kept in
 * InteractiveClusterRepository, which the terminate and status methods read back and clear.
 */
package io.milerix.platform.job.dispatcher.core.context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.InteractiveJob;
import io.milerix.platform.job.dispatcher.client.api.InteractiveService;
import io.milerix.platform.job.dispatcher.client.api.InteractiveServiceStatus;
import io.milerix.platform.job.dispatcher.client.api.InvalidClusterStateException;
import io.milerix.platform.job.dispatcher.client.api.Job;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationHandle;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.application.api.InteractiveApplication;
import io.milerix.platform.job.dispatcher.core.application.api.InteractiveApplicationHandle;
import io.milerix.platform.job.dispatcher.core.cluster.api.Cluster;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterFactory;
import io.milerix.platform.job.dispatcher.core.cluster.api.PersistentCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksInteractiveCluster;
import io.milerix.platform.job.dispatcher.core.configuration.ApplicationConfiguration;
import io.milerix.platform.job.dispatcher.core.configuration.DispatcherConfiguration;
import io.milerix.platform.job.dispatcher.core.configuration.EnvironmentTemplate;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLakeFactory;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.exception.ApplicationTimedOutException;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.ExecutionEngineFactory;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.metastore.api.Metastore;
import io.milerix.platform.job.dispatcher.core.metastore.api.MetastoreConfiguration;
import io.milerix.platform.job.dispatcher.core.metastore.api.MetastoreFactory;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageFactory;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherClassLoader;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.job.dispatcher.core.util.JobTimeoutMonitor;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.InteractiveClusterRepository;

import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance fields, so each method creates, uses and shuts down its own executors and
 * context and shares no state with concurrent calls.
 */
public class InteractiveApplicationContext extends ApplicationContext {

    private static final Logger log = LoggerFactory.getLogger(InteractiveApplicationContext.class);

    /**
     * Lazily created by applicationContext(); null until the first call.
     */
    private static InteractiveApplicationContext interactiveApplicationContext;

    private InteractiveApplicationContext() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public static synchronized InteractiveApplicationContext applicationContext() {
        if (interactiveApplicationContext == null) {
            interactiveApplicationContext = new InteractiveApplicationContext();
        }
        return interactiveApplicationContext;
    }

    /**
     * The caller owns the returned context and must close it; nothing here closes it.
     */
    public RunTimeContext runtimeContext(String configuration) throws IOException {
        return buildRuntimeContext(configuration);
    }

    /**
     * Expects configuration to be Base64-encoded JSON of an ApplicationConfiguration; a JSON parse
     * failure surfaces as IOException and is not retried.
     */
    private RunTimeContext buildRuntimeContext(String configuration) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        ApplicationConfiguration applicationConfiguration;
        try {
            // Any IllegalArgumentException from this first attempt triggers a second decode below.
            applicationConfiguration = objectMapper.readValue(CommonsUtil.base64Decode(configuration), ApplicationConfiguration.class);
        } catch (IllegalArgumentException e) {
            // The MIME decoder ignores characters outside the Base64 alphabet, such as line
            // breaks, so input split across lines can still be read.
            applicationConfiguration = objectMapper.readValue(Base64.getMimeDecoder().decode(configuration), ApplicationConfiguration.class);
        }
        // The environment template supplies the storage, metastore, cluster and user engine
        // settings, while the decoded entity type selects the engine.
        EnvironmentTemplate environmentTemplate = applicationConfiguration.getEnvironmentTemplate();
        StorageConfiguration storageConfiguration = StorageFactory.getStorageConfiguration(environmentTemplate.getStorage());
        MetastoreConfiguration metastoreConfiguration = MetastoreFactory.getMetastoreConfiguration(environmentTemplate.getMetastoreModel());
        ClusterConfiguration clusterConfiguration = ClusterFactory.getClusterConfiguration(environmentTemplate.getCluster());
        // The file-system properties handed to the engine are derived from the storage settings
        // for the CLUSTER access point.
        FSConfiguration fsConfiguration = DataLakeFactory.fsConfiguration(storageConfiguration, FSAccessPoint.CLUSTER);
        EngineConfiguration engineConfiguration = ExecutionEngineFactory.getEngineConfiguration(environmentTemplate.getCluster(),
                applicationConfiguration.getEntityType(),
                fsConfiguration.fsConfigurationProperties(),
                environmentTemplate.getUserEngineConfiguration());
        // Each of the four configurations must be non-null; a null one fails with
        // NullPointerException carrying the message shown, before any context object is created.
        Preconditions.checkNotNull(clusterConfiguration, "Cluster configuration found to be null in application configuration");
        Preconditions.checkNotNull(storageConfiguration, "Storage configuration found to be null in application configuration");
        Preconditions.checkNotNull(metastoreConfiguration, "Metastore configuration found to be null in application configuration");
        Preconditions.checkNotNull(engineConfiguration, "Execution engine configuration found to be null in application configuration");
        log.info("Initialising runtime context on the cluster");
        RunTimeContext runTimeContext = new RunTimeContext();
        log.info("Initialising cluster fs");
        // Unlike the entity-based builders, this one opens the cluster file system with
        // FSAccessPoint.CLUSTER and never sets a Cluster on the context.
        IWFS clusterFS = ClusterFactory.getClusterFS(clusterConfiguration, FSAccessPoint.CLUSTER);
        runTimeContext.clusterFS(clusterFS);
        runTimeContext.computeType(environmentTemplate.getCluster().getComputeType());
        log.info("Initialising execution engine configuration");
        runTimeContext.engineConfiguration(engineConfiguration);
        log.info("Initialising execution engine");
        // The engine is created before the data lake and metastore because both factories take it
        // as an argument.
        Engine engine = ExecutionEngineFactory.getExecutionEngine(engineConfiguration, applicationConfiguration.getEntityType());
        runTimeContext.engine(engine);
        DataLake dataLake = DataLakeFactory.getDataLakeOnCluster(storageConfiguration, engine);
        log.info("Initialising data lake");
        runTimeContext.dataLake(dataLake);
        log.info("Initialising metastore");
        Metastore metastore = MetastoreFactory.getMetastore(metastoreConfiguration, engine);
        runTimeContext.metastore(metastore);
        return runTimeContext;
    }

    /**
     * Builds a context from the stored entity configuration, applying the job's user engine
     * settings before any getter is read. It performs the same steps as the
     * DispatcherConfiguration overload below and, unlike the string form, builds no metastore.
     */
    private RunTimeContext buildRuntimeContext(EntityType entityType, String entityId, IWConfiguration userEngineConfiguration) {
        DispatcherConfiguration configuration = new DispatcherConfiguration(entityId, entityType);
        configuration.setUserEngineConfiguration(userEngineConfiguration);
        log.info("Initialising runtime context");
        RunTimeContext runTimeContext = new RunTimeContext();
        log.info("Initialising cluster");
        // The same interactive cluster configuration feeds both the Cluster and its file system,
        // so the two describe one cluster.
        Cluster cluster = ClusterFactory.getCluster(configuration.getInteractiveClusterConfiguration(), entityType);
        runTimeContext.cluster(cluster);
        log.info("Initialising cluster fs");
        // The cluster file system and the data lake are opened with FSAccessPoint.LOCAL, while the
        // engine's file-system properties are derived for FSAccessPoint.CLUSTER, so one context
        // carries both views of the same storage.
        IWFS clusterFS = ClusterFactory.getClusterFS(configuration.getInteractiveClusterConfiguration(), FSAccessPoint.LOCAL);
        runTimeContext.clusterFS(clusterFS);
        runTimeContext.computeType(configuration.getComputeEngineModel().getComputeType());
        log.info("Initialising data lake");
        DataLake dataLake = DataLakeFactory.getDataLake(configuration.getStorageConfiguration(), FSAccessPoint.LOCAL);
        runTimeContext.dataLake(dataLake);
        FSConfiguration fsConfig = DataLakeFactory.fsConfiguration(configuration.getStorageConfiguration(), FSAccessPoint.CLUSTER);
        log.info("Initialising execution engine");
        EngineConfiguration engineConfiguration = configuration.getInteractiveEngineConfiguration(fsConfig.fsConfigurationProperties());
        Engine engine = ExecutionEngineFactory.getExecutionEngine(engineConfiguration, entityType);
        runTimeContext.engine(engine);
        return runTimeContext;
    }

    /**
     * Same steps as the overload above, for a DispatcherConfiguration the caller has already
     * prepared. It is used by the submit, terminate, status and runtimeContextFromEntity paths, of
     * which only the submit methods set user engine settings on it first.
     */
    private RunTimeContext buildRuntimeContext(DispatcherConfiguration dispatcherConfiguration) {
        log.info("Initialising runtime context");
        RunTimeContext runTimeContext = new RunTimeContext();
        log.info("Initialising cluster");
        Cluster cluster = ClusterFactory.getCluster(dispatcherConfiguration.getInteractiveClusterConfiguration(),
                dispatcherConfiguration.getEntityType());
        runTimeContext.cluster(cluster);
        log.info("Initialising cluster fs");
        IWFS clusterFS = ClusterFactory.getClusterFS(dispatcherConfiguration.getInteractiveClusterConfiguration(), FSAccessPoint.LOCAL);
        runTimeContext.clusterFS(clusterFS);
        // This compute type is what later decides the hook, timeout-monitor and cluster-check
        // branches.
        runTimeContext.computeType(dispatcherConfiguration.getComputeEngineModel().getComputeType());
        log.info("Initialising data lake");
        DataLake dataLake = DataLakeFactory.getDataLake(dispatcherConfiguration.getStorageConfiguration(), FSAccessPoint.LOCAL);
        runTimeContext.dataLake(dataLake);
        FSConfiguration fsConfig = DataLakeFactory.fsConfiguration(dispatcherConfiguration.getStorageConfiguration(), FSAccessPoint.CLUSTER);
        log.info("Initialising execution engine");
        EngineConfiguration engineConfiguration =
                dispatcherConfiguration.getInteractiveEngineConfiguration(fsConfig.fsConfigurationProperties());
        Engine engine = ExecutionEngineFactory.getExecutionEngine(engineConfiguration, dispatcherConfiguration.getEntityType());
        runTimeContext.engine(engine);
        return runTimeContext;
    }

    /**
     * No user engine configuration is set on the DispatcherConfiguration here; the caller must
     * close the returned context.
     */
    public RunTimeContext runtimeContextFromEntity(String entityId, EntityType entityType) {
        DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(entityId, entityType);
        return buildRuntimeContext(dispatcherConfiguration);
    }

    /**
     * Throws InvalidClusterStateException when the entity's interactive cluster is not usable. For
     * ComputeType.databricksInteractive a cluster passes if it is running or terminated, and fails
     * only when it is neither; any other type must be running. The handle is opened in
     * try-with-resources, so it is closed on every path. Any other exception, including a failed
     * cast, is wrapped in IWException.
     */
    @SuppressWarnings("deprecation")
    private void checkClusterExists(RunTimeContext runTimeContext,
                                    DispatcherConfiguration dispatcherConfiguration) {
        // Requires a Cluster on the context, which only the entity-based builders set.
        log.info("Detected {} cluster", runTimeContext.cluster().getComputeType());
        try (PersistentCluster compute = (PersistentCluster)
                ClusterFactory.getInteractiveCluster(dispatcherConfiguration.getInteractiveClusterConfiguration())) {
            // The compute type here is read from the cluster handle's own configuration, not from
            // the context logged above.
            if (compute.getClusterConfiguration().getComputeType() == ComputeType.databricksInteractive) {
                // The DatabricksInteractiveCluster cast is only reached for that compute type.
                if (!compute.isClusterRunning() && !((DatabricksInteractiveCluster) compute).isClusterTerminated()) {
                    throw new InvalidClusterStateException("Cluster is not created. Please create the cluster and retry");
                }
            } else {
                if (!compute.isClusterRunning()) {
                    throw new InvalidClusterStateException("Cluster is not created. Please create the cluster and retry");
                }
            }
        } catch (InvalidClusterStateException e) {
            // Rethrown before the generic clause so that callers see the cluster-state error
            // itself rather than an IWException wrapping it.
            throw e;
        } catch (Exception e) {
            throw new IWException("Error while checking for cluster", e);
        }
    }

    /**
     * Does not throw for an ordinary exception: any failure, from loading the configuration or
     * environment jars through to the status query, is logged and reported as
     * IWClusterStatus.ERROR. It builds no RunTimeContext; a standalone PersistentCluster handle is
     * opened and closed around the single getIWStatus call.
     */
    @SuppressWarnings("deprecation")
    public IWClusterStatus getClusterStatus(Job job) {
        try {
            DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(job.getEntityId(),
                    job.getEntityType());
            // The environment jars for the entity's compute type are loaded before any cluster
            // object is created, the same order that every method here uses.
            JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
                    dispatcherConfiguration.initialiseInteractiveClusterModel().getComputeType(),
                    job.getEntityType());
            try (PersistentCluster compute = (PersistentCluster)
                    ClusterFactory.getInteractiveCluster(dispatcherConfiguration.getInteractiveClusterConfiguration())) {
                return compute.getIWStatus();
            } catch (Exception e) {
                // This wrapper is caught at once by the outer handler, so it only shapes the
                // logged message; callers still get ERROR.
                throw new IWException("Error while trying to get cluster status", e);
            }
        } catch (Exception e) {
            log.error("Error while getting IW Cluster Status: ", e);
            return IWClusterStatus.ERROR;
        }
    }

    /**
     * Returns as soon as the completion listener is attached, and the job's outcome is delivered
     * to jobProgressListener. Setup failures before that point are thrown to the caller instead:
     * InvalidClusterStateException unchanged, whether thrown directly or found as the cause of
     * another exception, and everything else as IWException.
     */
    public void executeAndAwait(InteractiveJob job, JobProgressListener<JobStatus> jobProgressListener) {
        Preconditions.checkNotNull(job, "Job metadata cannot be null");
        DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(job.getEntityId(), job.getEntityType());
        // The listening decorator lets a completion listener be attached to the submitted task;
        // this executor runs the one task and then the listener.
        ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Shared with JobTimeoutMonitor and read after the run ends to tell a timeout from an
        // ordinary failure.
        AtomicBoolean isTimedOut = new AtomicBoolean(false);
        // Declared outside the try so the finally block can close a context that was built before
        // a later step failed.
        RunTimeContext builtRuntimeContext = null;
        // Marks the hand-over of ownership: once it is true, the listener is responsible for
        // shutting down both executors and closing the context, so the finally block must not.
        boolean listenerAttached = false;
        try {
            JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
                    dispatcherConfiguration.initialiseInteractiveClusterModel().getComputeType(),
                    job.getEntityType());
            // Also copied into builtRuntimeContext, because runtimeContext must stay effectively
            // final to be captured by the listener lambda while the outer variable is reassigned.
            RunTimeContext runtimeContext = buildRuntimeContext(job.getEntityType(),
                    job.getEntityId(), job.getEngineConfigurations());
            builtRuntimeContext = runtimeContext;
            InteractiveApplication application = new InteractiveApplication(job,
                    runtimeContext, getApplicationConfiguration(job, dispatcherConfiguration),
                    dispatcherConfiguration.getPlatform());
            ExecutionContext executionContext = new ExecutionContext(application, runtimeContext);
            // The pre-hook runs on the calling thread before submission, so a pre-hook failure is
            // thrown to the caller rather than reported to the listener.
            executionContext.executePreHook(application);
            ListenableFuture<ApplicationStatus> future = executorService.submit(executionContext);
            // The listener runs on the same single-thread executor once the execution context task
            // has returned, so that thread is free by then. From here on, outcomes reach the
            // caller only through jobProgressListener. An InvalidClusterStateException cause is
            // passed to onError as is; any other execution failure is wrapped in IWException.
            future.addListener(() -> {
                try {
                    // get() does not wait here, because the listener only runs once the task is
                    // done; a task failure is rethrown as ExecutionException.
                    ApplicationStatus initialApplicationStatus = future.get();
                    // Only ComputeType.emrInteractive gets a timeout monitor. It is scheduled
                    // once, getClusterJobTimeoutInSeconds() after the initial status arrives, and
                    // shares isTimedOut. If the run ends first, shutting down the scheduler drops
                    // the pending monitor.
                    if (runtimeContext.cluster().getComputeType().equals(ComputeType.emrInteractive)) {
                        scheduledExecutorService.schedule(new JobTimeoutMonitor(runtimeContext,
                                initialApplicationStatus.getApplicationRun(), isTimedOut),
                                JobDispatcherUtils.getClusterJobTimeoutInSeconds(), TimeUnit.SECONDS);
                    }
                    // This handle variant also receives jobProgressListener; waitForCompletion
                    // blocks the executor thread until the run ends.
                    ApplicationHandle handle = new InteractiveApplicationHandle(runtimeContext,
                            initialApplicationStatus, jobProgressListener);
                    handle.waitForCompletion();
                    ResultState state = handle.getApplicationStatus().getResult().getEntityRunStatus();
                    // FAILED, CANCELED and CANCELLED all count as failure. With isTimedOut set,
                    // the listener gets ApplicationTimedOutException. Otherwise the failure is
                    // only logged and the listener receives no onError call. In both cases the
                    // post-hook is skipped; it runs only for the other states.
                    if (state.equals(ResultState.FAILED) || state.equals(ResultState.CANCELED) || state.equals(ResultState.CANCELLED)) {
                        if (isTimedOut.get()) {
                            String applicationRunId = initialApplicationStatus.getApplicationRun().getRunId();
                            jobProgressListener.onError(new ApplicationTimedOutException(
                                    JobDispatcherUtils.buildTimeoutMessage(applicationRunId,
                                            job.getSubEntityType(), job.getSubEntityId())));
                        } else {
                            log.error("Application execution failed, Please check cluster logs for details, skipping post-hook execution");
                        }
                    } else {
                        log.info("Application successfully executed, running post-hook execution");
                        executionContext.executePostHook(application);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    log.error("Error while executing job: ", e);
                    if (e.getCause() != null && e.getCause() instanceof InvalidClusterStateException) {
                        jobProgressListener.onError((InvalidClusterStateException) e.getCause());
                    } else {
                        jobProgressListener.onError(new IWException(
                                String.format("Error while executing job: %s", e.getMessage()), e));
                    }
                } finally {
                    log.info("Shutting down executor service");
                    // Runs whether the job succeeded or failed, completing the ownership hand-over
                    // made when listenerAttached became true.
                    executorService.shutdownNow();
                    scheduledExecutorService.shutdownNow();
                    runtimeContext.close();
                }
            }, executorService);
            // Set only after addListener returns, so any exception up to this point leaves cleanup
            // to the finally block below.
            listenerAttached = true;
        } catch (InvalidClusterStateException e) {
            throw e;
        } catch (Exception e) {
            // An exception whose cause is InvalidClusterStateException is unwrapped so that the
            // caller sees the cluster-state error.
            if (e.getCause() != null && e.getCause() instanceof InvalidClusterStateException) {
                throw (InvalidClusterStateException) e.getCause();
            }
            throw new IWException(String.format("Error while executing job: %s", e.getMessage()), e);
        } finally {
            // Cleans up only when setup failed before the listener was attached; otherwise the
            // listener owns these resources.
            if (!listenerAttached) {
                executorService.shutdownNow();
                scheduledExecutorService.shutdownNow();
                if (builtRuntimeContext != null) {
                    builtRuntimeContext.close();
                }
            }
        }
    }

    /**
     * Blocking variant that waits on the calling thread for the run to end and reports the result
     * by throwing. A FAILED, CANCELED or CANCELLED result becomes ApplicationTimedOutException
     * when the timeout flag is set, or IWException otherwise. Unlike the listener variant, no
     * post-hook is run on any path.
     */
    public void executeAndAwait(InteractiveJob job) {
        Preconditions.checkNotNull(job, "Job metadata cannot be null");
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        AtomicBoolean isTimedOut = new AtomicBoolean(false);
        RunTimeContext runtimeContext = null;
        try {
            DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(job.getEntityId(), job.getEntityType());
            ComputeEngineModel computeEngineModel = dispatcherConfiguration.initialiseInteractiveClusterModel();
            JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
                    computeEngineModel.getComputeType(),
                    job.getEntityType());
            runtimeContext = buildRuntimeContext(job.getEntityType(), job.getEntityId(), job.getEngineConfigurations());
            InteractiveApplication application = new InteractiveApplication(job, runtimeContext,
                    getApplicationConfiguration(job, dispatcherConfiguration), dispatcherConfiguration.getPlatform());
            ExecutionContext executionContext = new ExecutionContext(application, runtimeContext);
            executionContext.executePreHook(application);
            Future<ApplicationStatus> applicationRunStatus = executorService.submit(executionContext);
            // Blocks until the execution context returns the initial status; a task failure
            // surfaces as ExecutionException and reaches the generic handler below.
            ApplicationStatus initialApplicationStatus = applicationRunStatus.get();
            // The same single-shot timeout monitor as in the listener variant, again only for
            // ComputeType.emrInteractive.
            if (runtimeContext.cluster().getComputeType().equals(ComputeType.emrInteractive)) {
                scheduledExecutorService.schedule(new JobTimeoutMonitor(runtimeContext,
                        initialApplicationStatus.getApplicationRun(), isTimedOut),
                        JobDispatcherUtils.getClusterJobTimeoutInSeconds(), TimeUnit.SECONDS);
            }
            // Built without a listener; waitForCompletion blocks the calling thread until the run
            // ends.
            ApplicationHandle handle = new InteractiveApplicationHandle(runtimeContext, initialApplicationStatus);
            handle.waitForCompletion();
            ResultState state = handle.getApplicationStatus().getResult().getEntityRunStatus();
            if (state.equals(ResultState.FAILED) || state.equals(ResultState.CANCELED) || state.equals(ResultState.CANCELLED)) {
                if (isTimedOut.get()) {
                    String applicationRunId = initialApplicationStatus.getApplicationRun().getRunId();
                    throw new ApplicationTimedOutException(JobDispatcherUtils.buildTimeoutMessage(applicationRunId,
                            job.getSubEntityType(), job.getSubEntityId()));
                } else {
                    // Thrown inside the try, this IWException is caught by the generic handler and
                    // wrapped once more, so the caller sees a message beginning "Error while
                    // executing job: " followed by this text.
                    throw new IWException("Application execution failed, Please check cluster logs for details");
                }
            }
        } catch (InvalidClusterStateException e) {
            throw e;
        } catch (Exception e) {
            // A timeout lands in this generic clause, so it is rethrown unchanged before any
            // wrapping happens.
            if (e instanceof ApplicationTimedOutException) {
                throw (ApplicationTimedOutException) e;
            }
            if (e.getCause() != null && e.getCause() instanceof InvalidClusterStateException) {
                throw (InvalidClusterStateException) e.getCause();
            }
            throw new IWException(String.format("Error while executing job: %s", e.getMessage()), e);
        } finally {
            // Shutting down the scheduler also discards a timeout monitor that has not fired yet;
            // the context is closed only if it was built.
            log.info("Shutting down executor service");
            executorService.shutdownNow();
            scheduledExecutorService.shutdownNow();
            if (runtimeContext != null) {
                runtimeContext.close();
            }
        }
    }

    /**
     * Builds a minimal configuration: only the environment template, entity id, entity type and
     * ApplicationType.INTERACTIVE are set, and the job contributes nothing beyond its entity.
     */
    private ApplicationConfiguration getApplicationConfiguration(Job job, DispatcherConfiguration dispatcherConfiguration) {
        ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration();
        applicationConfiguration.setEnvironmentTemplate(dispatcherConfiguration.getEnvironmentTemplate());
        applicationConfiguration.setEntityId(job.getEntityId());
        applicationConfiguration.setEntityType(job.getEntityType());
        applicationConfiguration.setApplicationType(ApplicationType.INTERACTIVE);
        return applicationConfiguration;
    }

    /**
     * Runs a job and waits for it to end, like the blocking executeAndAwait, but builds the
     * context from a DispatcherConfiguration carrying the job's user engine settings. It skips
     * both hooks on ComputeType.databricksInteractive and tolerates a status with no application
     * run. A failed or cancelled run throws only when the timeout flag is set; otherwise it is
     * logged, and the method goes on to the post-hook and returns normally.
     */
    public void submit(InteractiveJob job) {
        Preconditions.checkNotNull(job, "Job metadata cannot be null");
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        AtomicBoolean isTimedOut = new AtomicBoolean(false);
        DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(job.getEntityId(), job.getEntityType());
        // Set before the context is built, so the engine configuration derived in
        // buildRuntimeContext sees it.
        dispatcherConfiguration.setUserEngineConfiguration(job.getEngineConfigurations());
        RunTimeContext runTimeContext = null;
        try {
            ComputeEngineModel computeEngineModel = dispatcherConfiguration.initialiseInteractiveClusterModel();
            JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
                    computeEngineModel.getComputeType(),
                    job.getEntityType());
            runTimeContext = buildRuntimeContext(dispatcherConfiguration);
            InteractiveApplication application = new InteractiveApplication(job, runTimeContext,
                    getApplicationConfiguration(job, dispatcherConfiguration), dispatcherConfiguration.getPlatform());
            ExecutionContext executionContext = new ExecutionContext(application, runTimeContext);
            // On ComputeType.databricksInteractive neither the pre-hook nor the post-hook runs;
            // every other compute type gets both around the run, provided nothing throws in
            // between.
            if (runTimeContext.cluster().getComputeType() != ComputeType.databricksInteractive) {
                executionContext.executePreHook(application);
            }
            Future<ApplicationStatus> applicationRunStatus = executorService.submit(executionContext);
            ApplicationStatus status = applicationRunStatus.get();
            if (runTimeContext.cluster().getComputeType().equals(ComputeType.emrInteractive)) {
                scheduledExecutorService.schedule(new JobTimeoutMonitor(runTimeContext,
                        status.getApplicationRun(), isTimedOut),
                        JobDispatcherUtils.getClusterJobTimeoutInSeconds(), TimeUnit.SECONDS);
            }
            // A null application run leaves nothing to wait for; the method logs a warning and
            // still goes on to the post-hook.
            if (status.getApplicationRun() != null) {
                String appId = status.getApplicationRun().getRunId();
                ApplicationHandle handle = new InteractiveApplicationHandle(runTimeContext, status);
                handle.waitForCompletion();
                ResultState state = handle.getApplicationStatus().getResult().getEntityRunStatus();
                // For example, a FAILED state with isTimedOut false is logged, the application id
                // is logged after it, and execution continues normally.
                if (state.equals(ResultState.FAILED) || state.equals(ResultState.CANCELED) || state.equals(ResultState.CANCELLED)) {
                    if (isTimedOut.get()) {
                        throw new ApplicationTimedOutException(JobDispatcherUtils.buildTimeoutMessage(appId,
                                job.getSubEntityType(), job.getSubEntityId()));
                    } else {
                        log.error("Failed to submit interactive job, result state: {}", state.name());
                    }
                }
                log.info("Application ID: {}", appId);
            } else {
                log.warn("No application run found");
            }
            if (runTimeContext.cluster().getComputeType() != ComputeType.databricksInteractive) {
                executionContext.executePostHook(application);
            }
        } catch (InterruptedException e) {
            // Listed before the generic clause so that an interrupt while waiting gets its own
            // message; an ExecutionException from get() falls to the generic clause instead.
            throw new IWException(String.format("Interrupted while polling for job status: %s", e.getMessage()), e);
        } catch (InvalidClusterStateException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof ApplicationTimedOutException) {
                throw (ApplicationTimedOutException) e;
            }
            if (e.getCause() != null && e.getCause() instanceof InvalidClusterStateException) {
                throw (InvalidClusterStateException) e.getCause();
            }
            throw new IWException(String.format("Error while executing job: %s", e.getMessage()), e);
        } finally {
            log.info("Shutting down executor service");
            executorService.shutdownNow();
            scheduledExecutorService.shutdownNow();
            if (runTimeContext != null) {
                runTimeContext.close();
            }
        }
    }

    /**
     * Starts a long-lived interactive service and returns once it is running, not when it ends.
     * Any service already recorded as RUNNING for the entity is first stopped through the private
     * terminate, which shares this method's context. The new run id is then stored in
     * InteractiveClusterRepository so that terminate and getInteractiveStatus can find it later.
     */
    public void submit(InteractiveService service) {
        Preconditions.checkNotNull(service, "Job metadata cannot be null");
        // A single executor only; this path schedules no timeout monitor.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(service.getEntityId(), service.getEntityType());
        dispatcherConfiguration.setUserEngineConfiguration(service.getEngineConfigurations());
        RunTimeContext runTimeContext = null;
        try {
            JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
                    dispatcherConfiguration.initialiseInteractiveClusterModel().getComputeType(),
                    service.getEntityType());
            runTimeContext = buildRuntimeContext(dispatcherConfiguration);
            // The private status check clears the stored id and reports UNKNOWN if the lookup
            // fails, so only a service confirmed as RUNNING is terminated here; NOT_RUNNING and
            // UNKNOWN go straight on to the launch.
            if (getInteractiveStatus(service, runTimeContext).getJobState().equals(ApplicationState.RUNNING)) {
                log.warn("Found an active interactive service already running. Terminating it before launching a new one");
                terminate(service, runTimeContext);
            }
            Cluster cluster = runTimeContext.cluster();
            InteractiveApplication application = new InteractiveApplication(service, runTimeContext,
                    getApplicationConfiguration(service, dispatcherConfiguration), dispatcherConfiguration.getPlatform());
            ExecutionContext executionContext = new ExecutionContext(application, runTimeContext);
            // On ComputeType.databricksInteractive the pre-hook is replaced by checkClusterExists,
            // whose InvalidClusterStateException passes through the catch clauses below unchanged.
            if (cluster.getComputeType() != ComputeType.databricksInteractive) {
                executionContext.executePreHook(application);
            } else {
                checkClusterExists(runTimeContext, dispatcherConfiguration);
            }
            Future<ApplicationStatus> applicationRunStatus = executorService.submit(executionContext);
            // Blocks until the execution context hands back the initial status.
            ApplicationStatus status = applicationRunStatus.get();
            if (status.getApplicationRun() != null) {
                String appId = status.getApplicationRun().getRunId();
                ApplicationHandle handle = new InteractiveApplicationHandle(runTimeContext, status);
                // Waits only until the run is up, not until it ends.
                handle.waitUntilRunning();
                // A run that has not ended (a running service) has no result yet, e.g. on Databricks
                io.milerix.platform.metadb.core.model.entities.application.Result result = handle.getApplicationStatus().getResult();
                ResultState state = result == null ? ResultState.RUNNING : result.getEntityRunStatus();
                // A failed or cancelled start is only logged; the id is still stored and the
                // post-hook still runs.
                if (state.equals(ResultState.FAILED) || state.equals(ResultState.CANCELED) || state.equals(ResultState.CANCELLED)) {
                    log.error("Failed to submit interactive service job, result state: {}", state.name());
                }
                log.info("Application (Interactive Service) ID: {}", appId);
                // Recording the id is what lets a later terminate or getInteractiveStatus call for
                // the same entity locate this run.
                InteractiveClusterRepository.setInteractiveServiceId(service.getEntityType(),
                        service.getEntityId(), appId);
            } else {
                log.warn("No application run found, skip updating metastore with interactive service id");
            }
            if (runTimeContext.cluster().getComputeType() != ComputeType.databricksInteractive) {
                executionContext.executePostHook(application);
            }
        } catch (InterruptedException e) {
            throw new IWException(String.format("Interrupted while polling for job status: %s", e.getMessage()), e);
        } catch (InvalidClusterStateException e) {
            throw e;
        } catch (Exception e) {
            if (e.getCause() != null && e.getCause() instanceof InvalidClusterStateException) {
                throw (InvalidClusterStateException) e.getCause();
            }
            throw new IWException(String.format("Error while executing job: %s", e.getMessage()), e);
        } finally {
            log.info("Shutting down executor service");
            executorService.shutdownNow();
            if (runTimeContext != null) {
                runTimeContext.close();
            }
        }
    }

    /**
     * Stops the interactive service recorded for the entity, building and closing its own context;
     * failures inside the try are logged, never thrown. The stored id is cleared only when the run
     * ends as CANCELLED or CANCELED; any other final state, or an exception, leaves it in place.
     */
    public void terminate(InteractiveService service) {
        ApplicationRun run = new ApplicationRun();
        // This lookup sits outside the try block, so exceptions from it propagate to the caller
        // rather than being logged.
        String appId = InteractiveClusterRepository.findOneFromEntity(service.getEntityType(), service.getEntityId())
                .getInteractiveServiceId();
        // With no stored id there is no run to follow, so the method returns before building a
        // context.
        if (appId == null) {
            log.warn("Interactive service ID found in the metadata");
            return;
        }
        run.setRunId(appId);
        DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(service.getEntityId(), service.getEntityType());
        RunTimeContext runTimeContext = null;
        try {
            JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
                    dispatcherConfiguration.initialiseInteractiveClusterModel().getComputeType(), service.getEntityType());
            runTimeContext = buildRuntimeContext(dispatcherConfiguration);
            ((PersistentCluster)runTimeContext.cluster()).stopInteractiveService();
            // stopInteractiveService takes no run id; the handle built from the stored id then
            // waits for that run to reach a final state.
            ApplicationHandle handle = new InteractiveApplicationHandle(runTimeContext, run);
            handle.waitForCompletion();
            ResultState state = handle.getApplicationStatus().getResult().getEntityRunStatus();
            // Both spellings of the cancelled state count as a successful stop; a FAILED result,
            // for example, is logged and the id is kept.
            if (state.equals(ResultState.CANCELLED) || state.equals(ResultState.CANCELED)) {
                log.info("Terminated interactive service ID: {}", appId);
                InteractiveClusterRepository.clearInteractiveServiceId(service.getEntityType(), service.getEntityId());
                return;
            }
            log.error("Failed to terminate the interactive service ID: {}", appId);
        } catch (Exception e) {
            log.error("Failed to terminate interactive service: ", e);
        } finally {
            if (runTimeContext != null) {
                runTimeContext.close();
            }
        }
    }

    /**
     * Reports the state of the recorded service run, building and closing its own context. Without
     * a stored id it returns NOT_RUNNING with a null id. If the status query fails, the stored id
     * is cleared and UNKNOWN is returned with that id. The next call for the same entity then
     * finds no id and reports NOT_RUNNING.
     */
    public InteractiveServiceStatus getInteractiveStatus(InteractiveService service) {
        ApplicationRun run = new ApplicationRun();
        String appId = InteractiveClusterRepository.findOneFromEntity(service.getEntityType(), service.getEntityId())
                .getInteractiveServiceId();
        if (appId == null) {
            log.warn("Interactive service ID found in the metadata");
            return new InteractiveServiceStatus(null, ApplicationState.NOT_RUNNING);
        }
        run.setRunId(appId);
        DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(service.getEntityId(), service.getEntityType());
        RunTimeContext runTimeContext = null;
        try {
            JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
                    dispatcherConfiguration.initialiseInteractiveClusterModel().getComputeType(), service.getEntityType());
            runTimeContext = buildRuntimeContext(dispatcherConfiguration);
            // The state comes from the cluster's application status for a run identified only by
            // the stored id.
            return new InteractiveServiceStatus(appId, runTimeContext.cluster().getApplicationStatus(run).getApplicationState());
        } catch (Exception e) {
            log.error("Error while trying to fetch interactive service status: ", e);
            log.warn("Clearing interactive service id if exists in metadata");
            InteractiveClusterRepository.clearInteractiveServiceId(service.getEntityType(), service.getEntityId());
            return new InteractiveServiceStatus(appId, ApplicationState.UNKNOWN);
        } finally {
            if (runTimeContext != null) {
                runTimeContext.close();
            }
        }
    }

    /**
     * Same stop-and-wait logic as the public terminate, but on a context owned by the caller,
     * which is left open here; submit calls it before launching a new service.
     */
    private void terminate(InteractiveService service, RunTimeContext runTimeContext) {
        ApplicationRun run = new ApplicationRun();
        String appId = InteractiveClusterRepository.findOneFromEntity(service.getEntityType(), service.getEntityId())
                .getInteractiveServiceId();
        if (appId == null) {
            log.warn("Interactive service ID found in the metadata");
            return;
        }
        try {
            run.setRunId(appId);
            ((PersistentCluster)runTimeContext.cluster()).stopInteractiveService();
            ApplicationHandle handle = new InteractiveApplicationHandle(runTimeContext, run);
            handle.waitForCompletion();
            ResultState state = handle.getApplicationStatus().getResult().getEntityRunStatus();
            if (state.equals(ResultState.CANCELLED) || state.equals(ResultState.CANCELED)) {
                log.info("Terminated interactive service ID: {}", appId);
                InteractiveClusterRepository.clearInteractiveServiceId(service.getEntityType(), service.getEntityId());
                return;
            }
            log.error("Failed to terminate the interactive service ID: {}", appId);
        } catch (Exception e) {
            log.error("Failed to terminate interactive service: ", e);
        }
    }

    /**
     * Status lookup on a caller-owned context, which is left open here. Like the public
     * getInteractiveStatus, it returns NOT_RUNNING when no id is stored, and on failure it clears
     * the id and returns UNKNOWN.
     */
    private InteractiveServiceStatus getInteractiveStatus(InteractiveService service,
                                                          RunTimeContext runTimeContext) {
        ApplicationRun run = new ApplicationRun();
        String appId = InteractiveClusterRepository.findOneFromEntity(service.getEntityType(), service.getEntityId())
                .getInteractiveServiceId();
        if (appId == null) {
            log.warn("Interactive service ID found in the metadata");
            return new InteractiveServiceStatus(null, ApplicationState.NOT_RUNNING);
        }
        try {
            run.setRunId(appId);
            return new InteractiveServiceStatus(appId, runTimeContext.cluster().getApplicationStatus(run).getApplicationState());
        } catch (Exception e) {
            log.error("Error while trying to fetch interactive service status: ", e);
            log.warn("Clearing interactive service id if exists in metadata");
            InteractiveClusterRepository.clearInteractiveServiceId(service.getEntityType(), service.getEntityId());
            return new InteractiveServiceStatus(appId, ApplicationState.UNKNOWN);
        }
    }
}
