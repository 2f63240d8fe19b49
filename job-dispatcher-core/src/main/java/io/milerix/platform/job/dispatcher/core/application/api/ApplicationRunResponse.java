/*
 * Marker interface with no methods, used as a type for application run responses.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

public interface ApplicationRunResponse {

}
