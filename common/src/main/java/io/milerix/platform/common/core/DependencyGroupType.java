/*
 * Names the two kinds of dependency group: updating parent dependencies and deleting an entity.
 */
package io.milerix.platform.common.core;

public enum DependencyGroupType {
    UPDATE_PARENT_DEPENDENCIES,
    DELETE_ENTITY
}
