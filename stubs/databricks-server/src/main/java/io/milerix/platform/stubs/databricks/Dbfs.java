// Stand-in for a Databricks workspace's REST API 2.0: DBFS kept in a local folder.
package io.milerix.platform.stubs.databricks;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The DBFS calls (dbfs/get-status, list, read, create, add-block, close, put, mkdirs, move, delete) on a local
 * folder: DBFS path /a/b (or dbfs:/a/b) is the file a/b under the root. Data travels base64-encoded; a block, an
 * inline put and a read are at most 1 MB, a read is 0.5 MB unless a length is given.
 */
class Dbfs {
    static final int MAX_BLOCK = 1024 * 1024;
    private static final int DEFAULT_READ = 512 * 1024;

    private final Path root;
    /** The open streams of create: handle to the file written. */
    private final Map<Long, String> streams = new HashMap<>();
    private long nextHandle = 1;

    Dbfs(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        Files.createDirectories(this.root);
    }

    /**
     * The DBFS path in its plain form: "dbfs:/a//b/" and "/a/b" are both "/a/b".
     */
    static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            throw ApiError.invalid("Missing required field: path");
        }
        String plain = (path.startsWith("dbfs:") ? path.substring("dbfs:".length()) : path).replaceAll("/+", "/");
        if (!plain.startsWith("/")) {
            throw ApiError.invalid("Path must be absolute: " + path);
        }
        return plain.length() > 1 && plain.endsWith("/") ? plain.substring(0, plain.length() - 1) : plain;
    }

    /**
     * The local file of a DBFS path.
     */
    Path local(String path) {
        Path local = root.resolve(normalize(path).substring(1)).normalize();
        if (!local.startsWith(root)) {
            throw ApiError.invalid("Path is outside DBFS: " + path);
        }
        return local;
    }

    private Path existing(String path) {
        Path local = local(path);
        if (!Files.exists(local)) {
            throw ApiError.missing("No file or directory exists on path " + normalize(path) + ".");
        }
        return local;
    }

    Map<String, Object> getStatus(String path) throws IOException {
        return status(normalize(path), existing(path));
    }

    private Map<String, Object> status(String path, Path local) throws IOException {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("path", path);
        status.put("is_dir", Files.isDirectory(local));
        status.put("file_size", Files.isDirectory(local) ? 0L : Files.size(local));
        return status;
    }

    /**
     * The entries of a directory, or the file itself; an empty directory answers without "files".
     */
    Map<String, Object> list(String path) throws IOException {
        Path local = existing(path);
        String parent = normalize(path);
        List<Map<String, Object>> files = new ArrayList<>();
        if (Files.isDirectory(local)) {
            List<Path> children = new ArrayList<>();
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(local)) {
                entries.forEach(children::add);
            }
            children.sort(Comparator.comparing(Path::toString));
            for (Path child : children) {
                files.add(status((parent.equals("/") ? "" : parent) + "/" + child.getFileName(), child));
            }
        } else {
            files.add(status(parent, local));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!files.isEmpty()) {
            reply.put("files", files);
        }
        return reply;
    }

    Map<String, Object> read(String path, long offset, Long length) throws IOException {
        Path local = existing(path);
        if (Files.isDirectory(local)) {
            throw ApiError.invalid("Cannot read a directory: " + normalize(path));
        }
        long wanted = length == null ? DEFAULT_READ : length;
        if (wanted > MAX_BLOCK) {
            throw new ApiError(400, "MAX_READ_SIZE_EXCEEDED", "Cannot read more than " + MAX_BLOCK + " bytes at once");
        }
        if (offset < 0 || wanted < 0) {
            throw ApiError.invalid("offset and length cannot be negative");
        }
        byte[] content = Files.readAllBytes(local);
        int from = (int) Math.min(offset, content.length);
        byte[] chunk = Arrays.copyOfRange(content, from, (int) Math.min(content.length, from + wanted));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("bytes_read", chunk.length);
        reply.put("data", Base64.getEncoder().encodeToString(chunk));
        return reply;
    }

    /**
     * Opens a stream: the file is created empty (its folders too) and add-block appends to it until close.
     */
    long create(String path, boolean overwrite) throws IOException {
        write(path, new byte[0], overwrite);
        long handle = nextHandle++;
        streams.put(handle, normalize(path));
        return handle;
    }

    void addBlock(long handle, String data) throws IOException {
        String path = streams.get(handle);
        if (path == null) {
            throw ApiError.missing("No stream with handle " + handle);
        }
        byte[] block = decode(data);
        Files.write(local(path), block, StandardOpenOption.APPEND);
    }

    void close(long handle) {
        if (streams.remove(handle) == null) {
            throw ApiError.missing("No stream with handle " + handle);
        }
    }

    /**
     * Writes a whole file at once, from the base64 contents of a JSON request.
     */
    void put(String path, String contents, boolean overwrite) throws IOException {
        write(path, contents == null ? new byte[0] : decode(contents), overwrite);
    }

    private void write(String path, byte[] content, boolean overwrite) throws IOException {
        Path local = local(path);
        if (Files.isDirectory(local) || (Files.exists(local) && !overwrite)) {
            throw ApiError.exists(normalize(path));
        }
        mkdirs(local.getParent());
        Files.write(local, content);
    }

    void mkdirs(String path) throws IOException {
        mkdirs(local(path));
    }

    private void mkdirs(Path local) throws IOException {
        try {
            Files.createDirectories(local);
        } catch (FileAlreadyExistsException e) {
            throw ApiError.exists("/" + root.relativize(local));
        }
    }

    void move(String source, String destination) throws IOException {
        Path from = existing(source);
        Path to = local(destination);
        if (Files.exists(to)) {
            throw ApiError.exists(normalize(destination));
        }
        mkdirs(to.getParent());
        Files.move(from, to);
    }

    /**
     * Deleting what does not exist succeeds; a directory that is not empty needs recursive.
     */
    void delete(String path, boolean recursive) throws IOException {
        Path local = local(path);
        if (!Files.exists(local)) {
            return;
        }
        if (Files.isDirectory(local) && !recursive) {
            try (Stream<Path> children = Files.list(local)) {
                if (children.findAny().isPresent()) {
                    throw new ApiError(400, "IO_ERROR", "Directory " + normalize(path) + " is not empty; delete it recursively");
                }
            }
        }
        try (Stream<Path> walk = Files.walk(local)) {
            for (Path each : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }

    private static byte[] decode(String data) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data == null ? "" : data);
        } catch (IllegalArgumentException e) {
            throw ApiError.invalid("Data is not base64: " + e.getMessage());
        }
        if (bytes.length > MAX_BLOCK) {
            throw new ApiError(400, "MAX_BLOCK_SIZE_EXCEEDED", "The block of data exceeds " + MAX_BLOCK + " bytes");
        }
        return bytes;
    }
}
