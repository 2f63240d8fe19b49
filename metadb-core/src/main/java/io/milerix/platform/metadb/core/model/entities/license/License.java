/*
 * Holds one license record as a document: a string id read from the "_id" key through
 * ObjectIdDeserializer, an installation id and the license payload as text. Its setters return the
 * same instance, so a record can be built in one chained expression. Null fields are left out when
 * it is serialized.
 */
package io.milerix.platform.metadb.core.model.entities.license;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.metadb.core.annotation.StoreTable;
import io.milerix.platform.metadb.core.model.ObjectIdDeserializer;
import io.milerix.platform.metadb.core.model.entities.BaseDocument;

@StoreTable(name = "SystemLicense")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class License extends BaseDocument {

    /**
     * Read from the stored "_id" key; the custom deserializer turns that value into this String.
     */
    @JsonProperty("_id")
    @JsonDeserialize(using = ObjectIdDeserializer.class)
    private String id;

    private String installationId;

    private String licenseData;

    public String getId() {
        return id;
    }

    public License setId(String id) {
        this.id = id;
        return this;
    }

    public String getInstallationId() {
        return installationId;
    }

    public License setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getLicenseData() {
        return licenseData;
    }

    public License setLicenseData(String licenseData) {
        this.licenseData = licenseData;
        return this;
    }

    @Override
    public ValidationContext validate() {
        return null;
    }
}
