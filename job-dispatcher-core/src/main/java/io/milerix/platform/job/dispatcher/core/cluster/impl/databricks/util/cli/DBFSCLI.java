/*
 * Moves files between the local file system and Databricks DBFS, and deletes or recreates DBFS
 * paths, either from Java callers or from the command line through main. Each public operation
 * uses one DbfsClient that the constructors build in init, and each remote call is wrapped in
 * DatabricksUtil.retry. Directory copies first gather the regular files to move, by walking the
 * local tree or by listing DBFS recursively. They then transfer each file and record its path as a
 * success or an error in a CopyFilesResponse. Depending on the method, a remote failure is logged,
 * turned into a runtime error through handleException, or reported as a false return.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.cli;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.level11data.databricks.client.DbfsClient;
import com.level11data.databricks.client.HttpException;
import com.level11data.databricks.client.entities.dbfs.DbfsDeleteRequestDTO;
import com.level11data.databricks.client.entities.dbfs.DbfsListResponseDTO;
import com.level11data.databricks.client.entities.dbfs.FileInfoDTO;
import com.level11data.databricks.client.entities.dbfs.PutRequestDTO;
import com.level11data.databricks.client.entities.dbfs.ReadResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksClusterConnectionConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeConnectionModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBFSCLI {

    private static final Logger log = LoggerFactory.getLogger(DBFSCLI.class);

    /**
     * Option names double as the keys that main reads back with getOptionValue, so renaming one
     * also changes the command-line flag.
     */
    private static final String OPERATION = "operation";
    private static final String LOCALPATH = "localPath";
    private static final String DBFSPATH = "dbfsPath";
    private static final String DBFS_HOST = "dbfsHost";
    private static final String DBFS_TOKEN = "dbfsToken";


    /**
     * Set once by a constructor and read only by init, which builds the workspace session from it.
     */
    private DatabricksClusterConnectionConfiguration connectionConf;
    /**
     * Created in init and shared by every DBFS operation; a constructor that returns normally has
     * always assigned it, because init rethrows any failure.
     */
    private DbfsClient dbfsClient;

    /**
     * Builds a connection model from the raw host and token, derives the configuration from it,
     * then creates the client.
     */
    public DBFSCLI(String dbfsHost, String dbfsToken) {
        Preconditions.checkNotNull(dbfsHost, "Databricks host url cannot be null");
        Preconditions.checkNotNull(dbfsToken, "Databricks token cannot be null");

        DatabricksComputeConnectionModel computeConnectionModel = new DatabricksComputeConnectionModel();
        computeConnectionModel.setDbToken(dbfsToken);
        computeConnectionModel.setDbUrl(dbfsHost);
        this.connectionConf = (new DatabricksClusterConnectionConfiguration(computeConnectionModel)).build();
        this.init();
    }

    public DBFSCLI(DatabricksClusterConnectionConfiguration connectionConf) {
        Preconditions.checkNotNull(connectionConf, "Databricks connection conf cannot be null");
        this.connectionConf = connectionConf;
        this.init();
    }

    private void init() {
        try {
            log.info("Initializing dbfs client ...");
            WorkspaceSession session = new WorkspaceSession(this.connectionConf.getClientConfiguration());
            this.dbfsClient = new DbfsClient(session);
        }catch (Exception e){
            log.error("Failed to initialize dbfs client", e);
            // Throwables.propagate rethrows the failure unchecked, so construction fails instead
            // of leaving dbfsClient null.
            Throwables.propagate(e);
        }
    }

    public boolean checkFileExists(String dbfsPath) {
        try {
            DatabricksUtil.retry(d -> {
                this.dbfsClient.getStatus(dbfsPath);
                return null;
            }, null);
        }catch (Exception e){
            // Existence is decided from the error text: a status-lookup failure whose message
            // contains "404" means absent. Any other failure goes to handleException, which always
            // throws, so true is returned only when the lookup succeeds.
            if(e.getMessage().contains("404"))
                return false;
            else
                handleException(e);
        }
        return true;
    }

    /**
     * Copies files from local to dbfs. If localPath is a directory, tries to Copy all the files under the localPath to the dbfsPath directory
     * @param localPath
     * @param dbfsPath
     * @throws IOException
     */
    public CopyFilesResponse copyFilesToDbfs(String localPath, String dbfsPath) throws IOException {
        Preconditions.checkNotNull(localPath, "local file path cannot be null");
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");

        log.info("Copying files from local://{} to dbfs://{}", localPath, dbfsPath);
        CopyFilesResponse copyFilesResponse = new CopyFilesResponse();

        File localFile = new File(localPath);
        // For a single file the parent directory is the prefix swapped out, so dbfsPath acts as
        // the target directory: /tmp/job/app.jar with dbfsPath /jobs/lib becomes
        // /jobs/lib/app.jar.
        if(localFile.isFile()){
            log.debug("Local path is a file");
            String absoluteDbfsPath = getDbfsFilePath(localFile.getAbsolutePath(), localFile.getAbsoluteFile().getParent(), dbfsPath);
            // uploadFile reports failure by returning false rather than throwing, and that flag
            // decides which list the path joins.
            boolean copyFlag = DatabricksUtil.retry(up -> uploadFile(localPath, absoluteDbfsPath, true), null);
            if(copyFlag)
                copyFilesResponse.addSuccess(localPath);
            else
                copyFilesResponse.addError(localPath);
        }else {
            log.info("Local path is a directory. Recursively uploading all the files");
            // A localPath that is neither an existing file nor a directory reaches Files.walk,
            // which throws an IOException out of this method. Files.walk yields the root and every
            // nested entry, and the filter keeps regular files only, so directories exist in DBFS
            // only as parts of their files' paths.
            try (Stream<Path> walked = Files.walk(Paths.get(localPath))) {
            walked.filter(path -> Files.isRegularFile(path)).forEach(p -> {
                log.info("Uploading file: {}", p.toAbsolutePath());
                // Both the walked path and localPath are made absolute before the replace.
                String absoluteDbfsPath = getDbfsFilePath(p.toAbsolutePath().toString(), localFile.getAbsolutePath(), dbfsPath);
                // Example: localPath /tmp/job and dbfsPath /jobs/run map /tmp/job/conf/a.yml to
                // /jobs/run/conf/a.yml, keeping the subdirectory layout.
                boolean copyFlag = DatabricksUtil.retry(up -> uploadFile(p.toAbsolutePath().toString(), absoluteDbfsPath, true), null);
                if(copyFlag)
                    copyFilesResponse.addSuccess(p.toString());
                else
                    copyFilesResponse.addError(p.toString());
            });
            }
        }
        return copyFilesResponse;
    }

    public CopyFilesResponse copyFilesFromDbfs(String dbfsPath, String localPath){
        Preconditions.checkNotNull(localPath, "local file path cannot be null");
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");
        log.info("Copying files from dbfs://{} to local://{}", dbfsPath, localPath);
        // The whole DBFS tree is listed before any download. A listing failure therefore throws
        // through handleException before anything is written locally, while a single failed
        // download is only recorded as an error.
        List<FileInfoDTO> fileInfoDTOS = Lists.newArrayList();
        copyFileFromDbfsHelper(dbfsPath, fileInfoDTOS);
        CopyFilesResponse copyFilesResponse = new CopyFilesResponse();
        fileInfoDTOS.forEach(fileInfoDTO -> {
            // The local path keeps each file's position below dbfsPath: with dbfsPath /jobs/out/
            // and localPath /data, /jobs/out/p/part-0 becomes /data/p/part-0. String.replace
            // removes every occurrence of dbfsPath, not only the leading one.
            String thisLocalPath = String.format("%s/%s", localPath, fileInfoDTO.Path.replace(dbfsPath, ""));
            // The size from the listing bounds the chunked read, so no extra status call is made
            // for each file.
            boolean copyFlag = DatabricksUtil.retry(down -> downloadFile(fileInfoDTO.Path, thisLocalPath, fileInfoDTO.FileSize), null);
            if (copyFlag)
                copyFilesResponse.addSuccess(fileInfoDTO.Path);
            else
                copyFilesResponse.addError(fileInfoDTO.Path);
        });
        return copyFilesResponse;
    }

    /**
     * Recursively collects all the files under the dbfs path
     * @param dbfsPath
     * @param fileInfoDTOS
     */
    private void copyFileFromDbfsHelper(String dbfsPath, List<FileInfoDTO> fileInfoDTOS){
        DbfsListResponseDTO dbfsListResponseDTO = listDbfsFiles(dbfsPath);
        // Depth-first: a directory entry triggers a nested listing, so the list holds only files,
        // in listing order.
        for(FileInfoDTO fileInfoDTO : dbfsListResponseDTO.Files){
            if(fileInfoDTO.IsDir)
                copyFileFromDbfsHelper(fileInfoDTO.Path, fileInfoDTOS);
            else
                fileInfoDTOS.add(fileInfoDTO);
        }
    }

    /**
     * Clean the specified dbfs path
     * @param dbfsPath
     */
    public void cleanDbfsDir(String dbfsPath){
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");
        // Deletion is recursive and runs before mkdirs, leaving an empty directory. Both steps log
        // and swallow their own failures, so this method gives no signal if either one fails.
        deleteFilesFromDbfs(dbfsPath);
        createDbfsDir(dbfsPath);
    }

    /**
     * Delete the dbfs files
     * @param dbfsPath
     */
    public void deleteFilesFromDbfs(String dbfsPath){
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");
        log.info("Deleting files at dbfs://{}", dbfsPath);
        deleteDbfsFile(dbfsPath, true);
    }

    /**
     * Get dbfsPath for a local file path when uploading files to dbfs. This way it can prepare
     * the necessary path in dbfs creation while uploading recursive directories
     * @param filePath
     * @param localPrefix
     * @param dbfsPrefix
     * @return
     */
    private String getDbfsFilePath(String filePath, String localPrefix, String dbfsPrefix){
        // String.replace swaps every occurrence of localPrefix, so the mapping relies on the
        // prefix appearing only at the start of filePath.
        return filePath.replace(localPrefix, dbfsPrefix);
    }


    /* ---------------------------- DBFS utility methods -------------------------------------*/

    private DbfsListResponseDTO listDbfsFiles(String dbfsPath){
        try {
            return DatabricksUtil.retry(l -> this.dbfsClient.list(dbfsPath), null);
        } catch (Exception e) {
            log.error("Failed to get list of dbfs files {}", dbfsPath, e);
            handleException(e);
            // handleException always throws, so this null return is never reached; it only
            // satisfies the compiler.
            return null;
        }
    }


    public boolean downloadFile(String dbfsPath, String localPath){
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");
        Preconditions.checkNotNull(localPath, "local file path cannot be null");

        // The status lookup supplies the file size for the chunked download. A null status yields
        // false, while a failed lookup throws from handleException.
        FileInfoDTO fileInfoDTO = getDbfsFileInfo(dbfsPath);
        if(fileInfoDTO != null)
            return downloadFile(dbfsPath, localPath, fileInfoDTO.FileSize);
        return false;
    }

    /**
     * Download a file from dbfsPath to localPath. Creates the local path if directory doesn't exists
     * @param dbfsPath
     * @param localPath
     * @param dbfsFileSize
     * @return
     */
    private boolean downloadFile(String dbfsPath, String localPath, long dbfsFileSize){
        log.info("Copying file from dbfs://{} to local://{}", dbfsPath, localPath);
        try{
            File localFile = new File(localPath);
            // A bare file name has no parent, so directories are created only when the path names
            // one; mkdirs leaves existing directories in place.
            if(localFile.getParentFile() != null)
                localFile.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(localFile)) {
            long offset = 0;

            /* Reads the file chunk by chunk, each chunk comes base64 encoded */
            while(offset < dbfsFileSize){
                // The current offset is handed to retry as its argument, so a retried call rereads
                // the same chunk instead of skipping ahead.
                ReadResponseDTO readResponseDTO = DatabricksUtil.retry(readOffset -> this.dbfsClient.read(dbfsPath, (long) readOffset), offset);
                os.write(Base64.decodeBase64(readResponseDTO.data));
                os.flush();
                // The offset advances by the byte count the server reports, not by the decoded
                // length, and the loop ends once it reaches the size passed in.
                offset += readResponseDTO.BytesRead;
            }
            }
            log.info("Successfully copied file dbfs://{} to local://{}", dbfsPath, localPath);
            return true;
        }catch (Exception e){
            // Any failure, including one partway through the chunks, yields false; a partly
            // written local file is left on disk.
            log.error("Failed to copy dbfs://{} to local://{}", dbfsPath, localPath, e);
            return false;
        }
    }

    private FileInfoDTO getDbfsFileInfo(String dbfsPath){
        try {
            // An exception from the status call becomes a runtime error through handleException,
            // so only a null result from retry reaches the caller as null.
            return DatabricksUtil.retry(st -> this.dbfsClient.getStatus(dbfsPath), null);
        } catch (Exception e) {
            log.error("Failed to get file status of dbfs://{}", dbfsPath, e);
            handleException(e);
            return null;
        }
    }

    public FileStatusResponse getDbfsFileStatus(String dbfsPath){
        return getFileStatusResponse(getDbfsFileInfo(dbfsPath));
    }

    private FileStatusResponse getFileStatusResponse(FileInfoDTO fileInfoDTO){
        // A null status passes through as null rather than as an empty response.
        if(fileInfoDTO == null)
            return null;
        return new FileStatusResponse(fileInfoDTO.Path, fileInfoDTO.IsDir, fileInfoDTO.FileSize);
    }

    public void deleteDbfsFile(String dbfsPath, boolean recursive){
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");

        // recursive is forwarded as the request flag, which lets a non-empty directory be removed.
        // Failures are only logged, so a rejected delete never reaches the caller.
        try {
            DbfsDeleteRequestDTO dbfsDeleteRequestDTO = new DbfsDeleteRequestDTO();
            dbfsDeleteRequestDTO.Path = dbfsPath;
            dbfsDeleteRequestDTO.Recursive = recursive;

            DatabricksUtil.retry(d -> {
                this.dbfsClient.delete(dbfsDeleteRequestDTO);
                return null;
            }, null);

            log.info("Successfully deleted dbfs://{}", dbfsPath);
        } catch (Exception e) {
            log.error("Failed to delete dbfs://{}", dbfsPath, e);
        }
    }

    public void createDbfsDir(String dbfsPath){
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");

        // As with delete, a failed mkdirs is logged and swallowed.
        try {
            DatabricksUtil.retry(d -> {
                this.dbfsClient.mkdirs(dbfsPath);
                return null;
            }, null);
            log.info("Successfully created directory dbfs://{}", dbfsPath);
        } catch (Exception e) {
            log.error("Failed to create directory dbfs://{}", dbfsPath, e);
        }
    }

    public boolean uploadFile(String localPath, String dbfsPath, boolean overwrite) {
        Preconditions.checkNotNull(dbfsPath, "dbfs file path cannot be null");
        Preconditions.checkNotNull(localPath, "local file path cannot be null");

        try {
            // The whole local file is read into memory and sent as a single put request.
            PutRequestDTO putRequestDTO = new PutRequestDTO();
            putRequestDTO.Path = dbfsPath;
            // dbfs/put takes the file's bytes, base64-encoded, as its contents
            putRequestDTO.Contents = Base64.encodeBase64String(Files.readAllBytes(Paths.get(localPath)));
            putRequestDTO.Overwrite = overwrite;

            // The request is built once outside the retry, so every attempt resends the same
            // encoded contents.
            DatabricksUtil.retry(d -> {
                this.dbfsClient.put(putRequestDTO);
                return null;
            }, null);
            log.info("Successfully uploaded file local://{} to dbfs://{}", localPath, dbfsPath);
            return true;
        } catch (Exception e) {
            // Any failure, whether reading the local file or sending the put, becomes a false
            // return.
            log.error("Failed to upload {}", localPath.toString(), e);
            return false;
        }
    }

    public static void main(String[] args){
        CommandLineParser parser = new GnuParser();
        Options options = new Options();
        addCmdLineOptions(options);

        try{
            // Parsing enforces the options marked required, so a missing operation, dbfsPath, host
            // or token raises ParseException and prints the usage text. Only localPath is
            // optional, and the copy operations check it by hand.
            CommandLine parse = parser.parse(options, args);
            String operation = parse.getOptionValue(OPERATION);
            String localPath = parse.getOptionValue(LOCALPATH);
            String dbfsPath = parse.getOptionValue(DBFSPATH);
            String dbfsToken = parse.getOptionValue(DBFS_TOKEN);
            String dbfsHost = parse.getOptionValue(DBFS_HOST);


            // The client is built before the operation is checked, so a bad host or token fails
            // here even for an unknown operation.
            DBFSCLI dbfscli = new DBFSCLI(dbfsHost, dbfsToken);
            if(operation.equals("copyToDbfs")) {
                if(localPath == null || dbfsPath == null)
                    throw new ParseException("localPath or dbfsPath not provided.");
                dbfscli.copyFilesToDbfs(localPath, dbfsPath);
            }else if(operation.equals("copyFromDbfs")){
                if(localPath == null || dbfsPath == null)
                    throw new ParseException("localPath or dbfsPath not provided.");
                dbfscli.copyFilesFromDbfs(dbfsPath, localPath);
            }else if(operation.equals("delete")){
                dbfscli.deleteFilesFromDbfs(dbfsPath);
            } else if(operation.equals("clean")){
                dbfscli.cleanDbfsDir(dbfsPath);
            } else
                throw new ParseException("Invalid operation flag. Possible options are [copyToDbfs|copyFromDbfs|delete|clean]");

        } catch (ParseException e) {
            log.error("Error while parsing job parameters, Error: {}", e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("milerix.io dbfs util", options);
        }catch (Exception e){
            // Other failures, such as runtime errors from handleException, are only logged, and
            // main sets no exit status.
            log.error("Error: ", e);
        }
    }

    /**
     * Always throws. For an HttpException, "401" or "403" in the message maps to a fixed text;
     * otherwise the text after the first colon is parsed as JSON and its "message" field becomes
     * the error. Example: "...: {"message":"no such file"}" gives "no such file". Without a colon,
     * indexOf returns -1 and the whole message is parsed; text that is not JSON falls back to the
     * full message.
     */
    private void handleException(Exception e) throws RuntimeException {
        log.error("ERROR", e);
        if (e instanceof HttpException) {
            if (e.getMessage().contains("401")) {
                throw new RuntimeException("Not Authenticated. Invalid dbfs token");
            } else if (e.getMessage().contains("403")) {
                throw new RuntimeException("Not authorized. Invalid dbfs token");
            } else {
                String body = e.getMessage().substring(e.getMessage().indexOf(":") + 1, e.getMessage().length());
                JSONParser parser = new JSONParser();
                try {
                    JSONObject json = (JSONObject) parser.parse(body);
                    throw new RuntimeException((String) json.get("message"));
                } catch (org.json.simple.parser.ParseException e1) {
                    throw new RuntimeException(e.getMessage());

                }
            }
        } else
            throw new RuntimeException(e.getMessage());
    }

    private static void addCmdLineOptions(Options options){
        // OptionBuilder keeps its settings in static state that create() consumes and resets. Each
        // option's calls must therefore run in sequence, directly before its own create call.
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(OPERATION);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(true);
        OptionBuilder.withDescription("operation flag [copyToDbfs|copyFromDbfs|delete|clean]");
        Option opsOpt = OptionBuilder.create(OPERATION);

        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(LOCALPATH);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("local file path");
        Option localPathOpt = OptionBuilder.create(LOCALPATH);

        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(DBFSPATH);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(true);
        OptionBuilder.withDescription("dbfs file path");
        Option dbfsPathOpt = OptionBuilder.create(DBFSPATH);

        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(DBFS_TOKEN);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(true);
        OptionBuilder.withDescription("dbfs access dbfsToken");
        Option dbfsTokenOpt = OptionBuilder.create(DBFS_TOKEN);

        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(DBFS_HOST);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(true);
        OptionBuilder.withDescription("dbfs dbfsHost");
        Option dbfsHostOpt = OptionBuilder.create(DBFS_HOST);

        options.addOption(opsOpt);
        options.addOption(localPathOpt);
        options.addOption(dbfsHostOpt);
        options.addOption(dbfsPathOpt);
        options.addOption(dbfsTokenOpt);
    }
}
