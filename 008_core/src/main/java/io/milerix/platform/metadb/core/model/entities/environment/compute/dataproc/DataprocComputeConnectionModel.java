package io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.ServiceCredentials;

/**
 * Project, region and service account of a Dataproc compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataprocComputeConnectionModel {
    private String projectId;
    private String region;
    private String privateKey;
    private String privateKeyId;
    private String clientEmail;
    private String environmentServiceCredentialsPath;
    private String serviceCredentialsData;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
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
}
