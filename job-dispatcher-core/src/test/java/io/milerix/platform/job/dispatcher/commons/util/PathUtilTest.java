/*
 * Runs PathUtil against a real temporary folder, so the "missing files are left out" rule is
 * checked on the file system rather than on names alone. The scheme test feeds it cloud, HTTP,
 * DBFS and bare paths in turn.
 */
package io.milerix.platform.job.dispatcher.commons.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * Local files map to remote paths under a base; files that are missing are left out. A scheme is taken off a bucket,
 * host or path, and the rest kept.
 */
public class PathUtilTest {

    @Test
    public void localFilesMapUnderTheRemoteBaseWithTheirFolderFlattened() throws Exception {
        // Only files that exist are mapped, so a.jar is created on disk while missing.jar is never
        // created.
        File dir = Files.createTempDirectory("pathutil").toFile();
        File jar = new File(dir, "a.jar");
        jar.createNewFile();
        // The local folder becomes one path segment, each "/" turned into "_": for example
        // /tmp/pathutil123 becomes _tmp_pathutil123, giving
        // /milerix/platform/_tmp_pathutil123/a.jar.
        String flattened = dir.getAbsolutePath().replace("/", "_");

        List<Pair<String, String>> mapping = PathUtil.getLocalAndRemotePathMapping(
                Arrays.asList(jar.getAbsolutePath(), new File(dir, "missing.jar").getAbsolutePath()), "/milerix/platform");
        // Two local paths go in and one mapping comes out, because missing.jar does not exist.
        assertEquals(1, mapping.size());
        assertEquals("/milerix/platform/" + flattened + "/a.jar", mapping.get(0).getValue());
        // Mapping a single file gives the same remote path as the list mapping does.
        assertEquals(mapping.get(0).getValue(), PathUtil.getRemoteResourcePath(jar.getAbsolutePath(), "/milerix/platform"));
        // The keys are the local paths of the pairs that were kept.
        assertEquals(Arrays.asList(jar.getAbsolutePath()), PathUtil.getAllKeys(mapping));
    }

    @Test
    public void schemeIsTakenOffAndTheRestKept() {
        assertEquals("dp-staging", PathUtil.removeSchemeIfContains("gs://dp-staging"));
        assertEquals("h.example.net", PathUtil.removeSchemeIfContains("https://h.example.net"));
        assertEquals("127.0.0.1:3040", PathUtil.removeSchemeIfContains("http://127.0.0.1:3040"));
        // The trailing slash of a path after the bucket is kept.
        assertEquals("b/logs/", PathUtil.removeSchemeIfContains("s3://b/logs/"));
        // A scheme followed by one slash keeps that slash: "dbfs:/x" gives "/x".
        assertEquals("/x", PathUtil.removeSchemeIfContains("dbfs:/x"));
        // A path without a scheme comes back unchanged.
        assertEquals("/milerix/logs", PathUtil.removeSchemeIfContains("/milerix/logs"));
    }
}
