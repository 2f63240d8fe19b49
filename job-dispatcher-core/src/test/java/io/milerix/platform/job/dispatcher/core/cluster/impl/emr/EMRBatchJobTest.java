/*
 * Runs batch jobs on EMR computes through BatchApplicationContext and checks the results in three
 * places: the output file under the local storage root, the run recorded in `applications`, and
 * the cluster state read from the EMR endpoint. The class setup applies the shared EMRTestSettings
 * first, because the client built here reads the endpoint that call publishes. It then writes the
 * three-line input file. One test uses an ephemeral cluster that must end TERMINATED. Another uses
 * the seeded persistent cluster, which must stay WAITING after a failed step. The third checks
 * that an engine option containing spaces survives the trip to spark-submit.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import static io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings.STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings.CountJob;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.metadb.core.model.entities.application.Application;
import io.milerix.platform.metadb.core.repository.ApplicationRepository;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A batch job on an emr compute through BatchApplicationContext: the dispatcher stages the launcher's files on the
 * staging bucket, creates (ephemeral) or finds (persistent: the cluster the seed names, which the stand-in holds) the
 * cluster on the EMR stand-in and adds the step, whose EMRCommandRunner runs spark-submit of EMRClusterJobLauncher and
 * so the job's main class; the run is recorded in `applications`.
 */
public class EMRBatchJobTest {

    /**
     * Client for the local EMR endpoint, used only to read cluster states.
     */
    private static AmazonElasticMapReduce emr;

    @BeforeClass
    public static void settings() throws Exception {
        EMRTestSettings.apply();
        // The credentials are fixed dummy values and the region is only the signing region; the
        // emr_endpoint property, set by EMRTestSettings.apply() just above, decides where calls
        // go.
        emr = AmazonElasticMapReduceClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AK", "SK")))
                .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("emr_endpoint"), "us-east-1")).build();
        // Clearing the data folder removes outputs of earlier runs, so a count.json can only come
        // from this run. The input then has three lines, which gives the expected {"lines":3}.
        FileUtils.deleteDirectory(new File(STORAGE, "emr-staging/data"));
        FileUtils.write(new File(STORAGE, "emr-staging/data/lines.txt"), "one\ntwo\nthree\n", "UTF-8");
    }

    /**
     * Returns the live state string of a cluster, such as WAITING or TERMINATED.
     */
    private static String clusterState(String clusterId) {
        return emr.describeCluster(new DescribeClusterRequest().withClusterId(clusterId)).getCluster().getStatus().getState();
    }

    @Test
    public void ephemeralClusterRunsTheJobToItsEndAndTerminates() throws Exception {
        CountJob job = new CountJob("6e0000000000000000000e01", "6c0000000000000000000e01",
                "{\"input\":\"s3://emr-staging/data/lines.txt\",\"output\":\"s3://emr-staging/data/count.json\"}");
        BatchApplicationContext.applicationContext().executeAndAwait(job);

        assertEquals("{\"lines\":3}", new String(Files.readAllBytes(new File(STORAGE, "emr-staging/data/count.json").toPath())));
        Application run = ApplicationRepository.findByJobAndEntity(job.getJobId(), job.getEntityId(), null);
        assertEquals(ApplicationState.COMPLETED, run.getApplicationState());
        assertEquals(ResultState.COMPLETED, run.getEntityRunDetails().getEntityRunStatus());
        // "j-" is the form of EMR cluster ids, so the run recorded the cluster it created.
        assertTrue(run.getClusterId().startsWith("j-"));
        // The ephemeral cluster shuts down after the job is reported, so its state is polled up to
        // 20 times at 200 ms (4 s) before the final check.
        for (int i = 0; i < 20 && !clusterState(run.getClusterId()).equals("TERMINATED"); i++) {
            Thread.sleep(200);
        }
        assertEquals("TERMINATED", clusterState(run.getClusterId()));
    }

    @Test
    public void failedStepFailsTheJobAndLeavesThePersistentClusterWaiting() throws Exception {
        // The persistent compute's cluster is waited on for up to 50 × 200 ms = 10 s until it is
        // WAITING, ready to take a step.
        String clusterId = InteractiveComputeEngineRepository.findOne("6b0000000000000000000e02").getClusterId();
        for (int i = 0; i < 50 && !clusterState(clusterId).equals("WAITING"); i++) {
            Thread.sleep(200);
        }
        CountJob job = new CountJob("6e0000000000000000000e02", "6c0000000000000000000e02",
                "{\"input\":\"s3://emr-staging/data/missing.txt\",\"output\":\"s3://emr-staging/data/none.json\"}");
        try {
            // missing.txt was never written, so the step exits with code 1 and the dispatcher
            // turns that into an IWException.
            BatchApplicationContext.applicationContext().executeAndAwait(job);
            fail();
        } catch (IWException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error while executing job"));
        }
        Application run = ApplicationRepository.findByJobAndEntity(job.getJobId(), job.getEntityId(), null);
        assertEquals(ApplicationState.FAILED, run.getApplicationState());
        assertEquals("Step failed with exit code 1", run.getEntityRunDetails().getError().getErrorMessage());
        // A persistent compute reuses its seeded cluster for the run and leaves it WAITING after
        // the failure rather than terminating it.
        assertEquals(clusterId, run.getClusterId());
        assertEquals("WAITING", clusterState(clusterId));
    }

    @Test
    public void engineConfigurationWithSpacesReachesSparkSubmitAsOneArgument() throws Exception {
        // This anonymous subclass adds a Java-options value containing a space. The job only
        // completes, and options.json only appears, if that value reaches spark-submit as a single
        // argument.
        CountJob job = new CountJob("6e0000000000000000000e02", "6c0000000000000000000e02",
                "{\"input\":\"s3://emr-staging/data/lines.txt\",\"output\":\"s3://emr-staging/data/options.json\"}") {
            public IWConfiguration getEngineConfigurations() {
                // Starts from the base configuration, so spark.ui.enabled=false is kept alongside
                // the added option.
                IWConfiguration configuration = super.getEngineConfigurations();
                configuration.put("spark.driver.extraJavaOptions", "-Da=1 -Db=2");
                return configuration;
            }
        };
        BatchApplicationContext.applicationContext().executeAndAwait(job);
        assertEquals("{\"lines\":3}", new String(Files.readAllBytes(new File(STORAGE, "emr-staging/data/options.json").toPath())));
    }
}
