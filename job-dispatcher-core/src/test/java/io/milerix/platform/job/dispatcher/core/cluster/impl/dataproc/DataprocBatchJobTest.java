/*
 * The tests share one Dataproc server, one cluster client and one autoscaling-policy client, plus
 * one job jar, all set up by settings(). Each test runs a different seeded job id and writes a
 * distinct output file. Each checks the result three ways: through the file under STORAGE, the
 * `applications` record found by job and entity, and the cluster state read from the server.
 * SourceJob supplies every setting the batch context asks for, including the jar, the paths and
 * the entity drawn from the seed.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import static io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus.completed;
import static io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus.failed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.NotFoundException;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.cloud.dataproc.v1.AutoscalingPolicy;
import com.google.cloud.dataproc.v1.AutoscalingPolicyServiceClient;
import com.google.cloud.dataproc.v1.AutoscalingPolicyServiceSettings;
import com.google.cloud.dataproc.v1.Cluster;
import com.google.cloud.dataproc.v1.ClusterConfig;
import com.google.cloud.dataproc.v1.ClusterControllerClient;
import com.google.cloud.dataproc.v1.ClusterControllerSettings;
import com.google.cloud.dataproc.v1.ClusterStatus;

import io.grpc.ManagedChannelBuilder;
import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.BatchJob;
import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.client.api.InteractiveService;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.example.DatabricksBatchExample;
import io.milerix.platform.job.dispatcher.example.LineCountJob;
import io.milerix.platform.metadb.core.model.entities.Job;
import io.milerix.platform.metadb.core.model.entities.application.Application;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.repository.ApplicationRepository;
import io.milerix.platform.metadb.core.repository.MetaDBCollections;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.platform.stubs.dataproc.DataprocStandIn;
import io.milerix.platform.stubs.mongodb.MongoStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Batch jobs of the seeded Dataproc sources (iw_home/seed, environment dataproc_gcp) through BatchApplicationContext,
 * on the Dataproc stand-in reached through the settings dataproc_endpoint, dataproc_rest_url and dataproc_access_token:
 * the job's jar is staged on the cluster's bucket (the cloud-storage stand-in), the job submitted on a cluster created
 * for it (ephemeral) or on the compute's cluster (persistent), its driver run to its end, and the run recorded in
 * `applications`.
 */
public class DataprocBatchJobTest {

    static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "milerix-cloud-storage");
    static final String PROJECT = "milerix-local";
    static final String REGION = "us-central1";
    /**
     * The same token is given to the server, the dispatcher settings and both clients, so every
     * request carries the token the server was started with.
     */
    private static final String TOKEN = "ya29.milerix-local";
    private static DataprocStandIn dataproc;
    private static ClusterControllerClient clusters;
    private static AutoscalingPolicyServiceClient policies;
    private static Path library;

    /** The Dataproc seed in MetaDB, the stand-in and the settings that point at it (started once). */
    static synchronized void settings() throws IOException {
        // The seed is loaded on every call, while everything below the null check runs only once.
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(), new File("../iw_home/seed"), "iwmetadb");
        // The method is synchronized, so two callers cannot both see null here and start two
        // servers.
        if (dataproc == null) {
            // The server is given the test's class path, preferring the Surefire property when it
            // is set.
            dataproc = DataprocStandIn.start(0, 0, STORAGE, System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), TOKEN);
            System.setProperty("dataproc_endpoint", "127.0.0.1:" + dataproc.getPort());
            System.setProperty("dataproc_rest_url", "http://127.0.0.1:" + dataproc.getRestPort());
            System.setProperty("dataproc_access_token", TOKEN);
            System.setProperty("dataproc_environment_classpath", Paths.get(CommonsUtil.getIWHome(), "conf", "hadoop").toString());
            // Both poll intervals are set to one second, so a run's end is noticed within about a
            // second.
            System.setProperty("dispatcher_batch_job_poll_frequency_secs", "1");
            System.setProperty("dispatcher_interactive_job_poll_frequency_secs", "1");
            // The access token has no expiry, and the fixed provider makes both clients send it
            // unchanged.
            FixedCredentialsProvider credentials = FixedCredentialsProvider.create(OAuth2Credentials.create(new AccessToken(TOKEN, null)));
            // The client talks to the local gRPC port without TLS, through usePlaintext. The
            // policy client below is built the same way.
            clusters = ClusterControllerClient.create(ClusterControllerSettings.newBuilder().setCredentialsProvider(credentials)
                    .setTransportChannelProvider(ClusterControllerSettings.defaultGrpcTransportProviderBuilder()
                            .setEndpoint("127.0.0.1:" + dataproc.getPort()).setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build()).build());
            policies = AutoscalingPolicyServiceClient.create(AutoscalingPolicyServiceSettings.newBuilder().setCredentialsProvider(credentials)
                    .setTransportChannelProvider(AutoscalingPolicyServiceSettings.defaultGrpcTransportProviderBuilder()
                            .setEndpoint("127.0.0.1:" + dataproc.getPort()).setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build()).build());
            // A jar holding LineCountJob; its parent folder is the job's runtime resources path
            // and the jar itself its only dependent resource.
            library = DatabricksBatchExample.jobJar(Files.createTempDirectory("dataproc-lib"), LineCountJob.class);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        settings();
        // Three lines of input, so each successful count gives {"lines":3}.
        FileUtils.write(new File(STORAGE, "dp-lake/data/lines.txt"), "one\ntwo\nthree\n", "UTF-8");
    }

    /** The state of a cluster on the stand-in, or DELETED once it is gone. */
    static String clusterState(String name) {
        try {
            return clusters.getCluster(PROJECT, REGION, name).getStatus().getState().name();
        } catch (NotFoundException e) {
            return "DELETED";
        }
    }

    private static List<ApplicationStageStatus> stages(Application run) {
        // The stage statuses in the order the run record lists them.
        return run.getApplicationStages().stream().map(ApplicationStageDTO::getStageStatus).collect(Collectors.toList());
    }

    private static String output(String name) throws IOException {
        return FileUtils.readFileToString(new File(STORAGE, "dp-lake/data/" + name), "UTF-8");
    }

    @Test
    public void ephemeralClusterRunsTheJobToItsEndAndIsDeleted() throws Exception {
        // The job id must exist in the seeded `jobs` collection, because the constructor reads its
        // entity from there. The parameters reach the job as paramJson.
        SourceJob job = new SourceJob("7dc000000000000000000041", LineCountJob.class.getName(),
                "{\"input\":\"gs://dp-lake/data/lines.txt\",\"output\":\"gs://dp-lake/data/count-41.json\"}");
        // The call returns only once the run has ended.
        BatchApplicationContext.applicationContext().executeAndAwait(job);

        assertEquals("{\"lines\":3}", output("count-41.json"));
        Application run = ApplicationRepository.findByJobAndEntity(job.getJobId(), job.getEntityId(), null);
        assertEquals(ApplicationState.DONE, run.getApplicationState());
        assertEquals(ResultState.DONE, run.getEntityRunDetails().getEntityRunStatus());
        // A cluster created for the run has a name starting with "milerix-batch-".
        assertTrue(run.getClusterId(), run.getClusterId().startsWith("milerix-batch-"));
        // setup (the cluster's creation), execution and cleanup, from the cluster's and the job's status histories
        assertEquals(Arrays.asList(completed, completed, completed), stages(run));
        // the driver's output is kept where the run's record says
        assertTrue(new File(STORAGE, run.getClusterJobLogPath().substring("gs://".length())).isFile());
        // Deletion can lag the run's end, so the test polls up to 50 times at 100 ms, about 5
        // seconds, before asserting.
        for (int i = 0; i < 50 && !clusterState(run.getClusterId()).equals("DELETED"); i++) {
            Thread.sleep(100);
        }
        assertEquals("DELETED", clusterState(run.getClusterId()));
    }

    @Test
    public void failedJobOnAnAutoscaledClusterFailsTheRun() throws Exception {
        // its main class is in none of its jars
        SourceJob job = new SourceJob("7dc000000000000000000042", "io.milerix.platform.ingestion.Missing", "{}");
        // A failed run surfaces as an IWException, and fail() catches the case where the call
        // returns normally.
        try {
            BatchApplicationContext.applicationContext().executeAndAwait(job);
            fail();
        } catch (IWException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error while executing job"));
        }
        Application run = ApplicationRepository.findByJobAndEntity(job.getJobId(), job.getEntityId(), null);
        assertEquals(ApplicationState.FAILED, run.getApplicationState());
        assertEquals(ResultState.FAILED, run.getEntityRunDetails().getEntityRunStatus());
        assertTrue(run.getEntityRunDetails().getError().getErrorMessage(), run.getEntityRunDetails().getError().getErrorMessage()
                .startsWith("Job failed with message [Could not find or load main class io.milerix.platform.ingestion.Missing]"));
        // Setup completes, execution fails and cleanup still completes.
        assertEquals(Arrays.asList(completed, failed, completed), stages(run));
        // the compute's autoscaling policy was created for its cluster
        AutoscalingPolicy policy = policies.getAutoscalingPolicy("projects/" + PROJECT + "/regions/" + REGION + "/autoscalingPolicies/autoscale-7dc000000000000000000012");
        // The policy named after the compute holds worker bounds of 2 to 5.
        assertEquals(2, policy.getWorkerConfig().getMinInstances());
        assertEquals(5, policy.getWorkerConfig().getMaxInstances());
    }

    @Test
    public void persistentClusterRunsTheJobAndStaysRunning() throws Exception {
        // The shared cluster is created before the run, with dp-staging as its config bucket, so
        // the persistent compute finds it. The .get() call waits for the creation to finish.
        clusters.createClusterAsync(PROJECT, REGION, Cluster.newBuilder().setClusterName("milerix-shared")
                .setConfig(ClusterConfig.newBuilder().setConfigBucket("dp-staging")).build()).get();
        SourceJob job = new SourceJob("7dc000000000000000000043", LineCountJob.class.getName(),
                "{\"input\":\"gs://dp-lake/data/lines.txt\",\"output\":\"gs://dp-lake/data/count-43.json\"}");
        BatchApplicationContext.applicationContext().executeAndAwait(job);

        assertEquals("{\"lines\":3}", output("count-43.json"));
        Application run = ApplicationRepository.findByJobAndEntity(job.getJobId(), job.getEntityId(), null);
        assertEquals(ApplicationState.DONE, run.getApplicationState());
        // The run is recorded on the shared cluster rather than on one created for it.
        assertEquals("milerix-shared", run.getClusterId());
        // A persistent cluster is left running after the job ends.
        assertEquals(ClusterStatus.State.RUNNING.name(), clusterState("milerix-shared"));
    }

    /**
     * A source ingestion job of the seed as its caller defines it: entity and creator from its `jobs` document, the
     * environment from the compute its source names, its library the example job's jar. As an interactive service
     * it is also the class the cluster-side launcher runs ({@link #execute}).
     */
    public static class SourceJob implements BatchJob, InteractiveService {
        private final String jobId;
        private final String mainClass;
        private final String paramJson;
        /**
         * Filled from the job's `jobs` document; the getters for entity and creator read it.
         */
        private final Job iwJob = new Job();

        /** What ClusterJobLauncher creates on the cluster, to call {@link #execute}. */
        public SourceJob() {
            // With a null job id the MetaDB lookup is skipped and iwJob stays empty.
            this(null, null, null);
        }

        public SourceJob(String jobId, String mainClass, String paramJson) {
            this.jobId = jobId;
            this.mainClass = mainClass;
            this.paramJson = paramJson;
            if (jobId != null) {
                // The job id is looked up in `jobs` to copy its entity id, entity type and
                // creator.
                Document job = MetaDBCollections.get("jobs").find(MetaDBCollections.byId(jobId)).first();
                iwJob.setEntityId(job.getObjectId("entityId"));
                iwJob.setEntityType(EntityType.valueOf(job.getString("entityType")));
                iwJob.setCreatedBy(job.getString("createdBy"));
                // The environment is fetched by a fixed seeded id, not through the job's entity.
                iwJob.setEnvironmentModel(EnvironmentRepository.findOne("7dc000000000000000000001"));
            }
        }

        /** As a service: serves until it is stopped. */
        public void execute(Context context, IWConfiguration configuration) throws InterruptedException {
            // Sleeping for Long.MAX_VALUE blocks until the thread is interrupted, which ends the
            // call with InterruptedException.
            Thread.sleep(Long.MAX_VALUE);
        }

        public String getJobId() { return jobId; }
        /**
         * For example, job 7dc000000000000000000041 is named "ingest-7dc000000000000000000041".
         */
        public String getJobName() { return "ingest-" + jobId; }
        public String getCreatedBy() { return iwJob.getCreatedBy(); }
        public String getEntityId() { return iwJob.getEntityId().toHexString(); }
        public EntityType getEntityType() { return iwJob.getEntityType(); }
        public String getSubEntityId() { return null; }
        public EntityType getSubEntityType() { return null; }
        public String getMainClass() { return mainClass; }
        public Map<String, String> getMainClassArgs() { return Collections.singletonMap("paramJson", paramJson); }
        public Map<String, Object> getRuntimeVersionProperties() { return Collections.singletonMap("label", "2.1"); }
        /**
         * The folder holding the built jar.
         */
        public String getRuntimeResourcesBasePath() { return library.getParent().toString(); }
        public String getRemoteJobBasePath() { return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "lib/ingestion"); }
        /**
         * For example, <environment home>/jobs/<jobId>/conf, built from the id passed in rather
         * than the field.
         */
        public String getRemoteJobConfBasePath(String jobId) { return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "jobs/" + jobId + "/conf"); }
        public List<String> getDependentFiles() { return Collections.emptyList(); }
        /**
         * The base path is ignored, and the single resource is always the example jar.
         */
        public List<String> getDependentResources(String basePath) { return Collections.singletonList(library.toString()); }
        public IWConfiguration getEngineConfigurations() {
            IWConfiguration configuration = new IWConfiguration();
            // One shuffle partition keeps each Spark shuffle to a single task.
            configuration.put("spark.sql.shuffle.partitions", "1");
            return configuration;
        }
        public Job getIWJob() { return iwJob; }
        /**
         * Cancelling through a file is off, so no cancel file base path is given.
         */
        public boolean isCancelJobUsingFileEnabled() { return false; }
        public String getCancelFileBasePath() { return null; }
        /**
         * Two jobs are equal when their job ids match, and hashCode uses the same id.
         */
        public boolean equals(Object other) { return other instanceof SourceJob && ((SourceJob) other).jobId.equals(jobId); }
        public int hashCode() { return jobId.hashCode(); }
    }
}
