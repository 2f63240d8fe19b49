/*
 * Drives the interactive compute named by TEMPLATE through create, stop and restart, and runs a
 * service on it, using the same factory and context a caller uses. Setup seeds the metadata
 * database, starts a DatabricksStandIn and points the dispatcher at its port. It then builds the
 * shared service job, whose constructor reads the seeded jobs collection. After each step the
 * tests reload the compute document with stored() and compare what the cluster object persisted
 * with what InteractiveApplicationContext reports for the service.
 */
package io.milerix.platform.job.dispatcher.core.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.client.api.InteractiveServiceStatus;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterFactory;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksInteractiveCluster;
import io.milerix.platform.job.dispatcher.core.launcher.ClusterJobLauncher;
import io.milerix.platform.job.dispatcher.core.util.databricks.DBFSUtil;
import io.milerix.platform.job.dispatcher.example.DatabricksBatchExample;
import io.milerix.platform.job.dispatcher.example.DatabricksBatchExample.IngestJob;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.repository.ComputeEngineRepository;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;
import io.milerix.platform.stubs.databricks.DatabricksStandIn;
import io.milerix.platform.stubs.mongodb.MongoStandIn;

import java.io.File;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interactive Databricks compute of the seeded source: its cluster created, stopped and started again, and a
 * long-lived service run on it, against the Databricks stand-in.
 */
public class DatabricksInteractiveTest {
    /**
     * Id of the seeded compute document: cluster() reads it as the cluster's definition, and
     * stored() reads it back as the interactive model holding its state.
     */
    private static final String TEMPLATE = "7db000000000000000000012";

    /**
     * A class rule, so the folder exists when the static setup asks for subfolders, and it is
     * removed after both tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static IngestJob service;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dispatcher_interactive_job_poll_frequency_secs", "1");
        System.setProperty("databricks_environment_classpath", folder.newFolder("environment").getPath() + "/*");
        // The seed folder is resolved against the working directory, so the tests expect to run
        // from the module folder, next to iw_home.
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(), new File("../iw_home/seed"), "iwmetadb");
        // clusters start and stop at once; a run lasts longer than the tests
        DatabricksStandIn databricks = new DatabricksStandIn(0, folder.newFolder("dbfs"), "dapi-milerix-local", 0, 120000);
        DatabricksBatchJobTest.pointAtStandIn(databricks.port());
        // Built after the seed because the IngestJob constructor queries the jobs collection; its
        // jar goes into a fresh lib folder, which becomes the service's runtime resources path.
        service = new IngestJob("7db000000000000000000044", ClusterJobLauncher.class.getName(),
                DatabricksBatchExample.jobJar(folder.newFolder("lib").toPath(), ClusterJobLauncher.class));
    }

    /**
     * A new cluster object on each call, so stop and restart act on what the metadata store holds,
     * not on state kept by an earlier object.
     */
    private static DatabricksInteractiveCluster cluster() {
        return (DatabricksInteractiveCluster) ClusterFactory.getInteractiveCluster(ComputeEngineRepository.findOne(TEMPLATE));
    }

    /**
     * The cast holds only because this template is stored as a Databricks interactive compute.
     */
    private static DatabricksInteractiveComputeEngineModel stored() {
        return (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(TEMPLATE);
    }

    @Test
    public void clusterIsCreatedStoppedAndStartedAgain() {
        InteractiveApplicationContext context = InteractiveApplicationContext.applicationContext();
        cluster().create();
        String clusterId = stored().getClusterId();
        assertNotNull(clusterId);
        assertEquals(ClusterRequestStatus.CREATED, stored().getRequestStatus());
        assertEquals("RUNNING", stored().getClusterStatus());
        // The JDBC URL must carry the org id and the cluster id as consecutive path segments
        // closed by a semicolon, e.g. ".../<org>/<cluster>;".
        assertTrue(stored().getJdbcUrl().contains("/" + stored().getOrgId() + "/" + clusterId + ";"));
        // The context reaches the same cluster through the service's job and maps the stored
        // "RUNNING" to IWClusterStatus.RUNNING.
        assertEquals(IWClusterStatus.RUNNING, context.getClusterStatus(service));

        // stopped and started through fresh objects, as a caller gets them
        cluster().stop();
        assertEquals(ClusterRequestStatus.STOPPED, stored().getRequestStatus());
        assertEquals("TERMINATED", stored().getClusterStatus());
        // The stored TERMINATED state is reported to callers as STOPPED.
        assertEquals(IWClusterStatus.STOPPED, context.getClusterStatus(service));

        // a cluster stopped by its user starts again, as the same cluster
        cluster().restart();
        // The id must not change: restart has to bring back the stopped cluster, not create
        // another.
        assertEquals(clusterId, stored().getClusterId());
        assertEquals("RUNNING", stored().getClusterStatus());
        assertEquals(IWClusterStatus.RUNNING, context.getClusterStatus(service));
    }

    @Test
    public void serviceRunsOnTheRunningCluster() throws Exception {
        InteractiveApplicationContext context = InteractiveApplicationContext.applicationContext();
        cluster().create();
        // a service run installs the job's jar from DBFS, where an earlier batch job put it
        Path jar = new File(service.getRuntimeResourcesBasePath(), "ingest-job.jar").toPath();
        // The jar goes to the remote path that PathUtil derives from the local file under
        // getRemoteJobBasePath, where the run installs it from.
        new DBFSUtil(ComputeEngineRepository.findOne(TEMPLATE)).copyFromLocal(jar.toString(),
                PathUtil.getRemoteResourcePath(jar.toString(), service.getRemoteJobBasePath()));

        context.submit(service);
        InteractiveServiceStatus status = context.getInteractiveStatus(service);
        assertEquals(ApplicationState.RUNNING, status.getJobState());
        // The id of the submitted run is also recorded on the compute document as its interactive
        // service id.
        assertEquals(status.getApplicationId(), stored().getInteractiveServiceId());

        // Databricks services are not stopped through terminate: the service and its id stay
        context.terminate(service);
        assertEquals(ApplicationState.RUNNING, context.getInteractiveStatus(service).getJobState());
    }
}
