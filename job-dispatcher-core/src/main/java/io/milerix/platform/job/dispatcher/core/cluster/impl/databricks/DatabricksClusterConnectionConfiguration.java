/*
 * Holds the Databricks workspace connection settings and turns them into a
 * DatabricksClientConfiguration for the client library. The client configuration comes either from
 * a file through loadClientConf, or from build, which creates it from the workspace URL and token,
 * adds username and password properties and sets the user agent. build only creates it when none
 * exists yet, so setters called after build or loadClientConf no longer affect it. validate
 * inspects that client configuration and reports an error unless build or loadClientConf ran
 * first.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.google.common.base.Preconditions;
import com.level11data.databricks.config.DatabricksClientConfiguration;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConnectionConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeConnectionModel;

import java.io.File;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksClusterConnectionConfiguration extends ClusterConnectionConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DatabricksClusterConnectionConfiguration.class);

    private String workspaceUrl;
    private String workspaceToken;
    private String workspaceUsername;
    private String workspacePassword;
    /**
     * Default user agent given to the client configuration in build unless setUserAgent replaces
     * it beforehand.
     */
    private String userAgent = "dispatcher.example";
    private DatabricksComputeConnectionModel computeConnectionModel;
    private DatabricksClientConfiguration clientConfiguration;

    /**
     * Leaves URL and token null; they must be set through the setters before build, unless a
     * configuration is loaded from a file.
     */
    public DatabricksClusterConnectionConfiguration() {
        super(ComputeType.databricks);
    }

    /**
     * Copies only URL and token from the model; username, password and user agent keep their
     * defaults.
     */
    public DatabricksClusterConnectionConfiguration(DatabricksComputeConnectionModel computeConnectionModel) {
        super(ComputeType.databricks);
        this.computeConnectionModel = computeConnectionModel;
        this.workspaceUrl = computeConnectionModel.getDbUrl();
        this.workspaceToken = computeConnectionModel.getDbToken();
    }

    /**
     * Any exception from the library constructor is rethrown as IWException with the cause's
     * message. Once loaded, build keeps this configuration and ignores the fields of this object.
     */
    public DatabricksClusterConnectionConfiguration loadClientConf(String confFilePath) {
        try {
            this.clientConfiguration = new DatabricksClientConfiguration(new File(confFilePath));
            return this;
        } catch (Exception e) {
            throw new IWException("Failed to load databricks client configs, Error: " + e.getMessage(), e);
        }
    }

    @Override
    public DatabricksClusterConnectionConfiguration build() {
        //Create Client Configuration for the given Workspace
        try {
            // A missing URL or token makes Preconditions throw NullPointerException, and a
            // malformed URL makes the URI constructor throw; both are caught below and rethrown as
            // IWException.
            if(this.clientConfiguration == null) {
                Preconditions.checkNotNull(this.workspaceUrl, "workspace url cannot be null");
                Preconditions.checkNotNull(this.workspaceToken, "workspace token cannot be null");
                this.clientConfiguration = new DatabricksClientConfiguration(new URI(this.workspaceUrl), this.workspaceToken);
                //Add additional Databricks properties
                this.clientConfiguration.addProperty("com.level11data.databricks.client.workspace.username", this.workspaceUsername);
                this.clientConfiguration.addProperty("com.level11data.databricks.client.workspace.password", this.workspacePassword);
                this.clientConfiguration.setUserAgent(this.userAgent);
            }
            return this;
        } catch (Exception e) {
            throw new IWException("Failed to create client configurations, Error: ", e);
        }
    }

    public String getWorkspaceUrl() {
        return workspaceUrl;
    }

    public DatabricksClusterConnectionConfiguration setWorkspaceUrl(String workspaceUrl) {
        this.workspaceUrl = workspaceUrl;
        return this;
    }

    public String getWorkspaceToken() {
        return workspaceToken;
    }

    public DatabricksClusterConnectionConfiguration setWorkspaceToken(String workspaceToken) {
        this.workspaceToken = workspaceToken;
        return this;
    }

    public String getWorkspaceUsername() {
        return workspaceUsername;
    }

    public DatabricksClusterConnectionConfiguration setWorkspaceUsername(String workspaceUsername) {
        this.workspaceUsername = workspaceUsername;
        return this;
    }

    public String getWorkspacePassword() {
        return workspacePassword;
    }

    public DatabricksClusterConnectionConfiguration setWorkspacePassword(String workspacePassword) {
        this.workspacePassword = workspacePassword;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public DatabricksClusterConnectionConfiguration setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public DatabricksClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        // Checks the values held by the client configuration rather than this object's fields, so
        // a file-loaded configuration is judged by its own URL and token.
        if (this.clientConfiguration == null) {
            vc.addError(ValidationErrorLevel.ERROR,"client configs cannot be null");
        } else {
            if (this.clientConfiguration.getWorkspaceUrl() == null) {
                vc.addError(ValidationErrorLevel.ERROR,"workspace url cannot be null");
            }
            if (this.clientConfiguration.getWorkspaceToken() == null) {
                vc.addError(ValidationErrorLevel.ERROR,"workspace token cannot be null");
            }
        }
        return vc;
    }
}
