/*
 * Holds the per-run handles a job needs (cluster client, cluster file system, compute type,
 * platform, data lake, metastore, engine and engine configuration) and releases the closable ones
 * at the end. Callers fill it in with chained fluent setters and read it back through the
 * same-named fluent getters. Closing works on a partly filled context: only the cluster client,
 * the cluster file system and the data lake file system are closed, each in its own try block. A
 * failure in one is logged and does not stop the next.
 */
package io.milerix.platform.job.dispatcher.core.context;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.core.cluster.api.Cluster;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.metastore.api.Metastore;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With fluent, chained accessors, each field gets a getter named after it, such as cluster(), and
 * a setter such as cluster(c) that returns this. Only fields marked for toString appear in its
 * output, so the logger is left out.
 */
@Accessors(fluent = true, chain = true)
@ToString(onlyExplicitlyIncluded = true)
public class RunTimeContext implements Context {
    private static final Logger log = LoggerFactory.getLogger(RunTimeContext.class);

    @Setter
    @Getter
    @ToString.Include
    private Cluster cluster;

    @Setter
    @Getter
    @ToString.Include
    private IWFS clusterFS;

    @Setter
    @Getter
    @ToString.Include
    private ComputeType computeType;

    @Setter
    @Getter
    @ToString.Include
    private Platform platform;

    @Setter
    @Getter
    @ToString.Include
    private DataLake dataLake;
    
    @Setter
    @Getter
    @ToString.Include
    private Metastore metastore;

    @Setter
    @Getter
    @ToString.Include
    private Engine engine;

    @Setter
    @Getter
    @ToString.Include
    private EngineConfiguration engineConfiguration;

    /**
     * Closes in a fixed order: cluster client, then cluster file system, then the data lake file
     * system. A null field is skipped, and the engine and metastore are not closed here.
     */
    public void close() {
        if (cluster() != null) {
            try {
                log.info("Closing cluster client");
                cluster().close();
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace, and the exception is
                // not rethrown, so close() itself does not fail.
                log.warn("Failed to close cluster resources: {}", e.getMessage());
            }
        }

        if (clusterFS() != null) {
            try {
                log.info("Closing cluster fs client");
                clusterFS().close();
            } catch (Exception e) {
                log.warn("Failed to close cluster fs resources: {}", e.getMessage());
            }
        }

        // fs() can build a new client on each call; ADLSGen1DataLake does, so it is called once
        // and the same instance is checked and closed.
        IWFS dataLakeFS = dataLake() != null ? dataLake().fs() : null;
        if (dataLakeFS != null) {
            try {
                log.info("Closing datalake fs client");
                dataLakeFS.close();
            } catch (Exception e) {
                log.warn("Failed to close datalake fs resources: {}", e.getMessage());
            }
        }
    }
}
