package io.milerix.platform.metadb.core.repository;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.util.IWMetaDBUtil;

/**
 * Settings of an entity in the entity_configs collection.
 */
public class EntityConfigurationRepository {
    public static final String SPARK_SETTINGS_KEY = "spark_settings";

    /**
     * The entity's Spark settings (its entity_configs value of key spark_settings), or null.
     */
    public static String getEntitySparkSettings(String entityId, EntityType entityType) {
        Object value = IWMetaDBUtil.getEntityConfigs(SPARK_SETTINGS_KEY, entityType.name(), entityId);
        return value == null ? null : value.toString();
    }
}
