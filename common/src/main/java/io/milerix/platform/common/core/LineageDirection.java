/*
 * Direction choices for lineage: up, down, or both ways.
 */
package io.milerix.platform.common.core;

public enum LineageDirection {
    UP, DOWN, BOTH
}
