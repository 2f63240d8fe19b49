/*
 * Carries an EMR cluster's id and name plus its info object, created through the generated builder
 * and read back through getters, with getClusterId written out explicitly beside them.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class EMRClusterDetails implements ClusterDetails {

    private String clusterId;
    private String clusterName;
    private EMRClusterInfoDTO emrClusterInfoDTO;

    public String getClusterId() {
        return clusterId;
    }
}
