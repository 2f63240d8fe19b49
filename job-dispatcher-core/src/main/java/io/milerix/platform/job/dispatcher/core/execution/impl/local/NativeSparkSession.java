/*
 * Implements the IWSparkSession contract without creating anything: the session accessors return
 * null, both add methods report false without using their arguments, and shutdown leaves the given
 * session untouched.
 */
package io.milerix.platform.job.dispatcher.core.execution.impl.local;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;

import java.util.List;

import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.sql.SparkSession;

public class NativeSparkSession extends IWSparkSession {
    @Override
    public SparkSession sparkSession() {
        return null;
    }

    @Override
    public void shutdownSparkSession(SparkSession sparkSession) {

    }

    @Override
    public boolean addSparkListeners(List<SparkListener> sparkListeners) {
        return false;
    }

    @Override
    public boolean addRuntimeSparkConfigurations(IWConfiguration sparkConfigurations) {
        return false;
    }

    /**
     * Not an override of the base contract; it ignores the listener list and returns null, like
     * sparkSession().
     */
    public SparkSession getSparkSession(List<SparkListener> sparkListeners) {
        return null;
    }
}
