/*
 * Adds a scheme and a bucket to the service credentials it extends.
 * updateAuthenticationConfigurations reads the service account key file and overwrites four
 * inherited credential fields from it.
 */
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
public class GCSConnectionModel extends ServiceCredentials {
    private String scheme;
    private String storageBucket;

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

    /**
     * Takes the client credentials (project id, private key and its id, client e-mail) from the service account JSON
     * file at environmentServiceCredentialsPath.
     */
    public void updateAuthenticationConfigurations() {
        JsonNode credentials = readKeyFile();
        // path() yields a missing node instead of null, and asText(null) turns missing or
        // JSON-null values into null. A key file without project_id therefore clears the stored
        // project id instead of throwing.
        setProjectId(credentials.path("project_id").asText(null));
        setPrivateKey(credentials.path("private_key").asText(null));
        setPrivateKeyId(credentials.path("private_key_id").asText(null));
        setClientEmail(credentials.path("client_email").asText(null));
    }
}
