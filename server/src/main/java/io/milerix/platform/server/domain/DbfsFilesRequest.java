/*
 * Holds the settings for pulling files from a remote file system host into a target folder: host,
 * auth token, source and target paths, and recursive and overwrite flags. Setters return the same
 * instance so calls can be chained. validate() reports which of the four string fields are unset,
 * without throwing.
 */
package io.milerix.platform.server.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

/**
 * This POJO is used when copying files in to DFS for a given folder from databricks file system
 */
public class DbfsFilesRequest {

    /**
     * The four string fields use snake_case JSON keys, so incoming JSON must use dbfs_host,
     * dbfs_token, source_path and target_path.
     */
    @JsonProperty(value = "dbfs_host")
    private String dbfsHost;
    @JsonProperty(value = "dbfs_token")
    private String dbfsToken;
    @JsonProperty(value = "source_path")
    private String sourcePath;
    @JsonProperty(value = "target_path")
    private String targetPath;
    /**
     * Both flags default to true, so a request that omits them copies subfolders and replaces
     * existing files; setting them to null leaves them null, and validate() does not check them.
     */
    private Boolean recursive = true;
    private Boolean overwrite = true;

    public String getDbfsHost() {
        return dbfsHost;
    }

    /**
     * Each setter assigns the field and returns this, e.g. new
     * DbfsFilesRequest().setDbfsHost(h).setDbfsToken(t).
     */
    public DbfsFilesRequest setDbfsHost(String dbfsHost) {
        this.dbfsHost = dbfsHost;
        return this;
    }

    public String getDbfsToken() {
        return dbfsToken;
    }

    public DbfsFilesRequest setDbfsToken(String dbfsToken) {
        this.dbfsToken = dbfsToken;
        return this;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public DbfsFilesRequest setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
        return this;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public DbfsFilesRequest setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public Boolean getRecursive() {
        return recursive;
    }

    public DbfsFilesRequest setRecursive(Boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    public Boolean getOverwrite() {
        return overwrite;
    }

    public DbfsFilesRequest setOverwrite(Boolean overwrite) {
        this.overwrite = overwrite;
        return this;
    }

    /**
     * Only null is rejected; an empty string passes. Each null field adds its own ERROR, so a
     * request with all four unset yields four errors, and the caller must inspect the returned
     * context.
     */
    public ValidationContext validate(){
        ValidationContext vc = new ValidationContext();
        if(this.dbfsHost == null){
            vc.addError(ValidationErrorLevel.ERROR, "dbfs host cannot be null");
        }

        if(this.dbfsToken == null){
            vc.addError(ValidationErrorLevel.ERROR, "dbfs auth token cannot be null");
        }
        if(this.sourcePath == null){
            vc.addError(ValidationErrorLevel.ERROR, "source path cannot be null");
        }
        if(this.targetPath == null){
            vc.addError(ValidationErrorLevel.ERROR, "target path cannot be null");
        }
        return vc;
    }
}
