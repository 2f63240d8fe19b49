// Stand-in for cloud object storage: one Hadoop FileSystem over a local folder (see below).
package io.milerix.platform.stubs.cloudfs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * Stand-in for cloud object storage (S3, GCS, ADLS Gen1/Gen2, WASB, DBFS): a Hadoop FileSystem that keeps every bucket
 * (container, file system) as a folder under a local root, {@code <root>/<bucket>/<key>}. It is registered for each
 * scheme by {@code fs.<scheme>.impl} in the Hadoop settings (iw_home/conf/hadoop/core-site.xml); the root is the
 * setting {@code fs.standin.root}. Like the object stores' own connectors, a path of another scheme of the same store
 * (s3:// through an s3a:// file system) reaches the same bucket; a path without an authority (dbfs:///x) is kept under
 * a folder named after the scheme.
 */
public class CloudFileSystem extends FileSystem {

    private final RawLocalFileSystem local = new RawLocalFileSystem();
    private URI uri;
    private Path root;
    private Path workingDir;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        super.initialize(name, conf);
        setConf(conf);
        local.initialize(URI.create("file:///"), conf);
        uri = URI.create(name.getScheme() + "://" + (name.getAuthority() == null ? "" : name.getAuthority()) + "/");
        root = new Path(conf.get("fs.standin.root", System.getProperty("java.io.tmpdir") + "/milerix-cloud-storage"));
        workingDir = new Path(uri.toString());
    }

    @Override
    public String getScheme() {
        return uri.getScheme();
    }

    @Override
    public URI getUri() {
        return uri;
    }

    /** Any scheme of the store is accepted: the bucket is taken from the path itself. */
    @Override
    protected void checkPath(Path path) {
    }

    private Path toLocal(Path path) {
        URI p = (path.isAbsolute() ? path : new Path(workingDir, path)).toUri();
        String bucket = p.getAuthority() != null ? p.getAuthority() : (p.getScheme() != null ? p.getScheme() : uri.getAuthority());
        if (bucket == null || bucket.isEmpty()) {
            bucket = uri.getScheme();
        }
        String key = p.getPath() == null || p.getPath().isEmpty() ? "/" : p.getPath();
        return new Path("file://" + new Path(root, bucket).toUri().getPath() + key);
    }

    private Path toCloud(Path localPath) {
        String rootPath = root.toUri().getPath();
        String rel = localPath.toUri().getPath().substring(rootPath.length() + 1);
        int slash = rel.indexOf('/');
        String bucket = slash < 0 ? rel : rel.substring(0, slash);
        String key = slash < 0 ? "/" : rel.substring(slash);
        return new Path(uri.getScheme() + "://" + (bucket.equals(uri.getScheme()) ? "" : bucket) + key);
    }

    private FileStatus toCloud(FileStatus status) throws IOException {
        FileStatus result = new FileStatus(status);
        result.setPath(toCloud(status.getPath()));
        return result;
    }

    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        return local.open(toLocal(f), bufferSize);
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication,
                                     long blockSize, Progressable progress) throws IOException {
        return local.create(toLocal(f), permission, overwrite, bufferSize, replication, blockSize, progress);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        return local.append(toLocal(f), bufferSize, progress);
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        Path localDst = toLocal(dst);
        local.mkdirs(localDst.getParent());
        return local.rename(toLocal(src), localDst);
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        return local.delete(toLocal(f), recursive);
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        FileStatus[] statuses = local.listStatus(toLocal(f));
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = toCloud(statuses[i]);
        }
        return statuses;
    }

    @Override
    public void setWorkingDirectory(Path newDir) {
        workingDir = newDir.isAbsolute() ? newDir : new Path(workingDir, newDir);
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDir;
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        return local.mkdirs(toLocal(f), permission);
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        Path localPath = toLocal(f);
        if (!local.exists(localPath)) {
            throw new FileNotFoundException("No such file or directory: " + f);
        }
        return toCloud(local.getFileStatus(localPath));
    }
}
