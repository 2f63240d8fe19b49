/*
 * Holds an EMR cluster's security settings as a JSON bean. Jackson reads and writes its three
 * properties under snake_case keys, so securityConfigurationName travels as
 * security_configuration_name. Null properties are dropped on output and unknown keys are skipped
 * on input.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Security configuration of an EMR cluster.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMRSecurityConfigModel {
    private String securityConfigurationName;
    /**
     * A Boolean rather than boolean, so an absent enable_kerberos stays null and is left out of
     * output instead of turning into false.
     */
    private Boolean enableKerberos;
    private EMRKerberosConfigModel kerberosConfig;

    public String getSecurityConfigurationName() {
        return securityConfigurationName;
    }

    public void setSecurityConfigurationName(String securityConfigurationName) {
        this.securityConfigurationName = securityConfigurationName;
    }

    public Boolean getEnableKerberos() {
        return enableKerberos;
    }

    public void setEnableKerberos(Boolean enableKerberos) {
        this.enableKerberos = enableKerberos;
    }

    public EMRKerberosConfigModel getKerberosConfig() {
        return kerberosConfig;
    }

    public void setKerberosConfig(EMRKerberosConfigModel kerberosConfig) {
        this.kerberosConfig = kerberosConfig;
    }
}
