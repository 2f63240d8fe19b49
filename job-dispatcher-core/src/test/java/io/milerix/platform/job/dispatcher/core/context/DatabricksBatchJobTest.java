/*
 * Runs batch jobs of a seeded Databricks source through BatchApplicationContext against a local
 * Databricks server that serves DBFS from a temporary folder. Class setup seeds MetaDB, starts the
 * server on a free port and rewrites the seeded workspace URLs to that port, then builds the job
 * jar once. Tests check four paths: a successful run, a compute without runtime properties, a
 * missing main class, and a rejected token. A cancel is checked through the listener's status
 * stream. Tests that change seeded documents restore them in finally so later tests see the seed
 * again.
 */
package io.milerix.platform.job.dispatcher.core.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.client.api.JobProgressListener;
import io.milerix.platform.job.dispatcher.client.api.JobState;
import io.milerix.platform.job.dispatcher.client.api.JobStatus;
import io.milerix.platform.job.dispatcher.core.launcher.ClusterJobLauncher;
import io.milerix.platform.job.dispatcher.example.DatabricksBatchExample;
import io.milerix.platform.job.dispatcher.example.DatabricksBatchExample.IngestJob;
import io.milerix.platform.metadb.core.model.entities.application.Application;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.repository.ApplicationRepository;
import io.milerix.platform.metadb.core.repository.MetaDBCollections;
import io.milerix.platform.stubs.databricks.DatabricksStandIn;
import io.milerix.platform.stubs.mongodb.MongoStandIn;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Batch jobs of the seeded Databricks source run on the Databricks stand-in: their jar and init script uploaded to
 * DBFS, the run submitted on a new job cluster, polled to its end, and the run recorded in `applications`.
 */
public class DatabricksBatchJobTest {
    /**
     * Source every run here is recorded under and looked up by.
     */
    private static final String SOURCE = "7db000000000000000000031";

    /**
     * Temporary folder for the whole class: environment classpath, DBFS root and library folder.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * The jar with ClusterJobLauncher, built once and used by every job.
     */
    private static Path library;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dispatcher_batch_job_poll_frequency_secs", "1");
        System.setProperty("databricks_environment_classpath", folder.newFolder("environment").getPath() + "/*");
        // Seeding must come before pointAtStandIn, which rewrites the seeded documents.
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(), new File("../iw_home/seed"), "iwmetadb");
        // left running: a job's last status writes still reach it after its test
        DatabricksStandIn databricks = new DatabricksStandIn(0, folder.newFolder("dbfs"), "dapi-milerix-local", 300, 1500);
        // The server listens on a free port, so the seeded URLs are rewritten to it.
        pointAtStandIn(databricks.port());
        library = DatabricksBatchExample.jobJar(folder.newFolder("lib").toPath(), ClusterJobLauncher.class);
    }

    /**
     * The seeded compute and storage documents name the workspace 127.0.0.1:3040; the tests' stand-in has a free port.
     */
    static void pointAtStandIn(int port) {
        // Sets the nested workspace URL on every compute template of the seeded environment, and
        // on every dbfs storage document.
        Document url = new Document("$set", new Document("configuration_model.connection.db_url", "http://127.0.0.1:" + port));
        MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateMany(new Document("environment_id", new org.bson.types.ObjectId("7db000000000000000000001")), url);
        MetaDBCollections.get(MetaDBCollections.STORAGE).updateMany(new Document("storage_type", "dbfs"),
                new Document("$set", new Document("connection.db_url", "http://127.0.0.1:" + port)));
    }

    /**
     * Maps a DBFS path onto the local DBFS root, e.g. "/milerix/lib" becomes
     * <temp>/dbfs/milerix/lib.
     */
    private File dbfs(String path) {
        return new File(folder.getRoot(), "dbfs" + path);
    }

    @Test
    public void jobRunsOnANewClusterAndEndsSuccess() throws Exception {
        BatchApplicationContext.applicationContext().executeAndAwait(new IngestJob("7db000000000000000000041", ClusterJobLauncher.class.getName(), library));

        Application run = ApplicationRepository.findByJobAndEntity("7db000000000000000000041", SOURCE, null);
        assertEquals(ApplicationState.SUCCESS, run.getApplicationState());
        assertEquals(ResultState.SUCCESS, run.getEntityRunDetails().getEntityRunStatus());
        // A successful run is recorded at full progress, 100.
        assertEquals(100L, (long) run.getApplicationProgress());
        // The second stage, index 1, must be completed.
        assertEquals(ApplicationStageStatus.completed, run.getApplicationStages().get(1).getStageStatus());
        assertTrue(run.getClusterId() != null && !run.getClusterId().isEmpty());
        // the pre-hook put the job's jar and the cluster's init script on DBFS, which the run and its cluster need
        String libraryFolder = library.getParent().toString().replace('/', '_');
        // The remote folder is the local library folder with '/' turned into '_', e.g. /tmp/j1/lib
        // becomes _tmp_j1_lib.
        assertTrue(new File(dbfs("/milerix/lib/ingestion/" + libraryFolder), "ingest-job.jar").isFile());
        // The init script folder is named the same way, from its canonical local path.
        String initFolder = new File("../iw_home/conf/databricks/init_scripts").getCanonicalPath().replace('/', '_');
        assertTrue(new File(dbfs("/milerix/init_scripts/" + initFolder), "milerix_init.sh").isFile());
    }

    @Test
    public void jobRunsOnAComputeWithoutRuntimeVersionProperties() throws Exception {
        // the cluster takes the defaults' runtime version
        MetaDBCollections.get(MetaDBCollections.APPLICATIONS).deleteMany(new Document("job_id", new ObjectId("7db000000000000000000041")));
        // Filter document for the compute template, used both to read it and to update it.
        Document compute = MetaDBCollections.byId("7db000000000000000000011");
        // The current runtime version properties are kept so finally can put them back.
        Document properties = MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).find(compute).first()
                .get("configuration_model", Document.class).get("runtime", Document.class).get("runtime_version_properties", Document.class);
        // $unset removes the field, so the cluster must fall back to the default runtime version.
        MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateOne(compute, new Document("$unset", new Document("configuration_model.runtime.runtime_version_properties", "")));
        try {
            BatchApplicationContext.applicationContext().executeAndAwait(new IngestJob("7db000000000000000000041", ClusterJobLauncher.class.getName(), library));
        } finally {
            // Restored even if the run fails, so later tests see the seeded compute.
            MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateOne(compute, new Document("$set", new Document("configuration_model.runtime.runtime_version_properties", properties)));
        }
        // Earlier runs of this job were deleted above, so the lookup can only find this run.
        Application run = ApplicationRepository.findByJobAndEntity("7db000000000000000000041", SOURCE, null);
        assertEquals(ApplicationState.SUCCESS, run.getApplicationState());
    }

    @Test
    public void runWhoseMainClassIsNotInItsLibrariesFails() throws Exception {
        // submitted as a job and run now, and its main class is not in the jar
        System.setProperty("databricks_submit_run_now_enabled", "true");
        try {
            BatchApplicationContext.applicationContext().executeAndAwait(new IngestJob("7db000000000000000000042", "io.milerix.platform.ingestion.Missing", library));
            fail();
        } catch (IWException e) {
            assertTrue(e.getMessage().startsWith("Error while executing job"));
        } finally {
            // Cleared so the other tests use the default submit path.
            System.clearProperty("databricks_submit_run_now_enabled");
        }
        Application run = ApplicationRepository.findByJobAndEntity("7db000000000000000000042", SOURCE, null);
        assertEquals(ApplicationState.FAILED, run.getApplicationState());
        assertEquals(ResultState.FAILED, run.getEntityRunDetails().getEntityRunStatus());
        // The recorded error carries the class-not-found message with the missing class name.
        assertEquals("java.lang.ClassNotFoundException: io.milerix.platform.ingestion.Missing", run.getEntityRunDetails().getError().getErrorMessage());
    }

    @Test
    public void runFailingBeforeItIsRecordedGivesTheDispatchersError() throws Exception {
        // the workspace refuses the token, so the job's jar is never uploaded and no run is recorded
        MetaDBCollections.get(MetaDBCollections.APPLICATIONS).deleteMany(new Document("job_id", new ObjectId("7db000000000000000000041")));
        Document compute = MetaDBCollections.byId("7db000000000000000000011");
        // A token the server refuses, so the first call, the jar upload, fails.
        MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateOne(compute, new Document("$set", new Document("configuration_model.connection.db_token", "dapi-revoked")));
        try {
            BatchApplicationContext.applicationContext().executeAndAwait(new IngestJob("7db000000000000000000041", ClusterJobLauncher.class.getName(), library));
            fail();
        } catch (IWException e) {
            // The root cause of the dispatcher's error must mention the 403 status; the stack
            // trace is the failure message.
            assertTrue(ExceptionUtils.getStackTrace(e), ExceptionUtils.getRootCause(e).getMessage().contains("403"));
        } finally {
            // Puts back the token the server was started with, for the tests that follow.
            MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).updateOne(compute, new Document("$set", new Document("configuration_model.connection.db_token", "dapi-milerix-local")));
        }
    }

    @Test
    public void cancelledRunIsRecordedCanceled() throws Exception {
        // Statuses arrive on the listener's thread; the queue hands them to the test thread in
        // order.
        BlockingQueue<JobStatus> states = new LinkedBlockingQueue<>();
        IngestJob job = new IngestJob("7db000000000000000000043", ClusterJobLauncher.class.getName(), library);
        BatchApplicationContext.applicationContext().executeAndAwait(job, new JobProgressListener<JobStatus>() {
            @Override
            public void onStatusChange(JobStatus status) {
                states.add(status);
            }

            @Override
            public void onError(Throwable error) {
                // Errors are added as ERROR, so the loops below fail instead of waiting for a
                // status that will not come.
                states.add(JobState.ERROR);
            }
        });
        JobStatus state;
        // Only PENDING may come before RUNNING; a 20 s poll timeout returns null, which fails the
        // assertion.
        while ((state = states.poll(20, TimeUnit.SECONDS)) != JobState.RUNNING) {
            assertTrue(String.valueOf(state), state == JobState.PENDING);
        }
        // Cancelled only once running, so the cancel reaches a submitted run.
        BatchApplicationContext.applicationContext().cancel(job);
        // Between the cancel and CANCELED, only further RUNNING statuses are allowed.
        while ((state = states.poll(20, TimeUnit.SECONDS)) != JobState.CANCELED) {
            assertEquals(JobState.RUNNING, state);
        }

        // the job's listener hears of the cancel before the record is written
        Application run = ApplicationRepository.findByJobAndEntity("7db000000000000000000043", SOURCE, null);
        // Polls the record up to 50 × 200 ms = 10 s for the CANCELED state.
        for (int wait = 0; wait < 50 && run.getApplicationState() != ApplicationState.CANCELED; wait++) {
            Thread.sleep(200);
            run = ApplicationRepository.findByJobAndEntity("7db000000000000000000043", SOURCE, null);
        }
        assertEquals(ApplicationState.CANCELED, run.getApplicationState());
        assertEquals(ResultState.CANCELED, run.getEntityRunDetails().getEntityRunStatus());
    }
}
