/*
 * Kinds of entity, in lower case; CoreUtil maps most of them to collection names.
 */
package io.milerix.platform.common.core;

public enum EntityType {
    generic, table, source, pipeline, pipeline_target, pipeline_version, cube, workflow, inmemory, domain, table_group
}
