// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client;

import com.level11data.databricks.client.entities.dbfs.AddBlockRequestDTO;
import com.level11data.databricks.client.entities.dbfs.CloseRequestDTO;
import com.level11data.databricks.client.entities.dbfs.CreateRequestDTO;
import com.level11data.databricks.client.entities.dbfs.DbfsDeleteRequestDTO;
import com.level11data.databricks.client.entities.dbfs.DbfsListResponseDTO;
import com.level11data.databricks.client.entities.dbfs.FileInfoDTO;
import com.level11data.databricks.client.entities.dbfs.PutRequestDTO;
import com.level11data.databricks.client.entities.dbfs.ReadResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * DBFS API 2.0: status, list, read, streaming upload (create, add-block, close), put, mkdirs, move, delete.
 */
public class DbfsClient extends AbstractDatabricksClient {
    private static final String DBFS = "/api/2.0/dbfs";

    public DbfsClient(WorkspaceSession session) {
        super(session);
    }

    public FileInfoDTO getStatus(String path) throws HttpException {
        return get(DBFS + "/get-status", "path", path, FileInfoDTO.class);
    }

    public DbfsListResponseDTO list(String path) throws HttpException {
        return get(DBFS + "/list", "path", path, DbfsListResponseDTO.class);
    }

    /**
     * Reads from offset as much as the server gives at once.
     */
    public ReadResponseDTO read(String path, long offset) throws HttpException {
        return read(path, offset, -1);
    }

    /**
     * Reads up to length bytes from offset (no length parameter when length is negative).
     */
    public ReadResponseDTO read(String path, long offset, long length) throws HttpException {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("path", path);
        query.put("offset", offset);
        if (length >= 0) {
            query.put("length", length);
        }
        Response response = call(() -> Session.getRequestBuilder(DBFS + "/read", query).get());
        return read(response, ReadResponseDTO.class);
    }

    /**
     * @return the handle of the new stream
     */
    public long create(CreateRequestDTO request) throws HttpException {
        return post(DBFS + "/create", request, CloseRequestDTO.class).Handle;
    }

    public void addBlock(AddBlockRequestDTO request) throws HttpException {
        post(DBFS + "/add-block", request, null);
    }

    public void close(CloseRequestDTO request) throws HttpException {
        post(DBFS + "/close", request, null);
    }

    public void put(PutRequestDTO request) throws HttpException {
        post(DBFS + "/put", request, null);
    }

    public void mkdirs(String path) throws HttpException {
        post(DBFS + "/mkdirs", pathOnly(path), null);
    }

    public void move(String sourcePath, String destinationPath) throws HttpException {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("source_path", sourcePath);
        body.put("destination_path", destinationPath);
        post(DBFS + "/move", body, null);
    }

    public void delete(DbfsDeleteRequestDTO request) throws HttpException {
        post(DBFS + "/delete", request, null);
    }

    private static Map<String, String> pathOnly(String path) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("path", path);
        return body;
    }
}
