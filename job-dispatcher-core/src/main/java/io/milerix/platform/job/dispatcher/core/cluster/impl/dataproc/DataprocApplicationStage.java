package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import lombok.Getter;
import lombok.Setter;

/**
 * A cluster or job state of a Dataproc run and when it began (epoch milliseconds).
 */
@Getter
@Setter
public class DataprocApplicationStage {
    private String name;
    private long startTime;
}
