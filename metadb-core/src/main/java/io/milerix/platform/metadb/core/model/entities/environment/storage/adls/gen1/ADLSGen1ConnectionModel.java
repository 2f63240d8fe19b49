/*
 * Holds how to reach an ADLS Gen1 account: a scheme, the account name, the chosen
 * AuthenticationMechanism and four credential strings. Every field is an independent nullable
 * property in snake_case JSON. ADLSGen2ConnectionModel extends this class, so a field added here
 * shows up in Gen2 documents too.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.AuthenticationMechanism;

/**
 * Account and credentials of an ADLS Gen1 store.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ADLSGen1ConnectionModel {
    private String scheme;
    private String storageAccountName;
    /**
     * Read from "access_key" or "service_principal". Nothing here checks that the credential
     * fields match the chosen mechanism, so a document may set accessKeyName together with
     * applicationId and both are kept.
     */
    private AuthenticationMechanism authenticationMechanism;
    private String accessKeyName;
    private String applicationId;
    /**
     * Like every string here, it is stored exactly as given and dropped from output when null.
     */
    private String serviceCredential;
    private String directoryId;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getStorageAccountName() {
        return storageAccountName;
    }

    public void setStorageAccountName(String storageAccountName) {
        this.storageAccountName = storageAccountName;
    }

    public AuthenticationMechanism getAuthenticationMechanism() {
        return authenticationMechanism;
    }

    public void setAuthenticationMechanism(AuthenticationMechanism authenticationMechanism) {
        this.authenticationMechanism = authenticationMechanism;
    }

    public String getAccessKeyName() {
        return accessKeyName;
    }

    public void setAccessKeyName(String accessKeyName) {
        this.accessKeyName = accessKeyName;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getServiceCredential() {
        return serviceCredential;
    }

    public void setServiceCredential(String serviceCredential) {
        this.serviceCredential = serviceCredential;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }
}
