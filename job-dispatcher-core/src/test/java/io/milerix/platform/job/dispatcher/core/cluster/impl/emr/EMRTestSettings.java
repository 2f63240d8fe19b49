/*
 * Shared setup for the EMR tests, in apply(). Each call reseeds MetaDB from iw_home/seed. Only the
 * first call in a JVM starts the EMR server, publishes its endpoint and the dispatcher, Spark and
 * Derby system properties, and puts an empty dispatcher jar on the staging bucket if none is
 * there. The nested CountJob is both the dispatcher-side description of a job and, built with no
 * arguments, the object that runs on the cluster. Its parameter JSON decides whether it counts
 * lines or simply sleeps as a service.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.BatchJob;
import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.client.api.InteractiveService;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.example.LineCountJob;
import io.milerix.platform.metadb.core.model.entities.Job;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;
import io.milerix.platform.stubs.emr.EmrStandIn;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;

import org.bson.types.ObjectId;

/**
 * What the EMR tests share: the MetaDB seed of iw_home/seed, the EMR stand-in (its steps run on this
 * JVM's classpath; it holds the cluster of the seeded persistent compute emr_shared) reached through the setting
 * emr_endpoint, the cloud-storage root of iw_home/conf/hadoop, local Spark, and a job counting the lines of a file
 * ({@link LineCountJob}).
 */
public final class EMRTestSettings {

    public static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "milerix-cloud-storage");
    /**
     * Seeded environment that every CountJob built with a job id attaches to its Job record.
     */
    public static final String ENVIRONMENT = "6a0000000000000000000e01";
    /** Local Spark's warehouse, metastore and tables, one folder per test JVM. */
    public static final File SPARK = new File("target/spark-" + ProcessHandle.current().pid()).getAbsoluteFile();
    /**
     * The EMR server, started once per JVM; null until the first apply().
     */
    private static EmrStandIn emr;

    private EMRTestSettings() {
    }

    /**
     * Synchronized with a null check: MetaDB is reseeded on every call, but the server and the
     * system properties are set only once, so all test classes in a JVM share one server.
     */
    public static synchronized void apply() throws IOException {
        // Seeding must come before the server starts, because the server's log location is read
        // from the seeded compute below.
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(), new File("../iw_home/seed"), "iwmetadb");
        if (emr == null) {
            // Port 0 takes any free port, read back through getPort(). Steps run on this JVM's
            // test classpath, and the last argument places the logs of the seeded persistent
            // cluster under the staging bucket.
            emr = EmrStandIn.start(0, STORAGE, System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "s3://emr-staging/logs/" + InteractiveComputeEngineRepository.findOne("6b0000000000000000000e02").getClusterId());
            System.setProperty("emr_endpoint", "http://127.0.0.1:" + emr.getPort());
            // Hadoop configuration from iw_home/conf/hadoop, which holds the storage root
            // settings.
            System.setProperty("emr_environment_classpath", Paths.get(CommonsUtil.getIWHome(), "conf", "hadoop").toString());
            System.setProperty("dispatcher_batch_job_poll_frequency_secs", "1");
            // A 4-second job timeout, short enough for the interactive test's pending job to time
            // out quickly.
            System.setProperty("cluster_job_timeout_in_seconds", "4");
            File spark = SPARK;
            // Local Spark on a single thread with no UI and one shuffle partition.
            System.setProperty("spark.master", "local[1]");
            System.setProperty("spark.ui.enabled", "false");
            System.setProperty("spark.sql.shuffle.partitions", "1");
            System.setProperty("spark.sql.warehouse.dir", new File(spark, "warehouse").toURI().toString());
            // The Derby metastore and its log go under the per-JVM SPARK folder, so concurrent
            // JVMs do not share a database.
            System.setProperty("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + spark + "/metastore_db;create=true");
            System.setProperty("derby.stream.error.file", new File(spark, "derby.log").getPath());
            // the platform's dispatcher jar, as its installation puts it on the staging bucket (one a run uploaded stays)
            File jar = new File(STORAGE, "emr-staging" + PathUtil.getRemoteResourcePath(
                    CommonsUtil.getPlatformHome().resolve("bin/dispatcher-core.jar").toString(), PathUtil.getEnvironmentPlatformHome()));
            // Creates the bucket folders that lead to the jar's remote path.
            jar.getParentFile().mkdirs();
            // An empty jar is written only if none exists, so a jar an earlier run uploaded is
            // left in place.
            if (!jar.exists()) {
                new JarOutputStream(Files.newOutputStream(jar.toPath())).close();
            }
        }
    }

    /**
     * A job of a seeded source whose parameters name the file to count and where its count goes; its main class
     * {@link LineCountJob}, or on an interactive compute ClusterJobLauncher, which runs this class's {@link #execute}.
     */
    public static class CountJob implements BatchJob, InteractiveService {
        /**
         * Null only for the instance built on the cluster.
         */
        private final String jobId;
        private final String mainClass;
        private final String paramJson;
        /**
         * Job record passed to the dispatcher; filled only when a job id is given.
         */
        private final Job iwJob = new Job();

        /** What ClusterJobLauncher creates on the cluster, to call {@link #execute}. */
        public CountJob() {
            // All fields are null, so the constructor below skips the MetaDB lookups and the
            // object can be built where no environment is loaded.
            this(null, null, null, null);
        }

        public CountJob(String jobId, String sourceId, String paramJson) {
            // The batch form: LineCountJob is the main class.
            this(jobId, sourceId, LineCountJob.class.getName(), paramJson);
        }

        public CountJob(String jobId, String sourceId, String mainClass, String paramJson) {
            this.jobId = jobId;
            this.mainClass = mainClass;
            this.paramJson = paramJson;
            if (jobId != null) {
                // sourceId must be a 24-hex-digit ObjectId string, or the ObjectId constructor
                // throws.
                iwJob.setEntityId(new ObjectId(sourceId));
                iwJob.setEntityType(EntityType.source);
                iwJob.setCreatedBy("admin@milerix.io");
                iwJob.setEnvironmentModel(EnvironmentRepository.findOne(ENVIRONMENT));
            }
        }

        /** With an input it counts its lines, else it serves (for at most two minutes) until stopped. */
        public void execute(Context context, IWConfiguration configuration) throws Exception {
            // Needs the dispatcher's RunTimeContext to reach the cluster file system.
            RunTimeContext runTimeContext = (RunTimeContext) context;
            // Reads back the "paramJson" entry that getMainClassArgs hands over.
            JsonObject params = new JsonObject(configuration.get("paramJson"));
            if (!params.containsKey("input")) {
                // Without an input it acts as a service, sleeping up to 120 s unless interrupted
                // first.
                Thread.sleep(120000);
                return;
            }
            // "one\ntwo\nthree\n".lines() yields three lines, because the trailing newline adds no
            // empty line, so the output is {"lines":3}.
            long lines = runTimeContext.clusterFS().readFileToString(params.getString("input")).lines().count();
            runTimeContext.clusterFS().write(params.getString("output"), new JsonObject().put("lines", lines).encode());
        }

        public String getJobId() { return jobId; }
        public String getJobName() { return "count-" + jobId; }
        public String getCreatedBy() { return iwJob.getCreatedBy(); }
        /**
         * The source id passed in, returned in its hex form.
         */
        public String getEntityId() { return iwJob.getEntityId().toHexString(); }
        public EntityType getEntityType() { return EntityType.source; }
        public String getSubEntityId() { return null; }
        public EntityType getSubEntityType() { return null; }
        public String getMainClass() { return mainClass; }
        /**
         * The single key "paramJson" is the one execute reads.
         */
        public Map<String, String> getMainClassArgs() { return Collections.singletonMap("paramJson", paramJson); }
        /**
         * Runtime version label passed to the cluster.
         */
        public Map<String, Object> getRuntimeVersionProperties() { return Collections.singletonMap("label", "6.9"); }
        public String getRuntimeResourcesBasePath() { return new File("target").getAbsolutePath(); }
        /**
         * Remote library and per-job configuration paths, both under the environment home.
         */
        public String getRemoteJobBasePath() { return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "lib/count"); }
        public String getRemoteJobConfBasePath(String jobId) { return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "jobs/" + jobId + "/conf"); }
        public List<String> getDependentFiles() { return Collections.emptyList(); }
        public List<String> getDependentResources(String basePath) { return Collections.emptyList(); }
        /**
         * A new configuration on each call, so a subclass adding entries does not change later
         * calls.
         */
        public IWConfiguration getEngineConfigurations() {
            IWConfiguration configuration = new IWConfiguration();
            configuration.put("spark.ui.enabled", "false");
            return configuration;
        }
        public Job getIWJob() { return iwJob; }
        public boolean isCancelJobUsingFileEnabled() { return false; }
        public String getCancelFileBasePath() { return null; }
        /**
         * Equality and hash use only the job id, so two objects with the same job id count as the
         * same job.
         */
        public boolean equals(Object other) { return other instanceof CountJob && ((CountJob) other).jobId.equals(jobId); }
        public int hashCode() { return jobId.hashCode(); }
    }
}
