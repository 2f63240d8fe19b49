/*
 * Names four attribute kinds, matching the constants of MEdgeType one for one.
 */
package io.milerix.platform.metadb.core.model.entities.lineage.attributes;

public enum MAttributeType {
    CONTAINER,
    COLUMN,
    JOB,
    USAGE
}
