/*
 * Prepares an interactive job like a batch job, but without init scripts. The pre-hook uploads
 * configuration files, job dependencies and platform resources to the cluster's file system. The
 * post-hook calls a cleanup that does nothing. Each upload uses a ResourceUtil created for its
 * remote base path and a local-to-remote mapping from PathUtil.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.job.dispatcher.client.api.InteractiveJob;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.configuration.ApplicationConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.util.ResourceUtil;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveApplication extends Application {

    private static final Logger log = LoggerFactory.getLogger(InteractiveApplication.class);

    public InteractiveApplication(InteractiveJob job, RunTimeContext runTimeContext,
                                  ApplicationConfiguration applicationConfiguration, Platform platform) {
        super(job, runTimeContext, applicationConfiguration, platform);
    }

    @Override
    public void executePreHook() {
        //Hook for pre application requirements for eg: init scripts
        copyDependencies();
    }

    @Override
    public void executePostHook() {
        //Hook for post application requirements for eg: removing unwanted directories
        cleanUp();
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Makes the same three uploads as the batch variant, in the same order: conf files under the
     * job-id conf path, resources resolved from the runtime resources base path under the job base
     * path, then platform resources under the platform home.
     */
    private void copyDependencies() {
        log.info("Copying dependencies...");
        String runtimeResourcesBasePath = job.getRuntimeResourcesBasePath();
        String remoteJobConfBasePath = job.getRemoteJobConfBasePath(job.getJobId());
        String remoteJobBasePath = job.getRemoteJobBasePath();

        ResourceUtil resourceUtil = ResourceUtil.getInstance(remoteJobConfBasePath, job);
        log.info("Copying configuration files");
        resourceUtil.uploadLocalResources(runTimeContext.clusterFS(), PathUtil.getLocalAndRemotePathMapping(
                job.getDependentFiles(), remoteJobConfBasePath));

        // A new ResourceUtil is needed here because each instance is created for one destination
        // path.
        resourceUtil = ResourceUtil.getInstance(remoteJobBasePath, job);
        log.info("Copying application dependencies");
        resourceUtil.uploadLocalResources(runTimeContext.clusterFS(), PathUtil.getLocalAndRemotePathMapping(
                job.getDependentResources(runtimeResourcesBasePath), remoteJobBasePath));

        log.info("Copying platform dependencies");
        // The platform home is read twice, once for the ResourceUtil and once for the mapping.
        resourceUtil = ResourceUtil.getInstance(getRemotePlatformBasePath(), job);
        resourceUtil.uploadLocalResources(runTimeContext.clusterFS(), PathUtil.getLocalAndRemotePathMapping(
                getPlatformDependentResources(), getRemotePlatformBasePath()));
    }
}
