/*
 * Lists the four kinds an MEdge or an MNode mapping can take.
 */
package io.milerix.platform.metadb.core.model.entities.lineage;

public enum MEdgeType {
    COLUMN, CONTAINER, JOB, USAGE
}
