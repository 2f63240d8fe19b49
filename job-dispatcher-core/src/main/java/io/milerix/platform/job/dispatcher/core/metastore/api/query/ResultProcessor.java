/*
 * Callback that receives a query's result, such as a Spark Dataset, and reads it.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.query;

@FunctionalInterface
public interface ResultProcessor<I> {

    void process(I result);

}
