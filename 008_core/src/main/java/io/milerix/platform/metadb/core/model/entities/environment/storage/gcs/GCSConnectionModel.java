package io.milerix.platform.metadb.core.model.entities.environment.storage.gcs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.ServiceCredentials;

/**
 * Bucket and service account of a GCS store.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCSConnectionModel {
    private String scheme;
    private String storageBucket;
    private String projectId;
    private String privateKey;
    private String privateKeyId;
    private String clientEmail;
    private String environmentServiceCredentialsPath;
    private String serviceCredentialsData;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public void setStorageBucket(String storageBucket) {
        this.storageBucket = storageBucket;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPrivateKeyId() {
        return privateKeyId;
    }

    public void setPrivateKeyId(String privateKeyId) {
        this.privateKeyId = privateKeyId;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

    public String getEnvironmentServiceCredentialsPath() {
        return environmentServiceCredentialsPath;
    }

    public void setEnvironmentServiceCredentialsPath(String environmentServiceCredentialsPath) {
        this.environmentServiceCredentialsPath = environmentServiceCredentialsPath;
    }

    public String getServiceCredentialsData() {
        return serviceCredentialsData;
    }

    public void setServiceCredentialsData(String serviceCredentialsData) {
        this.serviceCredentialsData = serviceCredentialsData;
    }

    /**
     * Reads the service account JSON file at environmentServiceCredentialsPath into serviceCredentialsData, and takes
     * the project id from it when none is set.
     */
    public void updateServiceCredentialsData() {
        JsonNode credentials = ServiceCredentials.read(environmentServiceCredentialsPath);
        this.serviceCredentialsData = credentials.toString();
        if (this.projectId == null) {
            this.projectId = credentials.path("project_id").asText(null);
        }
    }

    /**
     * Takes the client credentials (project id, private key and its id, client e-mail) from the service account JSON
     * file at environmentServiceCredentialsPath.
     */
    public void updateAuthenticationConfigurations() {
        JsonNode credentials = ServiceCredentials.read(environmentServiceCredentialsPath);
        this.projectId = credentials.path("project_id").asText(null);
        this.privateKey = credentials.path("private_key").asText(null);
        this.privateKeyId = credentials.path("private_key_id").asText(null);
        this.clientEmail = credentials.path("client_email").asText(null);
    }
}
