/*
 * Defines the path-string file operations the dispatcher uses, implemented here by HDFS over a
 * Hadoop FileSystem. Being AutoCloseable lets callers release the underlying file system with
 * try-with-resources, and being Serializable lets implementations be carried inside serialized
 * objects.
 */
package io.milerix.platform.job.dispatcher.core.fs.api;

import io.milerix.platform.common.exception.IWException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public interface IWFS extends Serializable, AutoCloseable {
    void write(String outputPath, InputStream inputStream) throws IOException;
    void write(String outputPath, String data) throws IOException;
    void append(String destPath, String data) throws IOException;
    InputStream read(String path) throws IOException;
    void move(String source, String destination) throws IOException;
    void rename(String oldName, String newName) throws IOException;
    void copyFromLocal(String localFilePath, String remoteFilePath) throws IOException;
    void copyToLocal(String remoteFilePath, String localFilePath) throws IOException;
    boolean exists(String path) throws IOException;
    boolean isFile(String path) throws IOException;
    boolean isDirectory(String path) throws IOException;
    long getSize(String path) throws IOException;
    void delete(String path) throws IOException;
    void deleteOnExit(String path) throws IOException;
    void mkdirs(String path) throws IOException;
    String readFileToString(String path) throws IOException;
    List<String> listFiles(String parentPath) throws IOException;
    /**
     * Implementations that do not override this throw IWException; HDFS overrides it with a walk
     * that skips underscore-prefixed files.
     */
    default List<String> listFilesRecursive(String parentPath) throws IOException {
        throw new IWException("list files recursive not supported.");
    }
}
