/*
 * Lists the node kinds; the constants are lowercase, so their names serialize as written.
 */
package io.milerix.platform.metadb.core.model.entities.lineage;

public enum MNodeType {
  generic, table, source, pipeline, pipeline_target, pipeline_version, cube, workflow, inmemory, domain, table_group
}
