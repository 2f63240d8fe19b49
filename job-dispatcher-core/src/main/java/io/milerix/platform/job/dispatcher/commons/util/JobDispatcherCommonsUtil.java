package io.milerix.platform.job.dispatcher.commons.util;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.util.CommonsUtil;

import java.nio.file.Paths;
import java.util.Map;

/**
 * Folders named after a runtime version, and where a job's cancel file goes.
 */
public class JobDispatcherCommonsUtil {

    /**
     * The runtime version's folder name: its "label" (e.g. "7.3").
     */
    public static String getRuntimeVersionFolderName(Map<String, Object> runtimeVersionProperties) {
        return (String) runtimeVersionProperties.get("label");
    }

    /**
     * The local libraries of a runtime version for an entity type: $IW_HOME/lib/ingestion/<label> for sources,
     * $IW_HOME/lib/<entity type>/<label> otherwise.
     */
    public static String getRuntimeVersionBasePath(Map<String, Object> runtimeVersionProperties, EntityType entityType) {
        String libFolder = entityType == EntityType.source ? "ingestion" : entityType.name();
        return Paths.get(CommonsUtil.getIWLibBasePath().toString(), libFolder,
                getRuntimeVersionFolderName(runtimeVersionProperties)).toString();
    }

    /**
     * "<base>/cancel": the folder a cancel file is written to.
     */
    public static String getJobCancelFolderPath(String cancelFileBasePath) {
        return PathUtil.combinePathAbsolute(cancelFileBasePath, "cancel");
    }

    /**
     * "<base>/cancel/cancel.json": the file whose presence asks the running job to cancel.
     */
    public static String getJobCancelFilePath(String cancelFileBasePath) {
        return PathUtil.combinePathAbsolute(getJobCancelFolderPath(cancelFileBasePath), "cancel.json");
    }
}
