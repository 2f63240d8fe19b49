/*
 * Reads retention policies from a job document in the metadata store and turns them into date
 * cutoff queries and compressed archive files. Policies come from the job's params.policies list
 * and are split into archive and delete sets by their action field. For each collection in a
 * policy's collection group, getIncrementalRetentionQueryObject builds a query on that
 * collection's watermark field, both as text for mongoexport and as a query object.
 * executeArchivalCommand exports the matching documents into a dated folder, compresses the folder
 * into a tar.gz beside it and then deletes the folder.
 */
package io.milerix.platform.common.util;

import com.google.common.base.Preconditions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.platform.common.config.IWConf;
import milerix.tools.mongodb.store;
import io.milerix.platform.common.encryption.EncryptionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetentionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(RetentionUtil.class.getName());

    /**
     * A jobId that is not a valid ObjectId string throws IllegalArgumentException. A missing job,
     * params or policies entry throws NullPointerException carrying the given message.
     */
    private static List<DBObject> getRetentionDocumentsFromJob(String jobId)
    {
        BasicDBObject searchObject = new BasicDBObject();
        searchObject.put("_id", new ObjectId(jobId));
        DBObject job = store.findOne("jobs", searchObject);
        Preconditions.checkNotNull(job, String.format("Unable to find job with id: %s", jobId));
        DBObject params = (DBObject) job.get("params");
        Preconditions.checkNotNull(params, String.format("Parameters field in job object with id: %s cannot be null", jobId));
        // The cast is not checked, so a wrong element type shows up only when an element is used.
        List<DBObject> policies = (List<DBObject>) params.get("policies");
        Preconditions.checkNotNull(policies, String.format("Policies field in job object with id: %s cannot be null", jobId));
        return policies;
    }

    public static List<DBObject> getArchivalRetentionDocuments(String jobId)
    {
        // The match ignores case, so "Archive" also counts; a policy with no action field throws
        // NullPointerException inside the filter.
        return getRetentionDocumentsFromJob(jobId)
                .stream()
                .filter(dbObject -> ((String) dbObject.get("action")).equalsIgnoreCase("archive"))
                .collect(Collectors.toList());
    }

    public static List<DBObject> getDeletionRetentionDocuments(String jobId)
    {
        return getRetentionDocumentsFromJob(jobId)
                .stream()
                .filter(dbObject -> ((String) dbObject.get("action")).equalsIgnoreCase("delete"))
                .collect(Collectors.toList());
    }

    /**
     * Returns a map from each collection name to a single-entry map whose key is the query text
     * and whose value is the matching query object.
     */
    public static Map<String, Map<String, DBObject>> getIncrementalRetentionQueryObject(DBObject retentionCollectionDetails, Date currentTimestamp)
    {
        String collectionGroupName = (String) retentionCollectionDetails.get("collection_group_name");
        // A group name with no mapping gives null here, and the loop below then throws
        // NullPointerException.
        List<String> collections = Constants.COLLECTION_GROUP_TO_COLLECTION_MAP.get(collectionGroupName);
        Map<String, Map<String, DBObject>> queryObjectMap = new HashMap<>();
        //Both a string query (for mongoexport) and an equivalent query object are built per collection
        for (String collectionName : collections)
        {
            String watermarkKey = Constants.MONGO_COLLECTIONS_LOW_WATERMARK_KEYS.get(collectionName);
            Preconditions.checkNotNull(watermarkKey, String.format("Watermark key not found for collection: %s" , collectionName));
            Preconditions.checkNotNull(retentionCollectionDetails.get("retention_period_in_days"), String.format("Unable to retrieve io.milerix.platform.common.retention period for collection: %s", collectionName));

            // The value must be stored as an Integer; a Long or Double in the document throws
            // ClassCastException.
            int rententionPeriod = (int) retentionCollectionDetails.get("retention_period_in_days");
            // The cutoff is now minus days × 86 400 000 ms, and the 1000L makes the product a
            // long. Example: now = 10 000 000 000 ms with 1 day gives {field: {$lt: new
            // Date(9913600000)}}.
            String stringQuery = String.format("{%s: {$lt: new Date(%s)}}", watermarkKey, (new Date(currentTimestamp.getTime() - (rententionPeriod * 24 * 3600 * 1000L))).getTime());

            DBObject queryObject = new BasicDBObject();
            // Uses the same cutoff as the text form, so both select documents whose watermark is
            // older than the retention period.
            queryObject.put(watermarkKey, new BasicDBObject("$lt",  new Date(currentTimestamp.getTime() - (rententionPeriod * 24 * 3600 * 1000L))));

            Map<String, DBObject> query = new HashMap<>();
            query.put(stringQuery, queryObject);

            queryObjectMap.put(collectionName, query);
        }
        return queryObjectMap;
    }

    public static void createFolderRecursively(String path) throws IOException {
        // Creates any missing parent folders and does nothing if the folder already exists; it
        // throws IOException if a file is in the way.
        FileUtils.forceMkdir(new File(path));
    }

    /**
     * Path layout is <archival_path>/<dd-MM-yyyy>/<collection>/<collection>.json, for example
     * /data/arch/<day>/jobs/jobs.json. It is called once while building the command and again
     * after the export, and both calls give the same path for the same timestamp because creating
     * the folder again is harmless.
     */
    private static String createAndGetArchivalPath(String collectionName, DBObject retentionPolicy, Date currentTimestamp) throws IOException {

        Preconditions.checkNotNull(collectionName, "Collection name cannot be null");
        Preconditions.checkState(((String) retentionPolicy.get("action")).equalsIgnoreCase("archive"), "Retention policy type is not set to archive mode");
        DBObject actionProperties = (DBObject) retentionPolicy.get("action_properties");
        Preconditions.checkNotNull(retentionPolicy.get("action_properties"), "Action properties cannot be null");
        String archivalPath = (String) actionProperties.get("archival_path");
        Preconditions.checkNotNull(archivalPath, "Archival path cannot be null");

        // The date uses the JVM's default time zone, so the folder name follows the server's local
        // day.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        String archivalPathWithDate = Paths.get(archivalPath, formatter.format(currentTimestamp), collectionName).toAbsolutePath().toString();
        createFolderRecursively(archivalPathWithDate);
        return Paths.get(archivalPathWithDate, String.format("%s.json", collectionName)).toAbsolutePath().toString();
    }

    private static String getArchivalCommand(String collectionName, String incrementalRetentionQuery, Date currentTimestamp, DBObject retentionPolicy) throws IOException {
        StringBuilder archivalCommand = new StringBuilder();
        String metaDBUserName = IWConf.getStaticConf().getString("metadbUserName");
        String metaDBPassword = EncryptionUtil.getMetadbPassword();
        String metaDBName = IWConf.getStaticConf().getString("metadbName");

        // Every argument, including the query text with its spaces and braces, is single-quoted so
        // the shell passes each one as a single word.
        archivalCommand.append(String.format("mongoexport -u %s -p %s -d %s -c %s -q %s -o %s"
                , shellQuote(metaDBUserName), shellQuote(metaDBPassword), shellQuote(metaDBName), shellQuote(collectionName), shellQuote(incrementalRetentionQuery), shellQuote(createAndGetArchivalPath(collectionName, retentionPolicy, currentTimestamp))));

        return archivalCommand.toString();
    }

    private static String shellQuote(String value) {
        // Each embedded ' becomes '"'"', which closes the quote, adds a quote inside double quotes
        // and reopens it; a'b becomes 'a'"'"'b', and null becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }

    private static void compressFile(String filePath) throws IOException, InterruptedException {
        // The archive is named after the collection folder and sits beside it, so .../<day>/jobs
        // becomes .../<day>/jobs.tar.gz.
        String compressedFilePath = String.format("%s.tar.gz", FilenameUtils.getFullPathNoEndSeparator(filePath));
        if (new File(compressedFilePath).exists()) {
            //An existing archive means the job already ran today, so archival is skipped
            LOGGER.info("Job ran today will skip archival");
            LOGGER.info("Path: {} already exists. Cannot compress", compressedFilePath);
            return;
        }
        // -C with "." stores the folder's contents under relative paths rather than absolute ones.
        String archivalCommand = String.format("tar -czf %s -C %s .", shellQuote(compressedFilePath), shellQuote(FilenameUtils.getFullPathNoEndSeparator(filePath)));
        LOGGER.info("Archival command: {}" , archivalCommand);
        CommonsUtil.executeShellCommand(archivalCommand);
    }

    public static void executeArchivalCommand(String collectionName, String incrementalRetentionQuery, Date currentTimestamp, DBObject retentionPolicy) throws IOException, InterruptedException {

        // The export has to run first, because the check below relies on mongoexport having
        // written the file.
        CommonsUtil.executeShellCommand(getArchivalCommand(collectionName, incrementalRetentionQuery, currentTimestamp, retentionPolicy));
        String archivalPath = createAndGetArchivalPath(collectionName, retentionPolicy, currentTimestamp);
        // If the file is missing, the method returns before compressing or deleting anything.
        if (!Files.exists(Paths.get(archivalPath)))
        {
            LOGGER.error("File: {} does not exist. Ensure that the mongo export command executed successfully and there is data between the specified date range", archivalPath);
            return;
        }
        compressFile(archivalPath);
        // The dated collection folder is removed after compressFile returns, including when an
        // existing archive made it skip compression.
        FileUtils.deleteDirectory(new File(FilenameUtils.getFullPathNoEndSeparator(archivalPath)));
    }
}
