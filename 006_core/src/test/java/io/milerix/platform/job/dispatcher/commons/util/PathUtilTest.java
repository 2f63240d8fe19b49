package io.milerix.platform.job.dispatcher.commons.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * Local files map to remote paths under a base; remote paths join without a local file system.
 */
public class PathUtilTest {

    @Test
    public void localFilesMapUnderTheRemoteBaseWithTheirFolderFlattened() throws Exception {
        File dir = Files.createTempDirectory("pathutil").toFile();
        File jar = new File(dir, "a.jar");
        jar.createNewFile();
        String flattened = dir.getAbsolutePath().replace("/", "_");

        List<Pair<String, String>> mapping = PathUtil.getLocalAndRemotePathMapping(
                Arrays.asList(jar.getAbsolutePath(), new File(dir, "missing.jar").getAbsolutePath()), "/milerix/platform");
        assertEquals(1, mapping.size());
        assertEquals("/milerix/platform/" + flattened + "/a.jar", mapping.get(0).getValue());
        assertEquals(mapping.get(0).getValue(), PathUtil.getRemoteResourcePath(jar.getAbsolutePath(), "/milerix/platform"));
        assertEquals(Arrays.asList(jar.getAbsolutePath()), PathUtil.getAllKeys(mapping));
    }

    @Test
    public void initScriptsResolveTheirVariablesAndGoUnderTheEnvironmentHome() throws Exception {
        File dir = Files.createTempDirectory("scripts").toFile();
        new File(dir, "init.sh").createNewFile();
        System.setProperty("PATHUTIL_TEST_DIR", dir.getAbsolutePath());

        List<Pair<String, String>> mapping = PathUtil.getInitScriptsRemoteLocalMapping(Arrays.asList("${PATHUTIL_TEST_DIR}/init.sh"));
        assertEquals(new File(dir, "init.sh").getAbsolutePath(), mapping.get(0).getKey());
        assertEquals("/milerix/init_scripts/" + dir.getAbsolutePath().replace("/", "_") + "/init.sh", mapping.get(0).getValue());
    }

    @Test
    public void remotePathsJoinWithOneSeparatorAndKeepTheirScheme() {
        assertEquals("/milerix/lock.txt", PathUtil.combinePathAbsolute("/milerix/", "lock.txt"));
        assertEquals("/milerix/staging", PathUtil.combinePathAbsolute("milerix", "/staging"));
        assertEquals("s3://bucket/jobs/cancel", JobDispatcherCommonsUtil.getJobCancelFolderPath("s3://bucket/jobs"));
        assertEquals("/milerix/platform", PathUtil.getEnvironmentPlatformHome());
        assertEquals("/data/in", PathUtil.removeSchemeIfContains("dbfs:/data/in"));
        assertEquals("policy-1", PathUtil.getFile("projects/p/regions/r/autoscalingPolicies/policy-1"));
    }
}
