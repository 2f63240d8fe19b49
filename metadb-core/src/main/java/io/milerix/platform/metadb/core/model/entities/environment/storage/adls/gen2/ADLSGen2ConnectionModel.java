/*
 * Extends the Gen1 connection with one more key, so a Gen2 document has every Gen1 key plus
 * file_system, and Jackson reads and writes them all as one flat object.
 */
package io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen1.ADLSGen1ConnectionModel;

/**
 * File system, account and credentials of an ADLS Gen2 store: the Gen1 connection plus the file system.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ADLSGen2ConnectionModel extends ADLSGen1ConnectionModel {
    /**
     * The subclass's snake_case strategy names this file_system. Like the inherited fields, it is
     * left out of output when null.
     */
    private String fileSystem;

    public String getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(String fileSystem) {
        this.fileSystem = fileSystem;
    }
}
