/*
 * Holds the access key, secret and region used to reach EMR, and tags itself with the emr compute
 * type through the superclass constructor. Callers fill the fields through the three-argument
 * constructor or the generated setters, then call build. Build turns the key pair into a
 * credentials object once and returns the same instance so calls can be chained.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConnectionConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public class EMRClusterConnectionConfiguration extends ClusterConnectionConfiguration {

    private static final Logger log = LoggerFactory.getLogger(EMRClusterConnectionConfiguration.class);
    /**
     * May be set directly through its setter or filled in by build; once non-null it wins over
     * accessKey and secret.
     */
    private AWSCredentials awsCredentials;
    private String accessKey;
    private String secret;
    private String region;

    public EMRClusterConnectionConfiguration() {
        super(ComputeType.emr);
    }

    public EMRClusterConnectionConfiguration(String accessKey, String secret, String region) {
        super(ComputeType.emr);
        this.accessKey = accessKey;
        this.secret = secret;
        this.region = region;
    }

    @Override
    public EMRClusterConnectionConfiguration build() {
        try {
            // Credentials are made only on the first build, so changing accessKey or secret
            // afterwards leaves the earlier credentials in place unless awsCredentials is reset to
            // null.
            if (awsCredentials == null)
                awsCredentials = new BasicAWSCredentials(accessKey, secret);
            return this;
        } catch (Exception e) {
            throw new IWException("Failed to create client configurations, Error: ", e);
        }
    }

    @Override
    public ValidationContext validate() {
        return null;
    }

    // Only the region is printed so that credentials stay out of logs
    @Override
    public String toString() {
        return "EMRClusterConnectionConfiguration(region=" + getRegion() + ")";
    }
}
