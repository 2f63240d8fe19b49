/*
 * Base for a dispatched application: it holds the job, its runtime context, configuration and
 * platform, and leaves the pre-hook, post-hook and cleanup steps to subclasses. Two shared helpers
 * give the remote platform home and pick the platform resources that the job's runtime version
 * needs. Subclasses call these helpers while uploading dependencies in their pre-hook. The setters
 * let a caller replace any of the four fields after construction.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.job.dispatcher.client.api.Job;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.configuration.ApplicationConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    protected Job job;
    protected RunTimeContext runTimeContext;
    protected ApplicationConfiguration applicationConfiguration;
    protected Platform platform;

    public Application(Job job, RunTimeContext runTimeContext, ApplicationConfiguration applicationConfiguration, Platform platform) {
        this.job = job;
        this.runTimeContext = runTimeContext;
        this.applicationConfiguration = applicationConfiguration;
        this.platform = platform;
    }

    public abstract void executePreHook();

    public abstract void executePostHook();

    /**
     * Returns the environment-wide platform home and reads no instance field, so every application
     * uploads platform resources to the same remote directory.
     */
    public String getRemotePlatformBasePath() {
        return PathUtil.getEnvironmentPlatformHome();
    }

    /**
     * Picks resources by two keys, the job's runtime version label and the cluster's compute type,
     * so both job and runTimeContext must be set before calling.
     */
    public List<String> getPlatformDependentResources() {
        // The cast throws ClassCastException if the stored label is not a String, and a missing
        // label is passed on as null.
        String runtimeVersion = (String) job.getRuntimeVersionProperties().get("label");
        return JobDispatcherUtils.getPlatformDependentResources(runtimeVersion, runTimeContext.cluster().getComputeType());
    }

    public abstract void cleanUp();

    public Job getJob() {
        return job;
    }

    public RunTimeContext getRunTimeContext() {
        return runTimeContext;
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void setRunTimeContext(RunTimeContext runTimeContext) {
        this.runTimeContext = runTimeContext;
    }

    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
