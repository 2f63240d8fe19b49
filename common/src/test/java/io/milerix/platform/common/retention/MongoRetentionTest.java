package io.milerix.platform.common.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.platform.stubs.mongodb.MongoStandIn;

import milerix.tools.mongodb.store;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the retention command as its own process, as it is run from the command line, with the mongoexport
 * stand-in on the PATH.
 */
public class MongoRetentionTest {

    /**
     * Milliseconds in a day, kept as a long: 40 days is 3,456,000,000 ms, which would overflow an
     * int in ageInDays * DAY.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static int port;
    private static store db;

    @BeforeClass
    public static void startMongo() throws Exception {
        port = MongoStandIn.shared().getLocalAddress().getPort();
        db = new store("");
    }

    private static void insert(String collection, String key, String marker, long ageInDays) {
        // Backdates the date field by whole days; against the 30-day policies below, an age of 40
        // is past retention and an age of 1 is not.
        db.insert(collection, new BasicDBObject(key, new Date(System.currentTimeMillis() - ageInDays * DAY)).append("marker", marker));
    }

    private static List<String> markers(String collection) {
        List<String> markers = new ArrayList<>();
        // Counts only documents that carry a marker, so other documents in the collection do not
        // affect the assertions.
        db.find(collection, new BasicDBObject("marker", new BasicDBObject("$exists", true))).forEach(d -> markers.add((String) d.get("marker")));
        return markers;
    }

    private static ObjectId job(BasicDBList policies) {
        ObjectId id = new ObjectId();
        // With null policies, params is an empty object; jobWithoutPoliciesFails relies on this.
        db.insert("jobs", new BasicDBObject("_id", id).append("createdAt", new Date())
                .append("params", policies == null ? new BasicDBObject() : new BasicDBObject("policies", policies)));
        return id;
    }

    private static BasicDBObject policy(String group, String action, Path archivalPath) {
        // Every policy keeps 30 days; action_properties with the archival path is added only when
        // a path is given.
        BasicDBObject policy = new BasicDBObject("collection_group_name", group).append("action", action).append("retention_period_in_days", 30);
        return archivalPath == null ? policy : policy.append("action_properties", new BasicDBObject("archival_path", archivalPath.toString()));
    }

    private static DBObject run(ObjectId jobId) throws Exception {
        Path tools = Files.createTempDirectory("tools");
        Path wrapper = tools.resolve("mongoexport");
        String standIn = new File("../stubs/mongoexport/bin/mongoexport").getAbsolutePath();
        Files.write(wrapper, ("#!/bin/sh\nexec " + standIn + " --host 127.0.0.1:" + port + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        wrapper.toFile().setExecutable(true);
        // The child uses the same java binary and classpath as the test, so MongoRetention runs
        // exactly as it would from the command line.
        ProcessBuilder process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dmetadbip=127.0.0.1:" + port,
                MongoRetention.class.getName(), "-jobId", jobId.toHexString()).inheritIO();
        // Prepending the tools directory makes the wrapper win over any other mongoexport on the
        // PATH.
        process.environment().put("PATH", tools + File.pathSeparator + System.getenv("PATH"));
        // The process exits with 0 even when the job itself fails; the outcome is read from the
        // job document.
        assertEquals(0, process.start().waitFor());
        return store.findOne("jobs", new BasicDBObject("_id", jobId));
    }

    @Test
    public void deletePolicyRemovesOldDocumentsAndRecordsTheCleanup() throws Exception {
        insert("access_logs", "accessedAt", "old", 40);
        insert("access_logs", "accessedAt", "new", 1);
        insert("entity_audits", "modifiedAt", "old", 40);
        // One cleanup-policy element for the audits group; after the run it must carry
        // last_cleanup_at.
        db.insert("metadata_cleanup_policies", new BasicDBObject("policies", new BasicDBList() {{
            add(new BasicDBObject("collection_group_name", "audits"));
        }}));
        BasicDBList policies = new BasicDBList();
        policies.add(policy("audits", "delete", null));
        ObjectId jobId = job(policies);

        DBObject job = run(jobId);

        assertEquals("completed", job.get("status"));
        assertEquals(100, job.get("progress"));
        // The 40-day access log is removed and the 1-day one is kept, so the audits group covers
        // both access_logs and entity_audits.
        assertEquals(List.of("new"), markers("access_logs"));
        assertTrue(markers("entity_audits").isEmpty());
        DBObject cleanup = (DBObject) ((BasicDBList) store.findOne("metadata_cleanup_policies", new BasicDBObject()).get("policies")).get(0);
        assertNotNull(cleanup.get("last_cleanup_at"));
        // run again: the policy's element, now with last_cleanup_at, takes the new watermark
        assertEquals("completed", run(jobId).get("status"));
    }

    @Test
    public void archivePolicyExportsCompressesAndDeletesOldDocuments() throws Exception {
        Path archive = Files.createTempDirectory("archive");
        insert("workflow_runs", "createdAt", "old-run", 40);
        insert("workflow_runs", "createdAt", "new-run", 1);
        BasicDBList policies = new BasicDBList();
        policies.add(policy("jobs", "archive", archive));

        DBObject job = run(job(policies));

        assertEquals("completed", job.get("status"));
        assertEquals(List.of("new-run"), markers("workflow_runs"));
        // Archives are written as archival path, then today's date as dd-MM-yyyy, then
        // collection.tar.gz; the test assumes it finishes on the day it started.
        File tarball = archive.resolve(new SimpleDateFormat("dd-MM-yyyy").format(new Date())).resolve("workflow_runs.tar.gz").toFile();
        // tar -xzOf extracts to standard output, so the exported documents can be searched for
        // markers without unpacking to disk.
        Process list = new ProcessBuilder("tar", "-xzOf", tarball.getPath()).start();
        String exported = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(exported.contains("old-run"));
        assertTrue(!exported.contains("new-run"));
    }

    @Test
    public void jobWithoutPoliciesFails() throws Exception {
        DBObject job = run(job(null));

        assertEquals("failed", job.get("status"));
        // A failed job also leaves a job_summary entry that carries its jobId and the failure
        // message.
        assertNotNull(store.findOne("job_summary", new BasicDBObject("jobId", job.get("_id")).append("message", "Metadata cleanup failed")));
    }
}
