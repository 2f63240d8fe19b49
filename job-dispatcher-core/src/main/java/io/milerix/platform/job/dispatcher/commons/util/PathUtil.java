package io.milerix.platform.job.dispatcher.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Paths of the environment on the cluster's file system (under environment_home), and the mapping of local files to
 * their remote paths. The mappings, path joins, scheme removal and serialisation are JobDispatcherUtils' own.
 */
public class PathUtil {

    /**
     * The environment's home on the cluster's file system: environment_home, "/milerix" by default.
     */
    public static String getEnvironmentHome() {
        return IWConf.getStaticConf().getString("environment_home", "/milerix");
    }

    /**
     * Where the platform's resources go: "<environment home>/platform".
     */
    public static String getEnvironmentPlatformHome() {
        return combinePathAbsolute(getEnvironmentHome(), "platform");
    }

    /**
     * Joins two remote paths with one "/" between them; a result without a scheme starts with "/".
     * ("/milerix", "lock.txt") gives "/milerix/lock.txt", ("milerix/", "/staging") gives "/milerix/staging".
     */
    public static String combinePathAbsolute(String parentPath, String childPath) {
        String parent = parentPath.endsWith(Constants.DIRECTORY_PATH_SEPARATOR)
                ? parentPath.substring(0, parentPath.length() - 1) : parentPath;
        String child = childPath.startsWith(Constants.DIRECTORY_PATH_SEPARATOR) ? childPath.substring(1) : childPath;
        String path = parent + Constants.DIRECTORY_PATH_SEPARATOR + child;
        if (!path.startsWith(Constants.DIRECTORY_PATH_SEPARATOR) && URI.create(path.replace(" ", "%20")).getScheme() == null) {
            path = Constants.DIRECTORY_PATH_SEPARATOR + path;
        }
        return path;
    }

    public static String combinePath(String parentPath, String... childPaths) {
        return JobDispatcherUtils.combinePath(parentPath, childPaths);
    }

    /**
     * The remote path of one local file under remoteBasePath, as getLocalAndRemotePathMapping gives it
     * (its folder flattened into one name), so it starts with "/".
     */
    public static String getRemoteResourcePath(String localFilePath, String remoteBasePath) {
        File localFile = new File(localFilePath);
        return JobDispatcherUtils.combinePath(remoteBasePath,
                localFile.getParent().replace(Constants.DIRECTORY_PATH_SEPARATOR, "_"))
                + Constants.DIRECTORY_PATH_SEPARATOR + localFile.getName();
    }

    /**
     * The last name of a path or URI, e.g. "policy-1" of "projects/p/regions/r/autoscalingPolicies/policy-1".
     */
    public static String getFile(String uri) {
        return new File(uri).getName();
    }

    public static String removeSchemeIfContains(String pathUri) {
        return JobDispatcherUtils.removeSchemeIfContains(pathUri);
    }

    public static boolean pathExists(String path) {
        return path != null && new File(path).exists();
    }

    public static List<Pair<String, String>> getLocalAndRemotePathMapping(List<String> localFilesPath, String remotePathPrefix) {
        return JobDispatcherUtils.getLocalAndRemotePathMapping(localFilesPath, remotePathPrefix);
    }

    /**
     * Local init scripts (their ${VAR} resolved from the environment or system properties) paired with their
     * remote paths under "<environment home>/init_scripts"; missing local scripts are left out.
     */
    public static List<Pair<String, String>> getInitScriptsRemoteLocalMapping(List<String> localInitScripts) {
        List<String> resolved = new ArrayList<>();
        if (localInitScripts != null) {
            for (String script : localInitScripts) {
                resolved.add(CommonsUtil.resolveEnvVariableInPath(script));
            }
        }
        return getLocalAndRemotePathMapping(resolved, combinePathAbsolute(getEnvironmentHome(), "init_scripts"));
    }

    public static <T> List<T> getAllKeys(List<Pair<T, T>> pairList) {
        return JobDispatcherUtils.getAllKeys(pairList);
    }

    public static <T> List<T> getAllValues(List<Pair<T, T>> pairList) {
        return JobDispatcherUtils.getAllValues(pairList);
    }

    public static List<String> getFileListFromClasspath(String classpath) {
        return CommonsUtil.getFileListFromClasspath(classpath);
    }

    public static String serialize(Object o) throws JsonProcessingException {
        return JobDispatcherUtils.serialize(o);
    }
}
