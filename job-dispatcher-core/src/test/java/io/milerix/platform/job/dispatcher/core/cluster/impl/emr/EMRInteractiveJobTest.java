/*
 * Exercises the interactive EMR path on a cluster created in class setup and stored on the
 * emrInteractive compute template. A plain count job must run to its end. A long-running service
 * must occupy the cluster until terminated, and a job queued behind it must hit the job timeout. A
 * final test points the template at a terminated cluster while the cluster object is built, then
 * back at the live one, to check which id the running check uses. State shared through MetaDB is
 * the compute's cluster id and its interactive service id, both read fresh from the repository.
 */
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
import com.amazonaws.services.elasticmapreduce.model.TerminateJobFlowsRequest;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterFactory;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings.CountJob;
import io.milerix.platform.job.dispatcher.core.context.InteractiveApplicationContext;
import io.milerix.platform.job.dispatcher.core.exception.ApplicationTimedOutException;
import io.milerix.platform.job.dispatcher.core.launcher.ClusterJobLauncher;
import io.milerix.platform.metadb.core.repository.ComputeEngineRepository;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.io.File;
import java.nio.file.Files;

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
    /**
     * Interactive compute template whose cluster id setup overwrites with a freshly created
     * cluster.
     */
    private static final String TEMPLATE = "6b0000000000000000000e03";
    private static final String SOURCE = "6c0000000000000000000e03";
    /**
     * Every job here uses ClusterJobLauncher as its main class, which on the cluster creates a
     * CountJob and calls its execute.
     */
    private static final String LAUNCHER = ClusterJobLauncher.class.getName();
    /**
     * Parameters with an input, so execute counts lines; the service below passes "{}" instead and
     * so just sleeps.
     */
    private static final String COUNT = "{\"input\":\"s3://emr-staging/data/lines.txt\",\"output\":\"s3://emr-staging/data/interactive.json\"}";
    private static AmazonElasticMapReduce emr;

    @BeforeClass
    public static void settings() throws Exception {
        EMRTestSettings.apply();
        // Interactive status is polled every second so submit, status and timeout checks react
        // quickly.
        System.setProperty("dispatcher_interactive_job_poll_frequency_secs", "1");
        emr = AmazonElasticMapReduceClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AK", "SK")))
                .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("emr_endpoint"), "us-east-1")).build();
        FileUtils.write(new File(STORAGE, "emr-staging/data/lines.txt"), "one\ntwo\nthree\n", "UTF-8");
        // keepJobFlowAlive keeps the new cluster waiting with no steps. Storing its id on the
        // template makes this class's jobs run on their own cluster, not on the seeded persistent
        // one.
        String clusterId = emr.runJobFlow(new RunJobFlowRequest().withName("interactive").withReleaseLabel("emr-6.9.0").withLogUri("s3://emr-staging/logs/")
                .withInstances(new JobFlowInstancesConfig().withKeepJobFlowAliveWhenNoSteps(true))).getJobFlowId();
        InteractiveComputeEngineRepository.updateClusterId(TEMPLATE, clusterId);
        // Waits up to 50 × 200 ms = 10 s for the new cluster to reach WAITING before any test
        // submits steps.
        for (int i = 0; i < 50 && !emr.describeCluster(new DescribeClusterRequest().withClusterId(clusterId)).getCluster().getStatus().getState().equals("WAITING"); i++) {
            Thread.sleep(200);
        }
    }

    /**
     * The service's step id as kept on the compute, or null once no service is running.
     */
    private static String serviceId() {
        return InteractiveComputeEngineRepository.findOne(TEMPLATE).getInteractiveServiceId();
    }

    @Test
    public void jobRunsToItsEnd() throws Exception {
        // Removes the output of earlier runs, so the assertion can only pass on this run's count.
        new File(STORAGE, "emr-staging/data/interactive.json").delete();
        InteractiveApplicationContext.applicationContext().executeAndAwait(new CountJob("6e0000000000000000000e03", SOURCE, LAUNCHER, COUNT));
        assertEquals("{\"lines\":3}", new String(Files.readAllBytes(new File(STORAGE, "emr-staging/data/interactive.json").toPath())));
    }

    @Test
    public void serviceRunsUntilTerminatedAndAJobPendingBehindItTimesOut() {
        InteractiveApplicationContext context = InteractiveApplicationContext.applicationContext();
        CountJob service = new CountJob("6e0000000000000000000e04", SOURCE, LAUNCHER, "{}");
        context.submit(service);
        String stepId = serviceId();
        // "s-" is the form of EMR step ids, so the compute holds the running service's step.
        assertTrue(String.valueOf(stepId), stepId.startsWith("s-"));
        assertEquals(ApplicationState.RUNNING, context.getInteractiveStatus(service).getJobState());

        try {
            // This job's step stays PENDING behind the service step. With
            // cluster_job_timeout_in_seconds at 4 from EMRTestSettings, the timeout monitor
            // cancels it and executeAndAwait throws ApplicationTimedOutException.
            context.executeAndAwait(new CountJob("6e0000000000000000000e05", SOURCE, LAUNCHER, COUNT));
            fail();
        } catch (ApplicationTimedOutException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cluster Job Timed Out"));
        }

        // Terminating the service cancels its step on the cluster and clears the service id kept
        // on the compute.
        context.terminate(service);
        assertNull(serviceId());
        assertEquals("CANCELLED", emr.describeStep(new DescribeStepRequest().withClusterId(
                InteractiveComputeEngineRepository.findOne(TEMPLATE).getClusterId()).withStepId(stepId)).getStep().getStatus().getState());
    }

    @Test
    public void clusterRecreatedAfterTheComputeWasLoadedIsFoundRunning() throws Exception {
        // The live cluster id is saved so it can be put back whatever happens.
        String live = InteractiveComputeEngineRepository.findOne(TEMPLATE).getClusterId();
        // A second cluster is created and terminated at once, and the template is pointed at it
        // before the cluster object below is built.
        String old = emr.runJobFlow(new RunJobFlowRequest().withName("replaced").withReleaseLabel("emr-6.9.0").withLogUri("s3://emr-staging/logs/")
                .withInstances(new JobFlowInstancesConfig().withKeepJobFlowAliveWhenNoSteps(true))).getJobFlowId();
        emr.terminateJobFlows(new TerminateJobFlowsRequest().withJobFlowIds(old));
        InteractiveComputeEngineRepository.updateClusterId(TEMPLATE, old);
        try (EMRPersistentCluster cluster = (EMRPersistentCluster) ClusterFactory.getCluster(
                ClusterFactory.getClusterConfiguration(ComputeEngineRepository.findOne(TEMPLATE)))) {
            // The template is switched back after construction. isClusterRunning is then expected
            // to go by the id now stored, not by the terminated one present when the object was
            // built.
            InteractiveComputeEngineRepository.updateClusterId(TEMPLATE, live);
            assertTrue(cluster.isClusterRunning());
        } finally {
            // Restored again in finally, in case construction or the assertion fails, so the other
            // tests keep using the live cluster.
            InteractiveComputeEngineRepository.updateClusterId(TEMPLATE, live);
        }
    }
}
