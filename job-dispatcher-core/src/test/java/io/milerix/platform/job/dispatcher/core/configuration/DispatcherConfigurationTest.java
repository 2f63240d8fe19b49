/*
 * Checks how DispatcherConfiguration resolves a job or entity id into its configuration, using a
 * seed kept in this module. The resolved parts are entity type, platform, and cluster, storage and
 * metastore configurations. Three jobs are expected to resolve to Databricks on AWS with S3, EMR,
 * and Dataproc on GCP with GCS. A source is checked for decrypted S3 credentials, another for its
 * interactive template. An entity with no compute template must be refused at construction.
 */
package io.milerix.platform.job.dispatcher.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.metastore.api.MetastoreFactory;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.HiveMetastoreConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.gcs.GCStorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.s3.S3StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.storage.s3.S3StorageModel;
import io.milerix.platform.stubs.mongodb.MongoStandIn;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DispatcherConfiguration reads job, entity, compute template, environment and storage documents from MetaDB and
 * builds the configurations of each kind of cluster, storage and metastore.
 */
public class DispatcherConfigurationTest {

    @BeforeClass
    public static void seed() throws Exception {
        // Seeds from src/test/resources/dispatcher-seed, not the iw_home/seed the cluster tests
        // use.
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(), new File("src/test/resources/dispatcher-seed"), "iwmetadb");
    }

    @Test
    public void eachJobGetsTheClusterStorageAndMetastoreOfItsEntity() {
        // The three-argument constructor with nulls must resolve the same way as the
        // single-argument job-id form used below.
        DispatcherConfiguration databricks = new DispatcherConfiguration("6e0000000000000000000001", null, null);
        assertEquals(EntityType.source, databricks.getEntityType());
        assertTrue(databricks.getClusterConfiguration() instanceof DatabricksClusterConfiguration);
        assertEquals(Platform.aws, databricks.getPlatform());
        assertTrue(databricks.getStorageConfiguration() instanceof S3StorageConfiguration);
        // The metastore configuration comes from the environment template's metastore model, built
        // through MetastoreFactory.
        assertTrue(MetastoreFactory.getMetastoreConfiguration(databricks.getEnvironmentTemplate().getMetastoreModel())
                instanceof HiveMetastoreConfiguration);

        DispatcherConfiguration emr = new DispatcherConfiguration("6e0000000000000000000002");
        assertTrue(emr.getClusterConfiguration() instanceof EMRClusterConfiguration);
        assertEquals(ComputeType.emr, emr.getClusterConfiguration().getComputeType());

        DispatcherConfiguration dataproc = new DispatcherConfiguration("6e0000000000000000000003");
        assertEquals(EntityType.pipeline, dataproc.getEntityType());
        assertTrue(dataproc.getClusterConfiguration() instanceof DataprocClusterConfiguration);
        assertEquals(Platform.gcp, dataproc.getPlatform());
        assertTrue(dataproc.getStorageConfiguration() instanceof GCStorageConfiguration);
    }

    @Test
    public void s3StorageTakesTheDecryptedKeysOfTheEnvironmentsMetastore() {
        // Built from an entity id and type rather than a job id; the storage model comes from the
        // entity's environment.
        S3StorageModel storage = (S3StorageModel) new DispatcherConfiguration("6c0000000000000000000001", EntityType.source)
                .getStorageConfiguration().getStorageModel();
        // The connection must hold the decrypted access key, and the flag that credentials are set
        // must be true.
        assertEquals("iwadmin123", storage.getConnection().getAccessKey());
        assertTrue(storage.getConnection().getIsCredentialSet());
    }

    @Test
    public void interactiveEntityUsesItsInteractiveComputeTemplate() {
        DispatcherConfiguration interactive = new DispatcherConfiguration("6c0000000000000000000003", EntityType.source);
        // Called twice to show repeated calls resolve the same interactive template.
        assertEquals(ComputeType.databricksInteractive, interactive.initialiseInteractiveClusterModel().getComputeType());
        assertEquals(ComputeType.databricksInteractive, interactive.getInteractiveClusterConfiguration().getComputeType());
        // The cluster id comes from the seeded interactive template.
        assertEquals("0101-abc", interactive.initialiseInteractiveClusterModel().getClusterId());
    }

    @Test
    public void entityWithoutComputeTemplateIsRefused() {
        try {
            // Construction itself fails, with a NullPointerException whose message names the
            // entity type and the source id.
            new DispatcherConfiguration("6e0000000000000000000004");
            fail();
        } catch (NullPointerException e) {
            assertEquals("No compute template found for source: 6c0000000000000000000004", e.getMessage());
        }
    }
}
