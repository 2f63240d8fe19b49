/*
 * Abstract base that adds nothing to ApplicationProgressListener; both progress listeners here
 * extend it.
 */
package io.milerix.platform.job.dispatcher.core.application.impl;

import io.milerix.platform.job.dispatcher.core.application.api.ApplicationProgressListener;

public abstract class ApplicationProgressListenerBase implements ApplicationProgressListener {}
