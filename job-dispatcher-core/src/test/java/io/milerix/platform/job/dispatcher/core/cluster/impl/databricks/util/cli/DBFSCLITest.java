/*
 * Each test calls DBFSCLI through main, with the host and token passed as arguments, or through
 * its constructor, and then checks the outcome by reading the server's backing folder directly.
 * That folder is "dbfs" under the class-level temporary folder. The server is started before the
 * first test and stopped after the last, and every test shares it.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.milerix.platform.stubs.databricks.DatabricksStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DBFS command line's operations against the Databricks stand-in, whose DBFS is a local folder.
 */
public class DBFSCLITest {
    /**
     * The folder lasts for the whole class, and newFolder fails on a name that already exists. For
     * that reason each test uses its own local folder names and DBFS paths.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static DatabricksStandIn databricks;
    private static String host;

    @BeforeClass
    public static void start() throws Exception {
        databricks = new DatabricksStandIn(0, folder.newFolder("dbfs"), "dapi-cli", 0, 0);
        // The host URL is built from the port the running server reports.
        host = "http://127.0.0.1:" + databricks.port();
    }

    @AfterClass
    public static void stop() {
        databricks.stop();
    }

    /**
     * Every call uses the same host and token; delete and clean pass an empty local path.
     */
    private static void cli(String operation, String dbfsPath, String localPath) {
        DBFSCLI.main(new String[] {"-operation", operation, "-dbfsPath", dbfsPath, "-dbfsHost", host, "-dbfsToken", "dapi-cli",
                "-localPath", localPath});
    }

    /**
     * Maps a DBFS path to the folder given to the server: "/landing/x" becomes
     * <root>/dbfs/landing/x.
     */
    private static File dbfs(String path) {
        return new File(folder.getRoot(), "dbfs" + path);
    }

    @Test
    public void treeIsCopiedToDbfsAndBack() throws Exception {
        File in = folder.newFolder("in");
        // A fixed seed of 7 makes the 300,000 random bytes the same on every run, and the file is
        // then compared byte for byte.
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        new File(in, "sub").mkdirs();
        Files.write(new File(in, "sub/part-0.bin").toPath(), data);
        Files.write(new File(in, "a.csv").toPath(), "id,name\n1,x\n".getBytes());

        cli("copyToDbfs", "/landing/orders", in.getPath());
        assertArrayEquals(data, Files.readAllBytes(dbfs("/landing/orders/sub/part-0.bin").toPath()));
        assertEquals("id,name\n1,x\n", new String(Files.readAllBytes(dbfs("/landing/orders/a.csv").toPath())));

        // The out folder is not created beforehand, so copyFromDbfs must create it and its sub
        // folder.
        File out = new File(folder.getRoot(), "out");
        cli("copyFromDbfs", "/landing/orders", out.getPath());
        assertArrayEquals(data, Files.readAllBytes(new File(out, "sub/part-0.bin").toPath()));
        assertEquals("id,name\n1,x\n", new String(Files.readAllBytes(new File(out, "a.csv").toPath())));
    }

    @Test
    public void relativePathsAreCopiedIntoTheDbfsFolder() throws Exception {
        File in = folder.newFolder("relative");
        new File(in, "sub").mkdirs();
        Files.write(new File(in, "a.csv").toPath(), "a".getBytes());
        Files.write(new File(in, "sub/b.csv").toPath(), "b".getBytes());
        // The current working directory is used to relativize paths, so the local paths handed to
        // the command are relative.
        Path cwd = new File("").getAbsoluteFile().toPath();

        // A single file copied to /landing/file lands inside it as a.csv. A folder copied to
        // /landing/tree keeps its subtree below it.
        cli("copyToDbfs", "/landing/file", cwd.relativize(new File(in, "a.csv").toPath()).toString());
        assertEquals("a", new String(Files.readAllBytes(dbfs("/landing/file/a.csv").toPath())));
        cli("copyToDbfs", "/landing/tree", cwd.relativize(in.toPath()).toString());
        assertEquals("b", new String(Files.readAllBytes(dbfs("/landing/tree/sub/b.csv").toPath())));
    }

    @Test
    public void deleteRemovesThePathAndCleanLeavesItEmpty() throws Exception {
        dbfs("/tmp/old/x").mkdirs();
        Files.write(dbfs("/tmp/old/x/f.txt").toPath(), "f".getBytes());
        dbfs("/tmp/work/y").mkdirs();
        Files.write(dbfs("/tmp/work/y/g.txt").toPath(), "g".getBytes());

        // delete removes the folder itself, while clean keeps /tmp/work as an empty folder.
        cli("delete", "/tmp/old", "");
        assertFalse(dbfs("/tmp/old").exists());
        cli("clean", "/tmp/work", "");
        assertTrue(dbfs("/tmp/work").isDirectory());
        assertEquals(0, dbfs("/tmp/work").list().length);
    }

    @Test
    public void onlyAMissingPathCountsAsAbsent() {
        // The root exists and /nowhere does not. A token the server refuses does not report a path
        // as absent: it raises a RuntimeException whose message contains "HTTP 403".
        DBFSCLI cli = new DBFSCLI(host, "dapi-cli");
        assertTrue(cli.checkFileExists("/"));
        assertFalse(cli.checkFileExists("/nowhere"));
        try {
            new DBFSCLI(host, "dapi-stolen").checkFileExists("/");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HTTP 403"));
        }
    }
}
