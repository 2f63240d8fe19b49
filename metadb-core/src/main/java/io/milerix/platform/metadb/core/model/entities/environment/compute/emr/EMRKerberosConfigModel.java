/*
 * Holds the Kerberos realm and KDC admin password for an EMR security configuration as plain
 * strings, written realm and kdc_admin_password. Both are stored as given, with no check, and a
 * null one is left out of the JSON.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Kerberos settings of an EMR security configuration.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMRKerberosConfigModel {
    private String realm;
    private String kdcAdminPassword;

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getKdcAdminPassword() {
        return kdcAdminPassword;
    }

    public void setKdcAdminPassword(String kdcAdminPassword) {
        this.kdcAdminPassword = kdcAdminPassword;
    }
}
