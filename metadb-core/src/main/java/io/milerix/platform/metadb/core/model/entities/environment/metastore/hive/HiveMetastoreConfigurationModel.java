/*
 * A flat set of Hive metastore settings that Jackson maps to snake_case keys: connection URL,
 * driver and login, warehouse paths, cloud keys and region, instance details, several URIs and a
 * credentials path. Every field is an independent nullable property. Nothing here checks which
 * ones a given metastoreMode needs, so any mix can be stored, and null ones are left out of
 * output.
 */
package io.milerix.platform.metadb.core.model.entities.environment.metastore.hive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreMode;

/**
 * Settings of a Hive metastore (external database or cloud instance).
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HiveMetastoreConfigurationModel {
    /**
     * Holds MetastoreMode.external or MetastoreMode.internal, written by constant name, for
     * example "metastore_mode": "external".
     */
    private MetastoreMode metastoreMode;
    /**
     * connectionUrl, driverName, userName and password are read and written independently, so a
     * document may carry a URL without a driver and still load.
     */
    private String connectionUrl;
    private String driverName;
    /**
     * The naming strategy splits at each capital, so userName travels as user_name, not username.
     */
    private String userName;
    private String password;
    private String version;
    /**
     * warehouseDir and warehouseLocation are separate keys, warehouse_dir and warehouse_location,
     * and setting one does not fill the other.
     */
    private String warehouseDir;
    private String warehouseLocation;
    private String accessKey;
    private String secretKey;
    private String region;
    private String instance;
    /**
     * A Boolean, so three states survive a round trip: true, false, and absent (null, which is
     * omitted on output).
     */
    private Boolean usePrivateIp;
    private String adminPasswordUri;
    private String hivePasswordUri;
    /**
     * kmsKeyUri becomes kms_key_uri because SnakeCaseStrategy lowercases each capital and puts an
     * underscore before it; adminPasswordUri likewise becomes admin_password_uri.
     */
    private String kmsKeyUri;
    /**
     * A path string stored as given; this class does not read the file it names.
     */
    private String serviceCredentialsPath;

    public MetastoreMode getMetastoreMode() {
        return metastoreMode;
    }

    public void setMetastoreMode(MetastoreMode metastoreMode) {
        this.metastoreMode = metastoreMode;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getWarehouseDir() {
        return warehouseDir;
    }

    public void setWarehouseDir(String warehouseDir) {
        this.warehouseDir = warehouseDir;
    }

    public String getWarehouseLocation() {
        return warehouseLocation;
    }

    public void setWarehouseLocation(String warehouseLocation) {
        this.warehouseLocation = warehouseLocation;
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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Boolean getUsePrivateIp() {
        return usePrivateIp;
    }

    public void setUsePrivateIp(Boolean usePrivateIp) {
        this.usePrivateIp = usePrivateIp;
    }

    public String getAdminPasswordUri() {
        return adminPasswordUri;
    }

    public void setAdminPasswordUri(String adminPasswordUri) {
        this.adminPasswordUri = adminPasswordUri;
    }

    public String getHivePasswordUri() {
        return hivePasswordUri;
    }

    public void setHivePasswordUri(String hivePasswordUri) {
        this.hivePasswordUri = hivePasswordUri;
    }

    public String getKmsKeyUri() {
        return kmsKeyUri;
    }

    public void setKmsKeyUri(String kmsKeyUri) {
        this.kmsKeyUri = kmsKeyUri;
    }

    public String getServiceCredentialsPath() {
        return serviceCredentialsPath;
    }

    public void setServiceCredentialsPath(String serviceCredentialsPath) {
        this.serviceCredentialsPath = serviceCredentialsPath;
    }
}
