package io.milerix.platform.job.dispatcher.core.launcher;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.configuration.ApplicationConfiguration;
import io.milerix.platform.job.dispatcher.core.configuration.DispatcherConfiguration;

/**
 * The application configuration (appConf) that the dispatcher sends to the cluster for a job of the EMR seed.
 */
final class LauncherTestSettings {

    private LauncherTestSettings() {
    }

    static String appConf(String jobId) throws Exception {
        ApplicationConfiguration configuration = new ApplicationConfiguration();
        configuration.setEnvironmentTemplate(new DispatcherConfiguration(jobId).getEnvironmentTemplate());
        configuration.setEntityType(EntityType.source);
        configuration.setApplicationType(ApplicationType.BATCH);
        return CommonsUtil.base64Encode(PathUtil.serialize(configuration));
    }
}
