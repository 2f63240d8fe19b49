package io.milerix.platform.job.dispatcher.core.context;

import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.Cluster;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callable that submits the application to the runtime context's cluster and returns its initial
 * status. It is run on an executor so callers can wait on a future.
 */
public class ExecutionContext implements Callable<ApplicationStatus> {

	private final RunTimeContext runTimeContext;
	private final Application application;
	private static final Logger log = LoggerFactory.getLogger(ExecutionContext.class);

	public ExecutionContext(Application application, RunTimeContext runTimeContext) {
		this.runTimeContext = runTimeContext;
		this.application = application;
	}

	/**
	 * Perform any pre-processing needed on the application
	 *
	 * @param application
	 */
	public void executePreHook(Application application) {
		log.info("Running application pre-hook...");
		application.executePreHook();
	}

	/**
	 * Submit the application to cluster
	 */
	public ApplicationRun execute() {
		Cluster cluster = runTimeContext.cluster();
		return cluster.submit(application);
	}

	/**
	 * Perform any post-processing needed on the application
	 *
	 * @param application
	 */
	public void executePostHook(Application application) {
		log.info("Running application post-hook...");
		application.executePostHook();
	}

	/**
	 * Submits the application and returns its initial status from the cluster
	 */
	@Override
	public ApplicationStatus call() {
		ApplicationRun applicationRun = execute();
		return runTimeContext.cluster().getApplicationStatus(applicationRun);
	}
}
