/*
 * Prepares a batch job on the cluster's file system before launch. The pre-hook copies init
 * scripts and then uploads three groups of files; the post-hook runs cleanup, which only logs.
 * Each group goes through a ResourceUtil created for its remote base path, with PathUtil pairing
 * local files to remote targets.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.job.dispatcher.client.api.BatchJob;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.configuration.ApplicationConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.util.ResourceUtil;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchApplication extends Application {

    private static final Logger log = LoggerFactory.getLogger(BatchApplication.class);

    public BatchApplication(BatchJob job, RunTimeContext runTimeContext, ApplicationConfiguration applicationConfiguration,
                            Platform platform) {
        super(job, runTimeContext, applicationConfiguration, platform);
    }

    @Override
    public void executePreHook() {
        //Hook for pre application requirements for eg: init scripts
        copyInitScripts();
        // Runs after the init scripts have been copied.
        copyDependencies();
    }

    @Override
    public void executePostHook() {
        //Hook for post application requirements for eg: removing unwanted directories
        cleanUp();
    }

    private void copyInitScripts() {
        log.info("Copying init scripts");
        ResourceUtil.copyInitScripts(runTimeContext.clusterFS(), runTimeContext.platform(),
                runTimeContext.computeType(), job);
    }

    private void copyDependencies() {
        log.info("Copying dependencies...");
        String runtimeResourcesBasePath = job.getRuntimeResourcesBasePath();
        String remoteJobConfBasePath = job.getRemoteJobConfBasePath(job.getJobId());
        String remoteJobBasePath = job.getRemoteJobBasePath();

        // Configuration files go under the per-job conf directory, whose path is derived from the
        // job id.
        ResourceUtil resourceUtil = ResourceUtil.getInstance(remoteJobConfBasePath, job);
        log.info("Copying configuration files");
        resourceUtil.uploadLocalResources(runTimeContext.clusterFS(), PathUtil.getLocalAndRemotePathMapping(
                job.getDependentFiles(), remoteJobConfBasePath));

        // A new ResourceUtil is taken for each destination, because each instance is created for
        // one remote base path.
        resourceUtil = ResourceUtil.getInstance(remoteJobBasePath, job);
        log.info("Copying application dependencies");
        resourceUtil.uploadLocalResources(runTimeContext.clusterFS(), PathUtil.getLocalAndRemotePathMapping(
                job.getDependentResources(runtimeResourcesBasePath), remoteJobBasePath));

        log.info("Copying platform dependencies");
        // Platform resources are chosen by runtime version and compute type, and go to the shared
        // platform home.
        resourceUtil = ResourceUtil.getInstance(getRemotePlatformBasePath(), job);
        resourceUtil.uploadLocalResources(runTimeContext.clusterFS(), PathUtil.getLocalAndRemotePathMapping(
                getPlatformDependentResources(), getRemotePlatformBasePath()));
    }

    @Override
    public void cleanUp() {
        log.info("Running cleanup");
    }
}
