package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import static io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings.STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.client.api.InteractiveService;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.context.InteractiveApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.exception.ApplicationTimedOutException;
import io.milerix.platform.job.dispatcher.core.launcher.ClusterJobLauncher;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs and a service on the emrInteractive compute of the seed (emr_interactive) through InteractiveApplicationContext:
 * each is a step of the cluster on the EMR stand-in running ClusterJobLauncher with the job's own class. A job runs to
 * its end; a service runs until terminated, its step id kept on the compute; a job whose step stays PENDING (behind
 * the service, one step at a time) is cancelled by the job-timeout monitor.
 */
public class EMRInteractiveJobTest {
    private static final String TEMPLATE = "6b0000000000000000000e03";
    private static final String COUNT = "{\"input\":\"s3://emr-staging/data/lines.txt\",\"output\":\"s3://emr-staging/data/interactive.json\"}";
    private static AmazonElasticMapReduce emr;

    @BeforeClass
    public static void settings() throws Exception {
        EMRTestSettings.apply();
        System.setProperty("dispatcher_interactive_job_poll_frequency_secs", "1");
        emr = AmazonElasticMapReduceClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AK", "SK")))
                .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("emr_endpoint"), "us-east-1")).build();
        FileUtils.write(new File(STORAGE, "emr-staging/data/lines.txt"), "one\ntwo\nthree\n", "UTF-8");
        String clusterId = emr.runJobFlow(new RunJobFlowRequest().withName("interactive").withReleaseLabel("emr-6.9.0").withLogUri("s3://emr-staging/logs/")
                .withInstances(new JobFlowInstancesConfig().withKeepJobFlowAliveWhenNoSteps(true))).getJobFlowId();
        InteractiveComputeEngineRepository.updateClusterId(TEMPLATE, clusterId);
        for (int i = 0; i < 50 && !emr.describeCluster(new DescribeClusterRequest().withClusterId(clusterId)).getCluster().getStatus().getState().equals("WAITING"); i++) {
            Thread.sleep(200);
        }
    }

    private static String serviceId() {
        return InteractiveComputeEngineRepository.findOne(TEMPLATE).getInteractiveServiceId();
    }

    @Test
    public void jobRunsToItsEnd() throws Exception {
        new File(STORAGE, "emr-staging/data/interactive.json").delete();
        InteractiveApplicationContext.applicationContext().executeAndAwait(new LinesJob("6e0000000000000000000e03", COUNT));
        assertEquals("{\"lines\":3}", new String(Files.readAllBytes(new File(STORAGE, "emr-staging/data/interactive.json").toPath())));
    }

    @Test
    public void serviceRunsUntilTerminatedAndAJobPendingBehindItTimesOut() {
        InteractiveApplicationContext context = InteractiveApplicationContext.applicationContext();
        LinesJob service = new LinesJob("6e0000000000000000000e04", "{}");
        context.submit(service);
        String stepId = serviceId();
        assertTrue(String.valueOf(stepId), stepId.startsWith("s-"));
        assertEquals(ApplicationState.RUNNING, context.getInteractiveStatus(service).getJobState());

        try {
            context.executeAndAwait(new LinesJob("6e0000000000000000000e05", COUNT));
            fail();
        } catch (ApplicationTimedOutException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cluster Job Timed Out"));
        }

        context.terminate(service);
        assertNull(serviceId());
        assertEquals("CANCELLED", emr.describeStep(new DescribeStepRequest().withClusterId(
                InteractiveComputeEngineRepository.findOne(TEMPLATE).getClusterId()).withStepId(stepId)).getStep().getStatus().getState());
    }

    /**
     * An interactive job (or service) of the seeded source events_files whose class is also what runs on the cluster:
     * with an input it counts its lines, else it serves (for at most two minutes) until stopped.
     */
    public static class LinesJob implements InteractiveService {
        private final String jobId;
        private final String paramJson;

        public LinesJob() {
            this(null, null);
        }

        LinesJob(String jobId, String paramJson) {
            this.jobId = jobId;
            this.paramJson = paramJson;
        }

        public void execute(Context context, IWConfiguration configuration) throws Exception {
            RunTimeContext runTimeContext = (RunTimeContext) context;
            JsonObject params = new JsonObject(configuration.get("paramJson"));
            if (!params.containsKey("input")) {
                Thread.sleep(120000);
                return;
            }
            long lines = runTimeContext.clusterFS().readFileToString(params.getString("input")).lines().count();
            runTimeContext.clusterFS().write(params.getString("output"), new JsonObject().put("lines", lines).encode());
        }

        public String getJobId() { return jobId; }
        public String getJobName() { return "lines-" + jobId; }
        public String getCreatedBy() { return "admin@milerix.io"; }
        public String getEntityId() { return "6c0000000000000000000e03"; }
        public EntityType getEntityType() { return EntityType.source; }
        public String getSubEntityId() { return null; }
        public EntityType getSubEntityType() { return null; }
        public String getMainClass() { return ClusterJobLauncher.class.getName(); }
        public Map<String, String> getMainClassArgs() { return Collections.singletonMap("paramJson", paramJson); }
        public Map<String, Object> getRuntimeVersionProperties() { return Collections.singletonMap("label", "6.9"); }
        public String getRuntimeResourcesBasePath() { return new File("target").getAbsolutePath(); }
        public String getRemoteJobBasePath() { return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "lib/lines"); }
        public String getRemoteJobConfBasePath(String jobId) { return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "jobs/" + jobId + "/conf"); }
        public List<String> getDependentFiles() { return Collections.emptyList(); }
        public List<String> getDependentResources(String basePath) { return Collections.emptyList(); }
        public IWConfiguration getEngineConfigurations() {
            IWConfiguration configuration = new IWConfiguration();
            configuration.put("spark.ui.enabled", "false");
            return configuration;
        }
    }
}
