package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.cli;

/**
 * Status of a DBFS path: the path, whether it is a directory, and its size in bytes.
 */
public class FileStatusResponse {
    private final String path;
    private final boolean isDir;
    private final long size;

    public FileStatusResponse(String path, boolean isDir, long size) {
        this.path = path;
        this.isDir = isDir;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public boolean isDir() {
        return isDir;
    }

    public long getSize() {
        return size;
    }
}
