/*
 * Routes DBFS requests through DatabricksUtil.retry so that DBFSUtil's status checks, chunked
 * reads, handle-based uploads, listing, delete and move are each retried one request at a time.
 * Value-returning calls cast the retry result back to their own type, and the second argument to
 * retry is null in every call here.
 */
package io.milerix.platform.job.dispatcher.core.util.databricks;

import com.level11data.databricks.client.DbfsClient;
import com.level11data.databricks.client.HttpException;
import com.level11data.databricks.client.entities.dbfs.AddBlockRequestDTO;
import com.level11data.databricks.client.entities.dbfs.CloseRequestDTO;
import com.level11data.databricks.client.entities.dbfs.CreateRequestDTO;
import com.level11data.databricks.client.entities.dbfs.DbfsDeleteRequestDTO;
import com.level11data.databricks.client.entities.dbfs.DbfsListResponseDTO;
import com.level11data.databricks.client.entities.dbfs.FileInfoDTO;
import com.level11data.databricks.client.entities.dbfs.PutRequestDTO;
import com.level11data.databricks.client.entities.dbfs.ReadResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;

/**
 * Wraps each overridden DbfsClient call in DatabricksUtil.retry, so DBFSUtil gets retries without
 * changing its call sites. Methods not overridden here go straight to the base client.
 */
public class RetryableDBFSClient extends DbfsClient {

    /**
     * The session holds the workspace URL and token that DBFSUtil builds from the compute or
     * storage model, and it is handed unchanged to the base client.
     */
    public RetryableDBFSClient(WorkspaceSession workspaceSession) {
        super(workspaceSession);
    }

    @Override
    public FileInfoDTO getStatus(String path) throws HttpException {
        // DatabricksUtil.retry returns the task's result; each cast restates its type.
        return (FileInfoDTO) DatabricksUtil.retry(task -> super.getStatus(path), null);
    }

    /**
     * The returned handle is what DBFSUtil passes to every addBlock and close of that upload.
     */
    @Override
    public long create(CreateRequestDTO createRequestDTO) throws HttpException {
        // Cast to Long and then unboxed. A null result would throw NullPointerException here.
        return (Long) DatabricksUtil.retry(task -> super.create(createRequestDTO), null);
    }

    @Override
    public void close(CloseRequestDTO closeRequestDTO) throws HttpException {
        // Void calls return null so that they fit the value-returning task that retry expects.
        DatabricksUtil.retry(task -> {
            super.close(closeRequestDTO);
            return null;
        }, null);
    }

    /**
     * Each block append is retried on its own, so a retry stays within the one open handle instead
     * of restarting the whole upload.
     */
    @Override
    public void addBlock(AddBlockRequestDTO addBlockRequestDTO) throws HttpException {
        DatabricksUtil.retry(task -> {
            super.addBlock(addBlockRequestDTO);
            return null;
        }, null);
    }

    @Override
    public void put(PutRequestDTO putRequestDTO) throws HttpException {
        DatabricksUtil.retry(task -> {
            super.put(putRequestDTO);
            return null;
        }, null);
    }

    /**
     * DBFSUtil also reaches this through abandonUpload, after closing a failed upload's handle.
     */
    @Override
    public void delete(DbfsDeleteRequestDTO dbfsDeleteRequestDTO) throws HttpException {
        DatabricksUtil.retry(task -> {
            super.delete(dbfsDeleteRequestDTO);
            return null;
        }, null);
    }

    /**
     * listFilesRecursively calls this once for each directory it descends into, and each of those
     * requests is retried separately.
     */
    @Override
    public DbfsListResponseDTO list(String path) throws HttpException {
        return (DbfsListResponseDTO) DatabricksUtil.retry(task -> super.list(path), null);
    }

    @Override
    public void mkdirs(String path) throws HttpException {
        DatabricksUtil.retry(task -> {
            super.mkdirs(path);
            return null;
        }, null);
    }

    @Override
    public void move(String sourcePath, String destinationPath) throws HttpException {
        DatabricksUtil.retry(task -> {
            super.move(sourcePath, destinationPath);
            return null;
        }, null);
    }

    /**
     * Path, offset and length are captured unchanged in the lambda, so every retry asks for the
     * same range.
     */
    @Override
    public ReadResponseDTO read(String path, long offset, long length) throws HttpException {
        return (ReadResponseDTO) DatabricksUtil.retry(task -> super.read(path, offset, length), null);
    }

    /**
     * DBFSUtil's read loop calls this with its running offset; a retried call rereads that same
     * offset, so the loop's BytesRead total stays in step.
     */
    @Override
    public ReadResponseDTO read(String path, long offset) throws HttpException {
        return (ReadResponseDTO) DatabricksUtil.retry(task -> super.read(path, offset), null);
    }
}
