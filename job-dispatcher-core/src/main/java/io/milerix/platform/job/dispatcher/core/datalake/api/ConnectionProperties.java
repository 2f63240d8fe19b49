/*
 * Abstract base with no members, so only subclasses can be instantiated.
 */
package io.milerix.platform.job.dispatcher.core.datalake.api;

public abstract class ConnectionProperties {
}
