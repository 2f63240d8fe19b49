/*
 * Holds the settings needed to connect to a Dataproc compute. The constructor copies the project
 * id, region and service-credential text from the connection model, and build() turns these into
 * Google credentials. Run build() before reading clientCredentials, because the constructor leaves
 * that field null. build() only fills the field while it is still null, so a value given through
 * the Lombok setter or by an earlier build() is kept. validate() returns null rather than a
 * ValidationContext.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.collect.Lists;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConnectionConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeConnectionModel;

import java.io.ByteArrayInputStream;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public class DataprocClusterConnectionConfiguration extends ClusterConnectionConfiguration {

    private final static Logger log = LoggerFactory.getLogger( DataprocClusterConnectionConfiguration.class );

    /**
     * Null until build() succeeds or a caller sets it; once non-null, build() leaves it as it is.
     */
    private GoogleCredentials clientCredentials;
    private String projectId;
    private String region;
    private DataprocComputeConnectionModel computeConnectionModel;
    /**
     * Raw service-account JSON text taken from the model; build() reads it only when the
     * dataproc_access_token setting is absent.
     */
    private String serviceCredentials;


    /**
     * All three values are read once, here, so later changes to the model are not seen by this
     * object; a null model fails with a NullPointerException.
     */
    public DataprocClusterConnectionConfiguration(final DataprocComputeConnectionModel computeConnectionModel) {
        super(ComputeType.dataproc);
        this.computeConnectionModel = computeConnectionModel;
        this.projectId = computeConnectionModel.getProjectId();
        this.region = computeConnectionModel.getRegion();
        this.serviceCredentials = computeConnectionModel.getServiceCredentialsData();
    }

    @Override
    public DataprocClusterConnectionConfiguration build() {
        try {
            if(clientCredentials == null) {
                // The credential data is parsed as a service-account JSON stream using the
                // platform default charset, then scoped to cloud-platform. A null or malformed
                // value ends up in the IWException below. The setting dataproc_access_token, a
                // plain access token, takes the place of the service account.
                String accessToken = IWConf.getStaticConf().getString("dataproc_access_token", null);
                clientCredentials = accessToken != null ? GoogleCredentials.create(new AccessToken(accessToken, null))
                        : GoogleCredentials.fromStream(new ByteArrayInputStream(serviceCredentials.getBytes()))
                        .createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));
            }
        } catch (Exception e) {
            // If creating the credentials throws, the assignment above never completes, so
            // clientCredentials stays null and a later build() tries again.
            throw new IWException("Failed to create client configurations, Error: ", e);
        }

        // Returns this same instance, so construction and build can be chained in one expression.
        return this;
    }

    @Override
    public ValidationContext validate() {
        return null;
    }

    @Override
    public String toString() {
        // Prints only projectId, region and the model; the serviceCredentials and
        // clientCredentials fields are left out.
        return "DataprocClusterConnectionConfiguration(projectId=" + this.getProjectId() + ", region=" + this.getRegion() + ", computeConnectionModel=" + this.getComputeConnectionModel() + ")";
    }
}
