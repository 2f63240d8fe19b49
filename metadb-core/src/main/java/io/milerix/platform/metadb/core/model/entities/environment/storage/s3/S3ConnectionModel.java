/*
 * Holds an S3 bucket, its scheme, two credential flags and an access key and secret key, each an
 * independent nullable property in snake_case JSON.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.s3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Bucket and credentials of an S3 store.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class S3ConnectionModel {
    private String scheme;
    private String bucketName;
    /**
     * Jackson derives the property name isCredentialSet from getIsCredentialSet, which becomes the
     * key is_credential_set; is_credential_overridden is named the same way.
     */
    private Boolean isCredentialSet;
    /**
     * Neither flag is tied to the key fields here. A flag may be true while accessKey is null, or
     * false while both keys are set, and each value is stored as given.
     */
    private Boolean isCredentialOverridden;
    /**
     * access_key and secret_key are read and written as plain strings and omitted when null.
     */
    private String accessKey;
    private String secretKey;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public Boolean getIsCredentialSet() {
        return isCredentialSet;
    }

    public void setIsCredentialSet(Boolean isCredentialSet) {
        this.isCredentialSet = isCredentialSet;
    }

    public Boolean getIsCredentialOverridden() {
        return isCredentialOverridden;
    }

    public void setIsCredentialOverridden(Boolean isCredentialOverridden) {
        this.isCredentialOverridden = isCredentialOverridden;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
