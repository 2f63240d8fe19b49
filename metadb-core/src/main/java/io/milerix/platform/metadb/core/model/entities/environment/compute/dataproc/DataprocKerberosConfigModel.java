/*
 * Groups the Kerberos settings that DataprocRuntimeModel carries beside its enableKerberos flag: a
 * ticket lifetime and three URI strings. Values are stored as given, with no format or range
 * check. Each null field is left out of the JSON.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Kerberos settings of a Dataproc cluster.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataprocKerberosConfigModel {
    /**
     * An Integer count of hours, written as tgt_lifetime_hours; null means unset, not zero.
     */
    private Integer tgtLifetimeHours;
    /**
     * Written as kms_key_uri. The two fields below follow as root_principal_password_uri and
     * kdc_db_uri.
     */
    private String kmsKeyUri;
    private String rootPrincipalPasswordUri;
    private String kdcDbUri;

    public Integer getTgtLifetimeHours() {
        return tgtLifetimeHours;
    }

    public void setTgtLifetimeHours(Integer tgtLifetimeHours) {
        this.tgtLifetimeHours = tgtLifetimeHours;
    }

    public String getKmsKeyUri() {
        return kmsKeyUri;
    }

    public void setKmsKeyUri(String kmsKeyUri) {
        this.kmsKeyUri = kmsKeyUri;
    }

    public String getRootPrincipalPasswordUri() {
        return rootPrincipalPasswordUri;
    }

    public void setRootPrincipalPasswordUri(String rootPrincipalPasswordUri) {
        this.rootPrincipalPasswordUri = rootPrincipalPasswordUri;
    }

    public String getKdcDbUri() {
        return kdcDbUri;
    }

    public void setKdcDbUri(String kdcDbUri) {
        this.kdcDbUri = kdcDbUri;
    }
}
