package io.milerix.platform.job.dispatcher.core.util.databricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.dbfs.DBFSStorageModel;
import io.milerix.platform.stubs.databricks.DatabricksStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DBFSUtil, the dispatcher's file system on a Databricks environment's DBFS, against the Databricks stand-in.
 */
public class DatabricksDbfsUtilTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static DatabricksStandIn databricks;
    private static DBFSUtil fs;

    @BeforeClass
    public static void start() throws Exception {
        databricks = new DatabricksStandIn(0, folder.newFolder("dbfs"), null, 0, 0);
        DatabricksComputeConnectionModel connection = new DatabricksComputeConnectionModel();
        connection.setDbUrl("http://127.0.0.1:" + databricks.port());
        connection.setDbToken("dapi-fs");
        DBFSStorageModel storage = new DBFSStorageModel();
        storage.setConnection(connection);
        // DBFSUtil takes its URL and token from the storage model's connection.
        fs = new DBFSUtil(storage);
    }

    @AfterClass
    public static void stop() {
        databricks.stop();
    }

    @Test
    public void filesAreWrittenListedMovedAndDeleted() throws Exception {
        fs.mkdirs("/milerix/jobs/j1");
        fs.write("/milerix/jobs/j1/lock.txt", "{\"job_id\": \"j1\"}");
        assertEquals("{\"job_id\": \"j1\"}", fs.readFileToString("dbfs:///milerix/jobs/j1/lock.txt"));
        assertTrue(fs.isFile("/milerix/jobs/j1/lock.txt"));
        assertTrue(fs.isDirectory("/milerix/jobs/j1"));
        // {"job_id": "j1"} is 16 characters, each one byte.
        assertEquals(16L, fs.getSize("/milerix/jobs/j1/lock.txt"));
        // Listings give the full paths of the files.
        assertEquals(Arrays.asList("/milerix/jobs/j1/lock.txt"), fs.listFiles("/milerix/jobs/j1"));

        // Moving the folder moves its file along with it.
        fs.move("/milerix/jobs/j1", "/milerix/jobs/j2");
        assertFalse(fs.exists("/milerix/jobs/j1"));
        assertFalse(fs.isFile("/milerix/jobs/j1/lock.txt"));
        // A missing file reports size 0 rather than failing.
        assertEquals(0L, fs.getSize("/milerix/jobs/j1/lock.txt"));
        fs.delete("/milerix/jobs");
        assertFalse(fs.exists("/milerix/jobs/j2/lock.txt"));
        // Deleting /milerix/jobs also removes j2 below it, and the folder then lists as empty.
        assertEquals(Arrays.asList(), fs.listFiles("/milerix/jobs"));
    }

    @Test
    public void largeFilesGoUpInBlocksAndTreesComeBack() throws Exception {
        // 2.5 MB: three blocks up, five reads down
        char[] text = new char[2_500_000];
        Arrays.fill(text, 'x');
        text[text.length - 1] = '\n';
        File local = folder.newFile("events.json");
        // All characters are ASCII, so the file is 2,500,000 bytes.
        Files.write(local.toPath(), new String(text).getBytes());

        fs.copyFromLocal(local.getPath(), "/landing/events/day=1/events.json");
        fs.write("/landing/events/day=2/events.json", "{}");
        File out = folder.newFolder("out");
        // The whole tree comes back, with day=1 and day=2 as subfolders of out.
        fs.copyToLocal("/landing/events", out.getPath());
        // Compares the full content, so a lost or repeated block would show.
        assertEquals(new String(text), new String(Files.readAllBytes(new File(out, "day=1/events.json").toPath())));
        assertEquals("{}", new String(Files.readAllBytes(new File(out, "day=2/events.json").toPath())));
    }
}
