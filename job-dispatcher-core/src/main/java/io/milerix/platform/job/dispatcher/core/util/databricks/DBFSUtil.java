package io.milerix.platform.job.dispatcher.core.util.databricks;

import com.google.common.base.Preconditions;
import com.level11data.databricks.client.HttpException;
import com.level11data.databricks.client.entities.dbfs.AddBlockRequestDTO;
import com.level11data.databricks.client.entities.dbfs.CloseRequestDTO;
import com.level11data.databricks.client.entities.dbfs.CreateRequestDTO;
import com.level11data.databricks.client.entities.dbfs.DbfsDeleteRequestDTO;
import com.level11data.databricks.client.entities.dbfs.DbfsListResponseDTO;
import com.level11data.databricks.client.entities.dbfs.FileInfoDTO;
import com.level11data.databricks.client.entities.dbfs.PutRequestDTO;
import com.level11data.databricks.client.entities.dbfs.ReadResponseDTO;
import com.level11data.databricks.config.DatabricksClientConfigException;
import com.level11data.databricks.config.DatabricksClientConfiguration;
import com.level11data.databricks.session.WorkspaceSession;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.storage.utils.StorageUtils;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.dbfs.DBFSStorageModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBFSUtil implements IWFS {
    private static final Logger log = LoggerFactory.getLogger(DBFSUtil.class);
    /**
     * Only one of these two models is set, depending on which constructor ran; the other stays
     * null.
     */
    private ComputeEngineModel clusterConfiguration;
    private DBFSStorageModel storageConfiguration;
    /**
     * Set by both constructors and used for every remote call, so the instance is usable only if
     * construction completed.
     */
    private final RetryableDBFSClient dbfsClient;

    /**
     * A compute type of databricks is cast to DatabricksComputeEngineModel, and any other type is
     * cast to DatabricksInteractiveComputeEngineModel. An engine of neither class fails with a
     * ClassCastException, which the catches below do not convert.
     */
    public DBFSUtil(ComputeEngineModel configuration) {
        try {
            this.clusterConfiguration = configuration;
            DatabricksClientConfiguration clientConfiguration;
            if (configuration.getComputeType() == ComputeType.databricks) {
                clientConfiguration = new DatabricksClientConfiguration(new URI(((DatabricksComputeEngineModel) this.clusterConfiguration).getConfigurationModel().getConnection().getDbUrl()),
                        ((DatabricksComputeEngineModel) this.clusterConfiguration).getConfigurationModel().getConnection().getDbToken());
            } else {
                clientConfiguration = new DatabricksClientConfiguration(new URI(((DatabricksInteractiveComputeEngineModel) this.clusterConfiguration).getConfigurationModel().getConnection().getDbUrl()),
                        ((DatabricksInteractiveComputeEngineModel) this.clusterConfiguration).getConfigurationModel().getConnection().getDbToken());
            }
            WorkspaceSession workspaceSession = new WorkspaceSession(clientConfiguration);
            this.dbfsClient = new RetryableDBFSClient(workspaceSession);
        } catch (DatabricksClientConfigException e) {
            throw new IWException("Failed to initialise databricks client, configuration error ", e);
        } catch (URISyntaxException e) {
            throw new IWException("Failed to initialise databricks client, uri error ", e);
        }
    }

    /**
     * The storage model must be a DBFSStorageModel; its connection supplies the URL and token.
     */
    public DBFSUtil(StorageModel storageModel) {
        try {
            this.storageConfiguration = (DBFSStorageModel) storageModel;
            DatabricksClientConfiguration clientConfiguration = new DatabricksClientConfiguration(new URI(this.storageConfiguration.getConnection().getDbUrl()),
                    this.storageConfiguration.getConnection().getDbToken());
            WorkspaceSession workspaceSession = new WorkspaceSession(clientConfiguration);
            this.dbfsClient = new RetryableDBFSClient(workspaceSession);
        } catch (DatabricksClientConfigException e) {
            throw new IWException("Failed to initialise databricks client, configuration error ", e);
        } catch (URISyntaxException e) {
            throw new IWException("Failed to initialise databricks client, uri error ", e);
        }
    }

    @Override
    public InputStream read(String path) throws IOException {
        try {
            // An empty remote file comes back as null, so this returns null rather than an empty
            // stream.
            String data = readFileToString(path);
            if (data == null) {
                return null;
            }
            // The text decoded as UTF-8 is turned back into bytes with the platform default
            // charset.
            return new ByteArrayInputStream(data.getBytes());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public String readFileToString(String path) throws IOException {
        // Null is passed through for a remote file of size zero.
        byte[] data = readFileToBytes(path);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Reads in chunks until the offset reaches the size reported by getStatus. For a
     * 2,500,000-byte file whose reads return 1,048,576, 1,048,576 and 402,848 bytes, the offsets
     * go 0, 1,048,576, 2,097,152, then 2,500,000, and the loop stops.
     */
    private byte[] readFileToBytes(String path) throws IOException {
        try {
            path = StorageUtils.addSchemeIfNotPresent(path, getScheme());
            // A missing path makes getStatus throw, which surfaces as an IOException.
            long fileSize = this.dbfsClient.getStatus(path).FileSize;
            if (fileSize > 0) {
                int offset = 0;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                while (offset < fileSize) {
                    ReadResponseDTO readResponseDTO = this.dbfsClient.read(path, offset);
                    offset += readResponseDTO.BytesRead;
                    // Each chunk arrives base64 encoded and is decoded to raw bytes, which are
                    // joined in order.
                    data.write(Base64.getDecoder().decode(readResponseDTO.data.getBytes()));
                }
                return data.toByteArray();
            } else {
                // Size zero yields null rather than an empty array; callers must check for null.
                log.warn("File: {} is empty", path);
                return null;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The prefix handed to StorageUtils.addSchemeIfNotPresent by every method that normalises
     * paths.
     */
    private String getScheme() {
        return "dbfs:///";
    }

    @Override
    public void copyFromLocal(String localFilePath, String remoteFilePath) throws IOException {
        remoteFilePath = StorageUtils.addSchemeIfNotPresent(remoteFilePath, getScheme());
        PutRequestDTO putRequestDTO = new PutRequestDTO();
        putRequestDTO.Overwrite = true;
        putRequestDTO.Contents = "@" + localFilePath;
        putRequestDTO.Path = remoteFilePath;
        try {
            // The upload is streamed through create, addBlock and close rather than through the
            // PutRequestDTO filled in above.
            CreateRequestDTO createRequestDTO = new CreateRequestDTO();
            createRequestDTO.Overwrite = true;
            createRequestDTO.Path = remoteFilePath;
            // Stays null if opening the local file or create fails, so that no handle is closed
            // and no remote file is deleted in that case.
            Long handle = null;
            try (InputStream inputStream = new FileInputStream(localFilePath)) {
                handle = this.dbfsClient.create(createRequestDTO);
                // Each 1 MiB block becomes about 1.4 million base64 characters in a single
                // addBlock request.
                byte[] buffer = new byte[1024 * 1024];
                int length = 0;
                while((length = inputStream.read(buffer)) > 0) {
                    // The copy trims the block to the bytes actually read: a final read of 300
                    // bytes sends exactly 300 bytes, not the stale tail of the buffer.
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, 0, data, 0, length);
                    String base64EncodedData = Base64.getEncoder().encodeToString(data);
                    AddBlockRequestDTO addBlockRequestDTO = new AddBlockRequestDTO();
                    addBlockRequestDTO.Data = base64EncodedData;
                    addBlockRequestDTO.Handle = handle;
                    this.dbfsClient.addBlock(addBlockRequestDTO);
                }
            } catch (Exception e) {
                // The delete inside abandonUpload runs only after its close call succeeds.
                if (handle != null) {
                    abandonUpload(handle, remoteFilePath);
                }
                // The error is rethrown after cleanup and wrapped in an IOException by the outer
                // catch.
                throw e;
            }
            // Closing the handle is what completes the file once all blocks have been added.
            CloseRequestDTO closeRequestDTO = new CloseRequestDTO();
            closeRequestDTO.Handle = handle;
            this.dbfsClient.close(closeRequestDTO);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void write(String outputPath, InputStream inputStream) throws IOException {
        try {
            outputPath = StorageUtils.addSchemeIfNotPresent(outputPath, getScheme());
            CreateRequestDTO createRequestDTO = new CreateRequestDTO();
            createRequestDTO.Overwrite = true;
            createRequestDTO.Path = outputPath;
            // The handle is taken outside the inner try, so a failing create leaves nothing to
            // abandon and is simply wrapped.
            long handle = this.dbfsClient.create(createRequestDTO);
            byte[] buffer = new byte[1024 * 1024];
            int length = 0;
            try {
                while((length = inputStream.read(buffer)) > 0) {
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, 0, data, 0, length);
                    String base64EncodedData = Base64.getEncoder().encodeToString(data);
                    AddBlockRequestDTO addBlockRequestDTO = new AddBlockRequestDTO();
                    addBlockRequestDTO.Data = base64EncodedData;
                    addBlockRequestDTO.Handle = handle;
                    this.dbfsClient.addBlock(addBlockRequestDTO);
                }
            } catch (Exception e) {
                abandonUpload(handle, outputPath);
                throw e;
            }
            CloseRequestDTO closeRequestDTO = new CloseRequestDTO();
            closeRequestDTO.Handle = handle;
            this.dbfsClient.close(closeRequestDTO);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Closes the handle of an upload that failed and deletes what it wrote.
     */
    private void abandonUpload(long handle, String path) throws Exception {
        CloseRequestDTO closeRequestDTO = new CloseRequestDTO();
        closeRequestDTO.Handle = handle;
        this.dbfsClient.close(closeRequestDTO);
        delete(path);
    }

    @Override
    public void write(String outputPath, String data) throws IOException {
        // Null data writes nothing and leaves any existing remote file as it is.
        if (data != null) {
            outputPath = StorageUtils.addSchemeIfNotPresent(outputPath, getScheme());
            // The string is encoded with the platform default charset before upload.
            InputStream inputStream = new ByteArrayInputStream(data.getBytes());
            write(outputPath, inputStream);
            inputStream.close();
        }
    }

    @Override
    public void append(String destPath, String data) throws IOException {

    }

    @Override
    public boolean exists(String path) throws IOException {
        try {
            path = StorageUtils.addSchemeIfNotPresent(path, getScheme());
            FileInfoDTO fileInfoDTO = this.dbfsClient.getStatus(path);
            return fileInfoDTO != null;
        } catch (Exception e) {
            // A missing path is recognised only by the text "No file or directory exists on path"
            // in the exception's message or in its cause's message. Any other failure is reported
            // as an IOException.
            if (e.getMessage().contains("No file or directory exists on path")
                    || (e.getCause() != null && e.getCause().getMessage().contains("No file or directory exists on path"))) {
                return false;
            }
            throw new IOException("Failed to check for path existence: ", e);
        }
    }

    @Override
    public void mkdirs(String path) throws IOException {
        try {
            path = StorageUtils.addSchemeIfNotPresent(path, getScheme());
            this.dbfsClient.mkdirs(path);
        } catch (Exception e) {
            throw new IOException("Error while creating directory: ", e);
        }
    }

    @Override
    public List<String> listFiles(String parentPath) throws IOException {
        parentPath = StorageUtils.addSchemeIfNotPresent(parentPath, getScheme());
        List<String> files = new ArrayList<String>();
        if (exists(parentPath)) {
            try {
                DbfsListResponseDTO listResponseDTO = this.dbfsClient.list(parentPath);
                if (listResponseDTO != null && listResponseDTO.Files != null) {
                    for (FileInfoDTO fileInfoDTO : listResponseDTO.Files) {
                        files.add(fileInfoDTO.Path);
                    }
                }
            } catch (Exception e) {
                throw new IOException("Error while listing files: ", e);
            }
        }
        return files;
    }

    @Override
    public void move(String source, String destination) throws IOException {
        try {
            // Only the destination gets the scheme added; the source is sent as given.
            destination = StorageUtils.addSchemeIfNotPresent(destination, getScheme());
            this.dbfsClient.move(source, destination);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void rename(String srcPath, String destPath) {

    }

    @Override
    public void delete(String path) throws IOException {
        try {
            path = StorageUtils.addSchemeIfNotPresent(path, getScheme());
            DbfsDeleteRequestDTO deleteRequestDTO = new DbfsDeleteRequestDTO();
            deleteRequestDTO.Path = path;
            deleteRequestDTO.Recursive = true;
            this.dbfsClient.delete(deleteRequestDTO);
        } catch (Exception e) {
            throw new IOException("Error while deleting: ", e);
        }
    }

    @Override
    public void deleteOnExit(String path) {
        // Always throws; no deferred deletion is recorded.
        throw new UnsupportedOperationException("Delete on exit operation is not supported");
    }

    @Override
    public boolean isFile(String path) throws IOException {
        try {
            path = StorageUtils.addSchemeIfNotPresent(path, getScheme());
            FileInfoDTO fileInfoDTO = this.dbfsClient.getStatus(path);
            Preconditions.checkNotNull(fileInfoDTO, "File does not exists");
            return !fileInfoDTO.IsDir;
        } catch (Exception e) {
            if (e.getMessage().contains("No file or directory exists on path")) {
                return false;
            }
            throw new IOException(e);
        }
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        try {
            path = StorageUtils.addSchemeIfNotPresent(path, getScheme());
            FileInfoDTO fileInfoDTO = this.dbfsClient.getStatus(path);
            Preconditions.checkNotNull(fileInfoDTO, "File does not exists");
            return fileInfoDTO.IsDir;
        } catch (Exception e) {
            if (e.getMessage().contains("No file or directory exists on path")) {
                return false;
            }
            throw new IOException(e);
        }
    }

    @Override
    public long getSize(String path) throws IOException {
        try {
            path = StorageUtils.addSchemeIfNotPresent(path, getScheme());
            if (!exists(path)) {
                return 0L;
            }
            FileInfoDTO fileInfoDTO = this.dbfsClient.getStatus(path);
            if (fileInfoDTO.IsDir) {
                throw new IOException(String.format("Path %s is not a file", path));
            }
            Preconditions.checkNotNull(fileInfoDTO, "File does not exists");
            return fileInfoDTO.FileSize;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {

    }

    /**
     * Walks the tree depth-first and adds only files, never directories, to the given list, which
     * is also returned. Only HttpException is converted here.
     */
    private List<FileInfoDTO> listFilesRecursively(String remoteFilePath, List<FileInfoDTO> fileInfoDTOS) throws IOException {
        try {
            DbfsListResponseDTO dbfsListResponseDTO = dbfsClient.list(remoteFilePath);
            if (dbfsListResponseDTO == null || dbfsListResponseDTO.Files == null) {
                return fileInfoDTOS;
            }
            for (FileInfoDTO fileInfoDTO : dbfsListResponseDTO.Files) {
                if (fileInfoDTO.IsDir) {
                    // The recursive result is ignored because the same list is filled in place.
                    listFilesRecursively(fileInfoDTO.Path, fileInfoDTOS);
                } else {
                    fileInfoDTOS.add(fileInfoDTO);
                }
            }
            return fileInfoDTOS;
        } catch (HttpException e) {
            throw new IOException("Failed to list files: ", e);
        }
    }

    @Override
    public void copyToLocal(String remoteFilePath, String localFilePath) throws IOException {
        // The remote path as reported by the service, without scheme, is cut out of each listed
        // Path to get its part relative to the root. With remote /data/in and a listed Path
        // /data/in/x/y.csv, the file is written to <local>//x/y.csv.
        remoteFilePath = StorageUtils.addSchemeIfNotPresent(remoteFilePath, getScheme());
        // The tree copy runs when the remote path is a directory; the local directory is created
        // if missing. Every other case is handled as a single-file copy to
        // localFilePath.
        if (isDirectory(remoteFilePath)) {
            // Created before listing, so an empty remote directory still yields a local directory.
            Files.createDirectories(Paths.get(localFilePath));
            String remoteFilePathWithoutScheme;
            try {
                // The status Path is the remote directory without the scheme, which is what the
                // listing's Path values start with.
                remoteFilePathWithoutScheme = this.dbfsClient.getStatus(remoteFilePath).Path;
            } catch (Exception e) {
                throw new IOException(e);
            }
            List<FileInfoDTO> fileInfoDTOS = new ArrayList<>();
            listFilesRecursively(remoteFilePath, fileInfoDTOS);
            for (FileInfoDTO fileInfoDTO : fileInfoDTOS) {
                byte[] data = readFileToBytes(fileInfoDTO.Path);
                // Empty remote files are skipped in a tree copy and get no local file, whereas the
                // single-file branch below writes one of length zero.
                if (data == null) {
                    continue;
                }
                String absoluteLocalFilePath = String.format("%s/%s", localFilePath, fileInfoDTO.Path.replace(remoteFilePathWithoutScheme, ""));
                File absoluteLocalFile = new File(absoluteLocalFilePath);
                // Intermediate local directories for nested remote files are created as needed.
                if (absoluteLocalFile.getParentFile() != null) {
                    absoluteLocalFile.getParentFile().mkdirs();
                }
                Files.write(Paths.get(absoluteLocalFilePath), data);
            }
        } else {
            File localFile = new File(localFilePath);
            if (localFile.getParentFile() != null) {
                localFile.getParentFile().mkdirs();
            }
            // A missing remote file fails here inside readFileToBytes, after the local parent
            // directories have already been created.
            byte[] data = readFileToBytes(remoteFilePath);
            // An empty remote file is written locally as a zero-length file.
            Files.write(Paths.get(localFilePath), data == null ? new byte[0] : data);
        }
    }
}
