/*
 * Adapts a Hadoop FileSystem to the IWFS path-string operations, so the same code serves any
 * scheme Hadoop can resolve. Each method wraps its string in a Path and delegates to the single fs
 * field obtained at construction. Existence checks turn missing paths into no-ops, nulls, zeros or
 * exceptions depending on the operation, and close() releases the field.
 */
package io.milerix.platform.job.dispatcher.core.fs.api;

import com.google.api.client.util.Lists;
import com.google.common.base.Preconditions;

import io.milerix.platform.common.exception.IWException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFS implements IWFS {
    private static final Logger log = LoggerFactory.getLogger(HDFS.class);

    protected FileSystem fs;

    /**
     * Uses the file system named by fs.defaultFS; an IOException becomes the unchecked
     * IWException.
     */
    public HDFS(Configuration conf) {
        try {
            this.fs = FileSystem.get(conf);
        } catch (IOException e) {
            throw new IWException("Error while initialising HDFS", e);
        }
    }

    public HDFS(Configuration conf, String path) {
        try {
            this.fs = new Path(path).getFileSystem(conf);
        } catch (IOException e) {
            throw new IWException("Error while initialising HDFS", e);
        }
    }

    @Override
    public InputStream read(String file) throws IOException {
        return fs.open(new Path(file));
    }

    @Override
    public String readFileToString(String file) throws IOException {
        // Decodes with the platform default charset; any failure, an IOException included, is
        // rethrown wrapped in a new IOException.
        try (InputStream is = fs.open(new Path(file))) {
            return IOUtils.toString(is);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void copyFromLocal(String localFilePath, String remoteFilePath) throws IOException {
        fs.copyFromLocalFile(new Path(localFilePath), new Path(remoteFilePath));
    }

    @Override
    public void write(String outputPath, InputStream inputStream) throws IOException {
        try (OutputStream outputStream = fs.create(new Path(outputPath))) {

            int bytesRead = 0;
            byte[] buffer = new byte[256];

            // Copies in 256-byte chunks until read returns -1; the caller's input stream is left
            // open, and only the output is closed.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    @Override
    public void write(String outputPath, String data) throws IOException {
        try (OutputStream outputStream = fs.create(new Path(outputPath))) {
            outputStream.write(data.getBytes());
        }
    }

    @Override
    public void append(String destPath, String data) throws IOException {
        // The existing-file branch uses writeBytes, which keeps only the low eight bits of each
        // char, while a new file goes through write and the platform charset, so the two branches
        // agree only on ASCII text.
        if(exists(destPath)) {
            try (FSDataOutputStream fileOutputStream = fs.append(new Path(destPath))) {
                fileOutputStream.writeBytes(data);
            }
        } else {
            write(destPath, data);
        }
    }

    @Override
    public boolean exists(String path) throws IOException {
        return fs.exists(new Path(path));
    }

    @Override
    public void mkdirs(String path) throws IOException {
        fs.mkdirs(new Path(path));
    }

    @Override
    public List<String> listFiles(String parentPath) throws IOException {
        // A missing parent gives null, not an empty list; entries are the full path strings of
        // immediate children only.
        if(exists(parentPath)) {
            List<String> files = new ArrayList<>();
            FileStatus[] filesStatus = fs.listStatus(new Path(parentPath));
            if( filesStatus != null) {
                for(FileStatus fileStatus: filesStatus) {
                    files.add(fileStatus.getPath().toString());
                }
            }
            return files;
        } else {
            return null;
        }
    }

    @Override
    public void move(String source, String destination) throws IOException {
        // rename reports many failures, such as a missing source, by returning false, which is
        // turned into an IOException here.
        if (!fs.rename(new Path(source), new Path(destination))) {
            throw new IOException(String.format("Could not move %s to %s", source, destination));
        }
    }

    @Override
    public void rename(String srcPath, String destPath) throws IOException {
       move(srcPath, destPath);
    }

    @Override
    public void delete(String path) throws IOException {
        if(fs.exists(new Path(path))) {
            fs.delete(new Path(path), true);
        }
    }

    @Override
    public void deleteOnExit(String path) throws IOException {
        // Only a path that exists now is registered; Hadoop deletes it when this FileSystem is
        // closed.
        if(fs.exists(new Path(path))) {
            fs.deleteOnExit(new Path(path));
        }
    }

    @Override
    public boolean isFile(String path) throws IOException{
        // A missing path throws IllegalArgumentException rather than returning false.
        Preconditions.checkArgument(exists(path), "Path does not exists");
        return fs.isFile(new Path(path));
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        Preconditions.checkArgument(exists(path), "Path does not exists");
        return fs.isDirectory(new Path(path));
    }

    @Override
    public long getSize(String path) throws IOException {
        // A missing path yields 0, and a directory throws IWException.
        if(exists(path)) {
            if(isFile(path)) {
                return fs.getFileStatus(new Path(path)).getLen();
            } else {
                throw new IWException(String.format("Path %s is not a file", path));
            }
        }
        return 0;
    }

    @Override
    public synchronized void close() throws IOException {
        // Hadoop may cache FileSystem instances and share them by scheme unless caching is
        // disabled, so closing here can affect other users of the same instance.
        if(fs != null) {
            log.info("Closing fs");
            fs.close();
        }
    }

    @Override
    public void copyToLocal(String remoteFilePath, String localFilePath) throws IOException {
        fs.copyToLocalFile(new Path(remoteFilePath), new Path(localFilePath));
    }

    @Override
    public List<String> listFilesRecursive(String pathStr) throws IOException {
        Path path = new Path(pathStr);
        List<Path> paths = listFilesRecursive(path);
        return paths.stream().map(Path::toString).collect(Collectors.toList());
    }


    /**
     * Depth-first walk that descends every directory but keeps only files whose names do not start
     * with an underscore; a missing root gives an empty list. For dir/a.csv, dir/_tmp and
     * dir/sub/b.csv it returns dir/a.csv and dir/sub/b.csv.
     */
    private List<Path> listFilesRecursive(Path path) throws IOException {
        List<Path> paths = Lists.newArrayList();
        if(!fs.exists(path)) return paths;

        FileStatus[] files = fs.listStatus(path);
        for (FileStatus file : files) {
            if(file.isDirectory()) paths.addAll(listFilesRecursive(file.getPath()));
            else {
                if(!file.getPath().getName().startsWith("_")) paths.add(file.getPath());
            }
        }
        return paths;
    }
}
