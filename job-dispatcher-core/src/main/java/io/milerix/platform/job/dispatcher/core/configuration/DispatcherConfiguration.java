package io.milerix.platform.job.dispatcher.core.configuration;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterFactory;
import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.ExecutionEngineFactory;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageFactory;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;
import io.milerix.platform.metadb.core.repository.ComputeEngineRepository;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.platform.metadb.core.repository.ExtendedJson;
import io.milerix.platform.metadb.core.repository.InteractiveClusterRepository;
import io.milerix.platform.metadb.core.repository.MetaDBCollections;

import org.bson.Document;

/**
 * The environment a job or an entity runs in, read from MetaDB: the job document (jobs: entityId, entityType) names
 * the entity; the entity's document names its compute template (computeTemplateId, environment_compute_templates);
 * the template names its environment (environments: platform, metastore); the environment's storage is the
 * environment_storage document of that environment_id. From these it builds the cluster, storage and engine
 * configurations.
 */
public class DispatcherConfiguration {
    private EntityType entityType;
    private ComputeEngineModel computeEngineModel;
    private EnvironmentModel environmentModel;
    private StorageModel storageModel;
    private IWConfiguration userEngineConfiguration;

    public DispatcherConfiguration() {
    }

    /**
     * The environment of the job's entity.
     */
    public DispatcherConfiguration(String jobId) {
        Document job = MetaDBCollections.get("jobs").find(MetaDBCollections.byId(jobId)).first();
        Preconditions.checkNotNull(job, "Job with id: %s not found in the metadata", jobId);
        load(job.get("entityId").toString(), EntityType.valueOf(job.getString("entityType")));
    }

    public DispatcherConfiguration(String entityId, EntityType entityType) {
        load(entityId, entityType);
    }

    /**
     * The environment of the job's entity, for a run on one of its sub-entities (e.g. a table of a source).
     */
    public DispatcherConfiguration(String jobId, EntityType subEntityType, String subEntityId) {
        this(jobId);
    }

    private void load(String entityId, EntityType entityType) {
        this.entityType = entityType;
        this.computeEngineModel = initialiseInteractiveClusterModel(entityType, entityId);
        this.environmentModel = EnvironmentRepository.findOne(computeEngineModel.getEnvironmentId().toHexString());
        Preconditions.checkNotNull(environmentModel, "Environment with id: %s not found in the metadata", computeEngineModel.getEnvironmentId());
        this.storageModel = initializeStorageModel(entityId, entityType);
    }

    /**
     * The compute template the entity's document names.
     */
    public ComputeEngineModel initialiseInteractiveClusterModel(EntityType entityType, String entityId) {
        String computeTemplateId = InteractiveClusterRepository.computeTemplateIdOf(entityType, entityId);
        Preconditions.checkNotNull(computeTemplateId, "No compute template found for %s: %s", entityType, entityId);
        ComputeEngineModel model = ComputeEngineRepository.findOne(computeTemplateId);
        Preconditions.checkNotNull(model, "Compute template with id: %s not found in the metadata", computeTemplateId);
        return model;
    }

    public ComputeEngineModel initialiseInteractiveClusterModel() {
        return computeEngineModel;
    }

    /**
     * The storage of the environment of the entity's compute template.
     */
    public StorageModel initializeStorageModel(String entityId, EntityType entityType) {
        ComputeEngineModel model = computeEngineModel != null ? computeEngineModel : initialiseInteractiveClusterModel(entityType, entityId);
        Document storage = MetaDBCollections.get(MetaDBCollections.STORAGE)
                .find(new Document("environment_id", model.getEnvironmentId())).first();
        Preconditions.checkNotNull(storage, "No storage found for environment: %s", model.getEnvironmentId());
        return ExtendedJson.fromDocument(storage, StorageModel.class);
    }

    public ComputeEngineModel getComputeEngineModel() {
        return computeEngineModel;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public ClusterConfiguration getClusterConfiguration() {
        return ClusterFactory.getClusterConfiguration(computeEngineModel);
    }

    public ClusterConfiguration getInteractiveClusterConfiguration() {
        return ClusterFactory.getClusterConfiguration(computeEngineModel);
    }

    public Platform getPlatform() {
        return environmentModel.getPlatform();
    }

    public StorageConfiguration getStorageConfiguration() {
        return getStorageConfiguration(storageModel);
    }

    public StorageConfiguration getStorageConfiguration(StorageModel storageModel) {
        return StorageFactory.getStorageConfiguration(storageModel);
    }

    public void setUserEngineConfiguration(IWConfiguration userEngineConfiguration) {
        this.userEngineConfiguration = userEngineConfiguration;
    }

    /**
     * The engine configuration of the compute, with the given file system settings and the user's engine settings.
     */
    public EngineConfiguration getInteractiveEngineConfiguration(IWConfiguration storageConfiguration) {
        return ExecutionEngineFactory.getEngineConfiguration(computeEngineModel, entityType, storageConfiguration, userEngineConfiguration);
    }

    /**
     * Compute, storage, metastore and platform of the environment, and the user's engine settings.
     */
    public EnvironmentTemplate getEnvironmentTemplate() {
        EnvironmentTemplate template = new EnvironmentTemplate();
        template.setCluster(computeEngineModel);
        // built through its configuration, which puts the storage's credentials in the model: the cluster side reads them there
        template.setStorage(getStorageConfiguration().getStorageModel());
        template.setMetastoreModel(environmentModel.getMetastoreModel());
        template.setPlatform(environmentModel.getPlatform());
        template.setUserEngineConfiguration(userEngineConfiguration);
        return template;
    }
}
