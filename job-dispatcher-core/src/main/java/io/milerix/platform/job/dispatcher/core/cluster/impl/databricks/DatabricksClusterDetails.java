/*
 * Carries a cluster's id, organization id and DTO. Lombok generates the builder, getters, setters
 * and a package-private all-args constructor, so code in other packages creates it through the
 * builder.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.level11data.databricks.client.entities.clusters.ClusterInfoDTO;

import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class DatabricksClusterDetails implements ClusterDetails {
    private String clusterId;
    private String orgId;
    private ClusterInfoDTO clusterInfoDTO;
}
