/*
 * Holds the access key, secret key and region for an EMR compute, plus a flag on whether
 * credentials are set. The flag is stored separately from the keys, so this class does not derive
 * it from them. All four are omitted from JSON while null.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Credentials and region of an EMR compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMRComputeConnectionModel {
    private String accessKey;
    private String secretKey;
    /**
     * Jackson takes the name from getIsCredentialSet, so it appears as is_credential_set. A null
     * value is omitted, which differs from false.
     */
    private Boolean isCredentialSet;
    private String region;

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

    public Boolean getIsCredentialSet() {
        return isCredentialSet;
    }

    public void setIsCredentialSet(Boolean isCredentialSet) {
        this.isCredentialSet = isCredentialSet;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
