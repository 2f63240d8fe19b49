/*
 * Keeps a service account's fields together with the raw text of its JSON key file.
 * updateServiceCredentialsData loads the file at environmentServiceCredentialsPath through
 * readKeyFile and stores the whole document as compact JSON text in serviceCredentialsData. It
 * fills projectId from the file only when projectId is still null, and the path must be set before
 * the call.
 */
package io.milerix.platform.metadb.core.model.entities.environment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The cloud service account of a connection: its client credentials and its JSON key file (project_id, private_key,
 * private_key_id, client_email, ...).
 */
public abstract class ServiceCredentials {
    /**
     * One ObjectMapper shared by all instances; Jackson mappers can be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String projectId;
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
        JsonNode credentials = readKeyFile();
        // Runs only after a successful read, so on failure both fields keep their old values; the
        // stored text holds every key of the file, private_key included.
        this.serviceCredentialsData = credentials.toString();
        // An explicit projectId wins over the file: with projectId p2 already set and the file
        // holding project_id p1, p2 stays.
        if (this.projectId == null) {
            // path gives a missing node rather than null when the key is absent, and asText(null)
            // then yields null, so projectId stays null.
            this.projectId = credentials.path("project_id").asText(null);
        }
    }

    protected JsonNode readKeyFile() {
        try {
            // A null path makes new File throw NullPointerException before any read; an
            // IOException, such as a missing file or malformed JSON, becomes an
            // UncheckedIOException naming the path.
            return MAPPER.readTree(new File(environmentServiceCredentialsPath));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read service credentials " + environmentServiceCredentialsPath, e);
        }
    }
}
