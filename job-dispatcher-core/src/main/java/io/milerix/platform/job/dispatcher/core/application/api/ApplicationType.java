/*
 * The two kinds of application run: batch and interactive.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

public enum ApplicationType {
    BATCH,
    INTERACTIVE
}
