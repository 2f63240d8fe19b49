/*
 * Runs a seeded interactive Dataproc compute from end to end. The cluster is created through
 * ClusterFactory, and its stored record and live state are checked. A service is then submitted,
 * queried and terminated through the shared InteractiveApplicationContext. Setup and the live
 * cluster-state query come from DataprocBatchJobTest, so both classes depend on the same seeded
 * MetaDB and Dataproc endpoint. The steps must run in this order: the service can only start once
 * create() has stored a running cluster id on the compute.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.client.api.InteractiveServiceStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterFactory;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocBatchJobTest.SourceJob;
import io.milerix.platform.job.dispatcher.core.context.InteractiveApplicationContext;
import io.milerix.platform.job.dispatcher.core.launcher.ClusterJobLauncher;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.repository.ComputeEngineRepository;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interactive Dataproc compute of the seed (dataproc_interactive): its cluster created on the Dataproc stand-in,
 * then a long-lived service (ClusterJobLauncher running the service's class) started on it, its status read and the
 * service stopped, through InteractiveApplicationContext.
 */
public class DataprocInteractiveTest {
    /**
     * Id of the seeded interactive compute template; both ClusterFactory and stored() load it, so
     * the cluster created here is the compute the service is later found on.
     */
    private static final String TEMPLATE = "7dc000000000000000000014";

    @BeforeClass
    public static void start() throws Exception {
        DataprocBatchJobTest.settings();
    }

    /**
     * Re-reads the compute document on each call, so every assertion sees what the dispatcher last
     * wrote rather than a copy taken earlier.
     */
    private static DataprocInteractiveComputeEngineModel stored() {
        return (DataprocInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(TEMPLATE);
    }

    @Test
    public void serviceStartsOnTheCreatedClusterAndStops() {
        // try-with-resources closes the cluster handle right after create(); the assertions below
        // still expect RUNNING, so closing the handle must not stop the cluster.
        try (DataprocInteractiveCluster cluster = (DataprocInteractiveCluster) ClusterFactory.getInteractiveCluster(ComputeEngineRepository.findOne(TEMPLATE))) {
            cluster.create();
        }
        String clusterId = stored().getClusterId();
        // The id is passed as the message so a failure shows the actual value.
        assertTrue(clusterId, clusterId.startsWith("milerix-interactive-"));
        assertEquals(ClusterRequestStatus.CREATED, stored().getRequestStatus());
        assertEquals("RUNNING", stored().getClusterStatus());
        assertEquals("RUNNING", DataprocBatchJobTest.clusterState(clusterId));

        InteractiveApplicationContext context = InteractiveApplicationContext.applicationContext();
        SourceJob service = new SourceJob("7dc000000000000000000044", ClusterJobLauncher.class.getName(), "{\"tables\": []}");
        context.submit(service);
        InteractiveServiceStatus status = context.getInteractiveStatus(service);
        assertEquals(ApplicationState.RUNNING, status.getJobState());
        // The application id the context reports must be the one kept on the compute, which ties
        // the running service to this cluster.
        assertEquals(status.getApplicationId(), stored().getInteractiveServiceId());

        // Terminating clears the service id on the compute, yet the cluster is still expected
        // RUNNING afterwards: stopping a service does not tear down its cluster.
        context.terminate(service);
        assertNull(stored().getInteractiveServiceId());
        assertEquals(ApplicationState.NOT_RUNNING, context.getInteractiveStatus(service).getJobState());
        assertEquals("RUNNING", DataprocBatchJobTest.clusterState(clusterId));
    }
}
