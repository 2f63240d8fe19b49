/*
 * Carries a cluster's name and its Dataproc ClusterConfig as a ClusterDetails value. From outside
 * the package, instances are made only through the public builder(), because the builder's
 * constructor and this class's constructor are package-private. The setters let callers change
 * both fields after the object is built.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import com.google.cloud.dataproc.v1.ClusterConfig;

import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;

public class DataprocClusterDetails implements ClusterDetails {

    private String clusterName;
    private ClusterConfig clusterConfig;

    public static DataprocClusterDetailsBuilder builder() {
        return new DataprocClusterDetailsBuilder();
    }

    public static class DataprocClusterDetailsBuilder {

        private String clusterName;
        private ClusterConfig clusterConfig;

        DataprocClusterDetailsBuilder() {

        }

        /**
         * Both builder setters return the builder so calls chain; a field never set stays null in
         * the built object.
         */
        public DataprocClusterDetailsBuilder clusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public DataprocClusterDetailsBuilder clusterConfig(ClusterConfig clusterConfig) {
            this.clusterConfig = clusterConfig;
            return this;
        }

        /**
         * Each call makes a new details object from the builder's current values, so one builder
         * can produce several objects.
         */
        public DataprocClusterDetails build() {
            return new DataprocClusterDetails(clusterName, clusterConfig);
        }

        @Override
        public String toString() {
            return "DataprocClusterDetails.DataprocClusterDetailsBuilder(clusterName=" + this.clusterName + ", clusterConfig=" + this.clusterConfig + ")";
        }
    }

    DataprocClusterDetails(String clusterName, ClusterConfig clusterConfig) {
        this.clusterName = clusterName;
        this.clusterConfig = clusterConfig;
    }

    public String getClusterName() {
        return this.clusterName;
    }

    public ClusterConfig getClusterConfig() {
        return this.clusterConfig;
    }

    /**
     * The setters make built objects mutable, so every holder of a shared instance sees any
     * change.
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setClusterConfig(ClusterConfig clusterConfig) {
        this.clusterConfig = clusterConfig;
    }

}
