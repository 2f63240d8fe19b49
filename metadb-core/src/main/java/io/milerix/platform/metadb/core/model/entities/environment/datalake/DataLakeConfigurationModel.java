/*
 * Wraps a single DataLakeType under the key data_lake_type. Jackson maps the JSON string to the
 * enum constant of the same name; when the key is missing the field stays null and is left out of
 * output.
 */
package io.milerix.platform.metadb.core.model.entities.environment.datalake;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Kind of data lake of an environment.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataLakeConfigurationModel {
    private DataLakeType dataLakeType;

    public DataLakeType getDataLakeType() {
        return dataLakeType;
    }

    public void setDataLakeType(DataLakeType dataLakeType) {
        this.dataLakeType = dataLakeType;
    }
}
