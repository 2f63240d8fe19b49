package io.milerix.platform.metadb.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.application.Application;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStage;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.application.Result;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.stubs.mongodb.MongoStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

/**
 * What the dispatcher's repositories write to MetaDB reads back.
 */
public class DispatcherRepositoriesTest {
    /**
     * JOB and SOURCE are 24-digit hex strings, so they parse as ObjectIds; the application test
     * uses them both as ids on the model and as string lookup keys.
     */
    private static final String JOB = "6e0000000000000000000001";
    private static final String SOURCE = "6c0000000000000000000001";
    /**
     * This must name a compute template in the seed whose stored document reads back as a
     * Databricks interactive model, since the test casts findOne's result to that type.
     */
    private static final String TEMPLATE = "6b0000000000000000000004";

    @Before
    public void seed() throws Exception {
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(), new File("src/test/resources/dispatcher-seed"), "iwmetadb");
    }

    @Test
    public void applicationInsertedUpdatedAndFailedReadsBack() {
        Application application = new Application();
        application.setJobId(new ObjectId(JOB));
        application.setEntityId(new ObjectId(SOURCE));
        application.setEntityType(EntityType.source);
        application.setSubEntityId(new ObjectId(SOURCE));
        // A fixed epoch-millisecond date lets the read-back value be compared exactly with equals.
        application.setCreatedAt(new Date(1700000000000L));
        application.setApplicationState(ApplicationState.PENDING);
        ApplicationStageDTO setup = new ApplicationStageDTO();
        setup.setStage(ApplicationStage.setup);
        setup.setStageStatus(ApplicationStageStatus.running);
        setup.setStartTime(1700000000000L);
        // There is a single setup stage, marked running, so that the failure update further down
        // can be seen changing it to failed.
        application.setApplicationStages(Arrays.asList(setup));
        Result result = new Result();
        result.setEntityRunStatus(ResultState.RUNNING);
        application.setEntityRunDetails(result);
        // The id assertion below relies on insert leaving the generated id on the passed object,
        // because no id is set before this call.
        ApplicationRepository.insert(application);

        // a null sub-entity stands for the entity itself
        Application stored = ApplicationRepository.findByJobAndEntity(JOB, SOURCE, null);
        assertEquals(application.getId(), stored.getId());
        assertEquals(new Date(1700000000000L), stored.getCreatedAt());
        assertEquals(ApplicationStageStatus.running, stored.getApplicationStages().get(0).getStageStatus());

        stored.setApplicationState(ApplicationState.RUNNING);
        stored.setApplicationProgress(20L);
        // The update is keyed by the id's hex string and writes the whole modified model.
        ApplicationRepository.updateById(stored.getId().toHexString(), stored);
        // Looking up with the sub-entity equal to SOURCE reaches the same document that the null
        // sub-entity lookup found.
        assertEquals(20L, (long) ApplicationRepository.findByJobAndEntity(JOB, SOURCE, SOURCE).getApplicationProgress());

        // Given only the job, the entity and a null sub-entity, this call must mark three things
        // failed: the application state, the run status and the stage status.
        JobDispatcherUtils.updateMetastoreOnAppFailure(JOB, SOURCE, null);
        Application failed = ApplicationRepository.findByJobAndEntity(JOB, SOURCE, null);
        assertEquals(ApplicationState.FAILED, failed.getApplicationState());
        assertEquals(ResultState.FAILED, failed.getEntityRunDetails().getEntityRunStatus());
        assertEquals(ApplicationStageStatus.failed, failed.getApplicationStages().get(0).getStageStatus());
        // The raw document stores the state under application_state as the enum's name, which
        // confirms the repository's field mapping.
        assertEquals(ApplicationState.FAILED.name(), MetaDBCollections.get(MetaDBCollections.APPLICATIONS)
                .find(MetaDBCollections.byId(failed.getId().toHexString())).first().getString("application_state"));
    }

    @Test
    public void interactiveClusterStateWritesReadBack() {
        // The arguments are the request status, the cluster status as free text and the platform's
        // cluster status enum, and each is stored in its own field.
        InteractiveComputeEngineRepository.updateStatus(TEMPLATE, ClusterRequestStatus.UPDATING, "RESTARTING", IWClusterStatus.RESTARTING);
        InteractiveComputeEngineRepository.updateClusterId(TEMPLATE, "0202-def");
        InteractiveComputeEngineRepository.updateJdbcUrl(TEMPLATE, "jdbc:spark://127.0.0.1:443/default");
        InteractiveComputeEngineRepository.updateError(TEMPLATE, "boom");
        DatabricksInteractiveComputeEngineModel model = (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(TEMPLATE);
        assertEquals(ClusterRequestStatus.UPDATING, model.getRequestStatus());
        assertEquals("RESTARTING", model.getClusterStatus());
        assertEquals("0202-def", model.getClusterId());
        assertEquals("jdbc:spark://127.0.0.1:443/default", model.getJdbcUrl());

        // a null request status leaves the stored one
        InteractiveComputeEngineRepository.updateStatus(TEMPLATE, null, "RUNNING", IWClusterStatus.RUNNING);
        InteractiveComputeEngineRepository.clearError(TEMPLATE);
        InteractiveComputeEngineRepository.clearClusterId(TEMPLATE);
        Document stored = MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).find(MetaDBCollections.byId(TEMPLATE)).first();
        // The value is still UPDATING because the second updateStatus passed null for the request
        // status.
        assertEquals("UPDATING", stored.getString("request_status"));
        assertEquals("RUNNING", stored.getString("iw_cluster_status"));
        // clearError removes the error field from the document rather than writing a null into it.
        assertFalse(stored.containsKey("error"));
        assertNull(InteractiveComputeEngineRepository.findOne(TEMPLATE).getClusterId());
    }

    @Test
    public void interactiveServiceIdIsKeptOnTheEntitysComputeTemplate() {
        // The entity ending in 3 has a compute template that holds the id; the one ending in 4 has
        // none, so findOneFromEntity returns null for it.
        InteractiveClusterRepository.setInteractiveServiceId(EntityType.source, "6c0000000000000000000003", "run-7");
        assertEquals("run-7", InteractiveClusterRepository.findOneFromEntity(EntityType.source, "6c0000000000000000000003").getInteractiveServiceId());
        InteractiveClusterRepository.clearInteractiveServiceId(EntityType.source, "6c0000000000000000000003");
        assertNull(InteractiveClusterRepository.findOneFromEntity(EntityType.source, "6c0000000000000000000003").getInteractiveServiceId());
        assertNull(InteractiveClusterRepository.findOneFromEntity(EntityType.source, "6c0000000000000000000004"));
    }

    @Test
    public void entitySparkSettingsComeFromEntityConfigs() {
        // The settings come back as the single stored string; a source with no setting in its
        // entity configuration gets null, not an empty string.
        assertEquals("spark.executor.memory=2g", EntityConfigurationRepository.getEntitySparkSettings(SOURCE, EntityType.source));
        assertNull(EntityConfigurationRepository.getEntitySparkSettings("6c0000000000000000000002", EntityType.source));
    }
}
