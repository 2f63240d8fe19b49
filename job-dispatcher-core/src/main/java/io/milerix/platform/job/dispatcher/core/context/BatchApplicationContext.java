/*
 * Keeps one process-wide context that builds runtime contexts and runs batch jobs on a cluster. A
 * context can be built three ways: from a dispatcher configuration (cluster, cluster file system,
 * data lake, engine configuration), from a Base64 JSON application configuration (engine, data
 * lake, metastore), or for data-lake access only. Both executeAndAwait methods follow the same
 * path: run the pre-hook, then submit through ExecutionContext, which returns the initial status,
 * then wait on a BatchApplicationHandle, then run the post-hook only when the result is not a
 * failure or cancellation. While a job runs it is recorded in a queue and two maps keyed by the
 * job, and cancel uses these to reach its run and context. A shutdown hook registered at
 * construction cancels every queued job.
 */
package io.milerix.platform.job.dispatcher.core.context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.BatchJob;
import io.milerix.platform.job.dispatcher.client.api.InvalidClusterStateException;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationHandle;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.application.api.BatchApplication;
import io.milerix.platform.job.dispatcher.core.application.api.BatchApplicationHandle;
import io.milerix.platform.job.dispatcher.core.cluster.api.Cluster;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterFactory;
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
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;
import io.milerix.platform.metadb.core.util.MetaDBShutDownHook;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchApplicationContext extends ApplicationContext {

	private static final Logger log = LoggerFactory.getLogger(BatchApplicationContext.class);
	/**
	 * Created lazily by the synchronized applicationContext(), so at most one instance exists per
	 * loading of this class.
	 */
	private static BatchApplicationContext batchApplicationContext;
	/**
	 * Jobs whose initial submission status has been received and whose records are not yet
	 * cleared. ConcurrentLinkedQueue lets cancelJobs iterate while job threads and cancel add or
	 * remove entries without a ConcurrentModificationException.
	 */
	private final Queue<BatchJob> jobQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Holds each queued job's run, which cancel needs for the run id. Lookups depend on BatchJob
	 * equality, since the job itself is the key.
	 */
	private final Map<BatchJob, ApplicationRun> jobApplicationRunMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds each queued job's runtime context, so cancel can reach its cluster or data lake and
	 * close it afterwards.
	 */
	private final Map<BatchJob, RunTimeContext> jobRuntimeContextMap = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Set only by cancelJobs and volatile so job threads see it in their finally blocks. Once it
	 * is set, those blocks leave the queue, the maps and the context for cancel to use and clear.
	 */
	private volatile boolean cancelRequested = false;

	private BatchApplicationContext() {
		log.info("Registering shutdown hook on cancel..");
		// The constructor runs only from applicationContext() under its lock, so the shutdown hook
		// is registered once per instance.
		cancelAtExit();
	}

	/**
	 * @return application context
	 */
	public static synchronized BatchApplicationContext applicationContext() {
		if (batchApplicationContext == null) {
			batchApplicationContext = new BatchApplicationContext();
		}
		return batchApplicationContext;
	}

	/**
	 * Builds the runtime context from environment configuration
	 *
	 * @param dispatcherConfiguration
	 * @return run time context
	 */
	private RunTimeContext buildRuntimeContext(DispatcherConfiguration dispatcherConfiguration) {

		log.info("Initialising runtime context");

		RunTimeContext runTimeContext = new RunTimeContext();

		log.info("Initialising cluster");

		log.info("Loading environment dependent jars");
		// Runs before any factory call below, so the environment jars for this compute type and
		// entity type are on the system class loader when the cluster, file-system, data-lake and
		// engine factories run.
		JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(
				dispatcherConfiguration.getComputeEngineModel().getComputeType(),
				dispatcherConfiguration.getEntityType());
		
		Cluster cluster = ClusterFactory.getCluster(dispatcherConfiguration.getClusterConfiguration());
		runTimeContext.cluster(cluster);

		log.info("Initialising cluster fs");
		// Uses the LOCAL access point; the configuration-string variant uses CLUSTER instead. No
		// engine or metastore is set in this variant.
		IWFS clusterFS = ClusterFactory.getClusterFS(dispatcherConfiguration.getClusterConfiguration(), FSAccessPoint.LOCAL);
		runTimeContext.clusterFS(clusterFS);

		runTimeContext.computeType(dispatcherConfiguration.getComputeEngineModel().getComputeType());
		runTimeContext.platform(dispatcherConfiguration.getPlatform());

		log.info("Initialising data lake");
		DataLake dataLake = DataLakeFactory.getDataLake(dispatcherConfiguration.getStorageConfiguration(), FSAccessPoint.LOCAL);
		runTimeContext.dataLake(dataLake);

		log.info("Initialising execution engine configuration");
		// The engine configuration depends on the data lake's file-system properties, so the data
		// lake must be built before this line.
		EngineConfiguration executionEngineConfiguration = ExecutionEngineFactory.getEngineConfiguration(dispatcherConfiguration.getComputeEngineModel(), dispatcherConfiguration.getEntityType(),
				dataLake.fsConfiguration().fsConfigurationProperties());
		runTimeContext.engineConfiguration(executionEngineConfiguration);

		return runTimeContext;
	}

	/**
	 * Builds the runtime context from cluster
	 *
	 * @return run time context
	 */
	private RunTimeContext buildRuntimeContext(String configuration) throws IOException {
		String configDecoded;
		try { // Basic decoding
			// Tries strict Base64 first. If that throws IllegalArgumentException, for instance on
			// embedded line breaks, the MIME decoder below skips characters outside the alphabet.
			// The fallback builds the String with the platform default charset.
			configDecoded = CommonsUtil.base64Decode(configuration);
		} catch (IllegalArgumentException e) { // MIME: RFC 2045 -- ignore non alphabet characters and decode
			configDecoded = new String(Base64.getMimeDecoder().decode(configuration));
		}
		ObjectMapper objectMapper = new ObjectMapper();
		// A JSON mapping failure surfaces as the IOException this method declares.
		ApplicationConfiguration applicationConfiguration = objectMapper.readValue(configDecoded, ApplicationConfiguration.class);

		EnvironmentTemplate environmentTemplate = applicationConfiguration.getEnvironmentTemplate();

		// The cluster configuration comes from the template's cluster model and uses the CLUSTER
		// access point.
		IWFS clusterFS = ClusterFactory.getClusterFS(ClusterFactory.getClusterConfiguration(environmentTemplate.getCluster()), FSAccessPoint.CLUSTER);
		StorageConfiguration storageConfiguration = StorageFactory.getStorageConfiguration(environmentTemplate.getStorage());
		FSConfiguration fsConfig = DataLakeFactory.fsConfiguration(storageConfiguration, FSAccessPoint.CLUSTER);
		MetastoreConfiguration metastoreConfiguration = MetastoreFactory.getMetastoreConfiguration(environmentTemplate.getMetastoreModel());
		EngineConfiguration executionEngineConfiguration = ExecutionEngineFactory.getEngineConfiguration(environmentTemplate.getCluster(), applicationConfiguration.getEntityType(),
				fsConfig.fsConfigurationProperties());

		// These checks run only after all four factory calls, so an exception thrown inside a
		// factory surfaces before them. A null result fails here with a NullPointerException
		// carrying the message.
		Preconditions.checkNotNull(clusterFS, "Cluster file system found to be null in application configuration");
		Preconditions.checkNotNull(storageConfiguration, "Storage configuration found to be null in application configuration");
		Preconditions.checkNotNull(metastoreConfiguration, "Metastore configuration found to be null in application configuration");
		Preconditions.checkNotNull(executionEngineConfiguration, "Execution engine configuration found to be null in application configuration");

		log.info("Initialising runtime context on the cluster");
		// Unlike the dispatcher-configuration variant, this context gets an engine and a metastore
		// but no cluster.
		RunTimeContext runTimeContext = new RunTimeContext();

		log.info("Initialising cluster fs");
		runTimeContext.clusterFS(clusterFS);
		runTimeContext.computeType(environmentTemplate.getCluster().getComputeType());
		runTimeContext.platform(environmentTemplate.getPlatform());
		log.info("Initialising execution engine configuration");
		runTimeContext.engineConfiguration(executionEngineConfiguration);
		
		log.info("Initialising execution engine");
		// The engine is built before the data lake and the metastore because both factories take
		// it as an argument.
		Engine engine = ExecutionEngineFactory.getExecutionEngine(executionEngineConfiguration, applicationConfiguration.getEntityType());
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
	 * Expects a Base64-encoded JSON ApplicationConfiguration.
	 */
	public RunTimeContext runtimeContext(String configuration) throws IOException {
		return buildRuntimeContext(configuration);
	}

	public RunTimeContext runtimeContextFromJob(String jobId) {
		DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(jobId);
		return buildRuntimeContext(dispatcherConfiguration);
	}

	public RunTimeContext runtimeContextFromEntity(String entityId, EntityType entityType) {
		DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(entityId, entityType);
		return buildRuntimeContext(dispatcherConfiguration);
	}

	/**
	 * Builds a minimal context holding only the compute type and a LOCAL data lake, with no
	 * cluster or engine.
	 */
	public RunTimeContext dataLakeRuntimeContext(String entityId, EntityType entityType) {

		log.info("Initialising data lake");

		RunTimeContext runTimeContext = new RunTimeContext();

		DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration();

		log.info("Loading environment dependent jars");
		ComputeEngineModel computeEngineModel = dispatcherConfiguration.initialiseInteractiveClusterModel(entityType, entityId);
		ComputeType computeType = computeEngineModel.getComputeType();
		// Interactive and non-interactive variants load the same jar set; for example,
		// databricksInteractive loads the databricks jars. Other compute types load no jars.
		if (computeType.equals (ComputeType.databricks) || computeType.equals (ComputeType.databricksInteractive)) {
			JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(ComputeType.databricks, entityType);
		}
		if (computeType.equals (ComputeType.dataproc) || computeType.equals (ComputeType.dataprocInteractive)) {
			JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(ComputeType.dataproc, entityType);
		}
		if (computeType.equals (ComputeType.emr) || computeType.equals (ComputeType.emrInteractive)) {
			JobDispatcherClassLoader.updateSystemClassLoaderWithEnvironmentJars(ComputeType.emr, entityType);
		}

		StorageModel storageModel = dispatcherConfiguration.initializeStorageModel(entityId, entityType);
		StorageConfiguration storageConfiguration= dispatcherConfiguration.getStorageConfiguration(storageModel);
		DataLake dataLake = DataLakeFactory.getDataLake(storageConfiguration, FSAccessPoint.LOCAL);
		runTimeContext.computeType(computeType);
		runTimeContext.dataLake(dataLake);
		return runTimeContext;
	}

	/**
	 * Gets the application configuration from batch job and dispatcher configuration
	 *
	 * @param job
	 * @param dispatcherConfiguration
	 * @return application configuration
	 */
	private ApplicationConfiguration getApplicationConfiguration(BatchJob job, DispatcherConfiguration dispatcherConfiguration) {
		// The environment template comes from the dispatcher configuration and the entity id and
		// type come from the job. The application type is always BATCH.
		ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration();
		applicationConfiguration.setEnvironmentTemplate(dispatcherConfiguration.getEnvironmentTemplate());
		applicationConfiguration.setEntityId(job.getEntityId());
		applicationConfiguration.setEntityType(job.getEntityType());
		applicationConfiguration.setApplicationType(ApplicationType.BATCH);
		return applicationConfiguration;
	}

	/**
	 * Submits a single job and awaits its completion in the background, reporting errors to the listener
	 *
	 * @param job
	 * @param jobProgressListener
	 */
	public void executeAndAwait(BatchJob job, JobProgressListener<JobStatus> jobProgressListener) {

		Preconditions.checkNotNull(job, "Job metadata cannot be null");

		// This one-thread pool runs the ExecutionContext and also runs the completion listener
		// below, so the listener executes on that thread after call() has finished.
		ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));
		// Used only to schedule the emrInteractive timeout monitor.
		ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
		// Passed to JobTimeoutMonitor and read after completion to choose between the timed-out
		// exception and a plain failure log.
		AtomicBoolean isTimedOut = new AtomicBoolean(false);
		DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(job.getJobId(), job.getSubEntityType(), job.getSubEntityId());
		// The lambda needs an effectively final variable, so it captures runTimeContext, while
		// this reassigned copy lets the outer catch close a context built before a later failure.
		RunTimeContext builtRunTimeContext = null;
		try {
			RunTimeContext runTimeContext = buildRuntimeContext(dispatcherConfiguration);
			builtRunTimeContext = runTimeContext;
			BatchApplication application = new BatchApplication(job, runTimeContext, getApplicationConfiguration(job, dispatcherConfiguration),
					job.getIWJob().getEnvironmentModel().getPlatform());
			ExecutionContext executionContext = new ExecutionContext(application, runTimeContext);
			// Runs synchronously on the caller's thread before submission. If it throws, the outer
			// catch turns the exception into an IWException.
			executionContext.executePreHook(application); // executing pre-hook

			// Submission is asynchronous, and this method returns once the listener is registered,
			// without waiting for the job.
			ListenableFuture<ApplicationStatus> future = executorService.submit(executionContext);
			future.addListener(() -> {
				try {
					// Does not block, because the listener runs only after completion. It throws
					// ExecutionException if ExecutionContext.call() threw.
					ApplicationStatus initialApplicationStatus = future.get();
					// The job is recorded only after the initial status exists, so cancel cannot
					// find a job whose submission has not returned yet.
					jobQueue.add(job);
					jobApplicationRunMap.put(job, initialApplicationStatus.getApplicationRun());
					jobRuntimeContextMap.put(job, runTimeContext);
					// The timeout monitor is scheduled only for emrInteractive, with the delay
					// taken from getClusterJobTimeoutInSeconds.
					if (runTimeContext.cluster().getComputeType().equals(ComputeType.emrInteractive)) {
						scheduledExecutorService.schedule(new JobTimeoutMonitor(runTimeContext,
								initialApplicationStatus.getApplicationRun(), isTimedOut),
								JobDispatcherUtils.getClusterJobTimeoutInSeconds(),
								TimeUnit.SECONDS);
					}
					ApplicationHandle handle = new BatchApplicationHandle(runTimeContext, initialApplicationStatus, jobProgressListener);
					handle.waitForCompletion(); // await completion
					ResultState state = handle.getApplicationStatus().getResult().getEntityRunStatus();
					// FAILED, CANCELED and CANCELLED all count as failure; any other state leads
					// to the post-hook.
					if (state.equals(ResultState.FAILED) || state.equals(ResultState.CANCELED) || state.equals(ResultState.CANCELLED)) {
						if (isTimedOut.get()) {
							String applicationRunId = initialApplicationStatus.getApplicationRun().getRunId();
							log.info("Cancelling Cluster Job Due to Timeout: "+ applicationRunId);
							// Thrown inside the listener, so the generic catch below updates the
							// metastore and passes the exception to the listener's onError.
							throw new ApplicationTimedOutException(JobDispatcherUtils.buildTimeoutMessage(applicationRunId, job.getSubEntityType(), job.getSubEntityId()));
						} else {
							log.error("Application execution failed, Please check cluster logs for details, skipping post-hook execution");
						}
					} else {
						log.error("Application successfully executed, running post-hook execution");
						executionContext.executePostHook(application); // executing post-hook
					}
				} catch (InterruptedException | ExecutionException e) {
					JobDispatcherUtils.updateMetastoreOnAppFailure(job.getJobId(), job.getEntityId(), job.getSubEntityId());
					log.error("Error while executing job: ", e);
					// When the cause of the ExecutionException is an InvalidClusterStateException,
					// the listener receives a new InvalidClusterStateException with the same
					// cause, rather than the wrapper.
					if (e.getCause() != null && e.getCause() instanceof InvalidClusterStateException) {
						jobProgressListener.onError(new InvalidClusterStateException(e.getMessage(), e.getCause()));
					} else {
						jobProgressListener.onError(e);
					}
				} catch (Exception e) {
					JobDispatcherUtils.updateMetastoreOnAppFailure(job.getJobId(), job.getEntityId(), job.getSubEntityId());
					log.error("Error while executing job: ", e);
					jobProgressListener.onError(e);
				} finally {
					log.info("Shutting down executor service");
					executorService.shutdownNow();
					scheduledExecutorService.shutdownNow();
					// Skipped once a shutdown cancel has begun, so cancel can still look up this
					// job's run and context; cancel then removes the records and closes the
					// context itself.
					if (!cancelRequested) {
						jobQueue.remove(job);
						jobApplicationRunMap.remove(job);
						jobRuntimeContextMap.remove(job);
						runTimeContext.close();
					}
				}
			}, executorService);

		} catch (Exception e) {
			log.error("Error while submitting job to the cluster: ", e);
			executorService.shutdownNow();
			scheduledExecutorService.shutdownNow();
			if (builtRunTimeContext != null) {
				builtRunTimeContext.close();
			}
			throw new IWException(String.format("Error while submitting job to the cluster: %s", e.getMessage()), e);
		}
	}

	/**
	 * Executes a single job and wait for its completion
	 *
	 * @param job
	 */
	public void executeAndAwait(BatchJob job) {

		// The blocking variant: it waits for completion on the caller's thread and reports failure
		// by throwing.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		ScheduledExecutorService schedulerService = Executors.newScheduledThreadPool(1);
		AtomicBoolean isTimedOut = new AtomicBoolean(false);
		DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration(job.getJobId(), job.getSubEntityType(), job.getSubEntityId());
		
		RunTimeContext runTimeContext = null;
		try {

			runTimeContext = buildRuntimeContext(dispatcherConfiguration);
			ApplicationConfiguration applicationConfiguration = getApplicationConfiguration(job,dispatcherConfiguration);
			BatchApplication application = new BatchApplication(job, runTimeContext, applicationConfiguration, job.getIWJob().getEnvironmentModel().getPlatform());
			ExecutionContext executionContext = new ExecutionContext(application, runTimeContext);
			executionContext.executePreHook(application);
			Future<ApplicationStatus> applicationRunStatus = executorService.submit(executionContext); // submit the application
			// Blocks until call() has submitted the application and fetched its initial status.
			ApplicationStatus initialApplicationStatus = applicationRunStatus.get(); // wait for the initial application status
			jobQueue.add(job);
			jobApplicationRunMap.put(job, initialApplicationStatus.getApplicationRun());
			jobRuntimeContextMap.put(job, runTimeContext);
			if (runTimeContext.cluster().getComputeType().equals(ComputeType.emrInteractive)) {
				schedulerService.schedule(new JobTimeoutMonitor(runTimeContext,
						initialApplicationStatus.getApplicationRun(), isTimedOut),
						JobDispatcherUtils.getClusterJobTimeoutInSeconds(),
						TimeUnit.SECONDS);
			}
			// No progress listener is passed here.
			ApplicationHandle handle = new BatchApplicationHandle(runTimeContext, initialApplicationStatus);
			handle.waitForCompletion(); // await completion
			ResultState state = handle.getApplicationStatus().getResult().getEntityRunStatus();
			if (state.equals(ResultState.FAILED) || state.equals(ResultState.CANCELED) || state.equals(ResultState.CANCELLED)) {
				if (isTimedOut.get()) {
					String applicationRunId = initialApplicationStatus.getApplicationRun().getRunId();
					throw new ApplicationTimedOutException(JobDispatcherUtils.buildTimeoutMessage(applicationRunId, job.getSubEntityType(), job.getSubEntityId()));
				} else {
					// Thrown inside the try, so the catch below updates the metastore and wraps
					// this failure in another IWException.
					throw new IWException("Application execution failed, Please check cluster logs for details");
				}
			}
			executionContext.executePostHook(application);

		} catch (Exception e) {
			log.error("Error while executing job: ", e);
			JobDispatcherUtils.updateMetastoreOnAppFailure(job.getJobId(), job.getEntityId(), job.getSubEntityId());
			// A timeout is rethrown as is. An ExecutionException whose cause is
			// InvalidClusterStateException is unwrapped to that cause. Both rethrows compile
			// without a throws clause, so both types are unchecked.
			if (e instanceof ApplicationTimedOutException) {
				throw (ApplicationTimedOutException) e;
			} else if (e.getCause() != null && e.getCause() instanceof InvalidClusterStateException) {
				throw (InvalidClusterStateException) e.getCause();
			} else {
				throw new IWException("Error while executing job: ", e);
			}
		} finally {
			log.info("Shutting down executor service");
			executorService.shutdownNow();
			schedulerService.shutdownNow();
			// Same rule as the listener path: when cancelRequested is set, cleanup is left to
			// cancel.
			if (!cancelRequested) {
				jobQueue.remove(job);
				jobApplicationRunMap.remove(job);
				jobRuntimeContextMap.remove(job);
				if(runTimeContext != null) {
					runTimeContext.close();
				}
			}
		}
	}

	/**
	 * Cancel a single job
	 *
	 * @param job
	 */
	public void cancel(BatchJob job) {

		String jobId = job.getJobId();
		String entityId = job.getEntityId();
		String subEntityId = job.getSubEntityId();
		// No entry means the job has not reached its initial status or has already been cleaned
		// up; only a warning is logged then.
		ApplicationRun applicationRun = jobApplicationRunMap.get(job);
		if (applicationRun != null && applicationRun.getRunId() != null) {
			String runId = applicationRun.getRunId();
			log.info("Cancelling job with id: {} and application run id: {}", jobId, runId);
			RunTimeContext runTimeContext = jobRuntimeContextMap.get(job);
			try {
				
				// A per-job setting selects cancelling by a marker file or through the cluster
				// API.
				if (job.isCancelJobUsingFileEnabled()) {
					cancelViaFile(runTimeContext, job, applicationRun);
				}else {
					runTimeContext.cluster().cancel(applicationRun);
				}
				// Reached only if the cancel call did not throw. A failure is logged and not
				// rethrown.
				JobDispatcherUtils.updateMetastoreOnAppCancel(jobId, entityId, subEntityId);
			} catch (Exception e) {
				log.error("Error while cancelling job with id: {}", jobId, e);
			} finally {
				// Runs whether or not the cancel succeeded, so a job is cancelled at most once
				// through these records.
				jobQueue.remove(job);
				jobApplicationRunMap.remove(job);
				jobRuntimeContextMap.remove(job);
				if(runTimeContext != null) {
					runTimeContext.close();
				}
			}
		} else {
			log.warn("No application run found for job with id: {}", jobId);
		}
	}

	private void cancelViaFile(RunTimeContext runTimeContext, BatchJob job,
			ApplicationRun applicationRun) throws IOException {
		// An empty or null base path falls back to the cluster cancel API.
		if(StringUtils.isNotEmpty(job.getCancelFileBasePath())) {
			
			log.info("Canceling job via file is set, copying dummy file to the data lake");
			IWFS iwfs = runTimeContext.dataLake().fs();
			String cancelFolderPath = JobDispatcherCommonsUtil.getJobCancelFolderPath(job.getCancelFileBasePath());
			String cancelFilePath = JobDispatcherCommonsUtil.getJobCancelFilePath(job.getCancelFileBasePath());
			// The folder is created if missing before the marker file is written.
			if (!iwfs.exists(cancelFolderPath)) {
				log.info("Creating folder: {}", cancelFolderPath);
				iwfs.mkdirs(cancelFolderPath);
			}
			log.info("Writing to file path: {}", cancelFilePath);
			// Writes a JSON marker holding the cancel flag and the job id; job id j1 gives
			// {"cancel_requested": true,"iw_job_id": "j1"}.
			iwfs.write(cancelFilePath, "{\"cancel_requested\": true,\"iw_job_id\": \"" + job.getJobId() + "\"}");
		} else {
			log.info("Cancel file base path is empty so falling back to killing the job via cluster cancel api");
			runTimeContext.cluster().cancel(applicationRun);
		}
	}

	/**
	 * Cancel all the jobs
	 *
	 */
	private void cancelJobs() {
		// The flag is set before iterating, so job threads that finish during shutdown keep their
		// records for cancel. Removing the current job inside cancel is allowed by the queue's
		// weakly consistent iterator.
		cancelRequested = true;
		for (BatchJob job : jobQueue) {
			cancel(job);
		}
	}

	private void cancelAtExit() {
		// The thread is handed to MetaDBShutDownHook rather than registered directly with the
		// runtime.
		Thread runnable = new Thread(this::cancelJobs);
		// low priority shutdown hook thread that cancels the running jobs
		runnable.setPriority(Thread.MIN_PRIORITY);
		MetaDBShutDownHook.addShutdownHook(runnable);
	}

}
