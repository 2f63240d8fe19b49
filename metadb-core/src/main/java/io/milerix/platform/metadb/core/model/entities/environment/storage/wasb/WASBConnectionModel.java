/*
 * Holds what locates an Azure Blob container (its scheme, container, account name and account key)
 * as four independent nullable strings in snake_case JSON.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.wasb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Container, account and key of an Azure Blob store.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WASBConnectionModel {
    private String scheme;
    /**
     * containerName and storageAccountName travel as container_name and storage_account_name. The
     * latter shares its key name with the ADLS connection models, but the classes are unrelated.
     */
    private String containerName;
    private String storageAccountName;
    /**
     * Stored as given under account_key and left out of output when null.
     */
    private String accountKey;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getStorageAccountName() {
        return storageAccountName;
    }

    public void setStorageAccountName(String storageAccountName) {
        this.storageAccountName = storageAccountName;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }
}
