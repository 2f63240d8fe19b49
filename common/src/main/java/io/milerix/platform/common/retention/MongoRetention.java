/*
 * Runs a metadata retention job from the command line for one job id. It loads that job's archival
 * and deletion policy documents and turns each into per-collection queries. Archival policies
 * archive matching documents and then remove them, while deletion policies only remove them. All
 * archival groups run before any deletion group, and after each group its last cleanup time is
 * written back. One run-day timestamp, fixed at construction, is shared by query building,
 * archiving and the watermark, so every step uses the same cutoff.
 */
package io.milerix.platform.common.retention;

import com.google.common.base.Preconditions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.platform.common.exception.IWException;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;

import io.milerix.platform.common.util.RetentionUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoRetention {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoRetention.class.getName());

    private final String jobId;

    private final store storeObject;

    private final List<DBObject> archivalCollectionMetadata;

    private final List<DBObject> deletionCollectionMetadata;

    private final Date executionTimestamp;

    /**
     * Counts policy documents (collection groups), not individual collections.
     */
    private final int numCollections;

    private final int progressFactor;

    MongoRetention(String jobId) {
        this.jobId = jobId;
        this.storeObject = new store("");
        this.archivalCollectionMetadata = RetentionUtil.getArchivalRetentionDocuments(jobId);
        this.deletionCollectionMetadata = RetentionUtil.getDeletionRetentionDocuments(jobId);
        this.numCollections = this.archivalCollectionMetadata.size() + this.deletionCollectionMetadata.size();
        // Splits 90 progress points across groups with integer division, so 7 groups give 12 each;
        // with no groups the value is 0, which also avoids dividing by zero.
        this.progressFactor = numCollections == 0 ? 0 : 90/numCollections;
        // Yields midnight in the JVM's default time zone on the run day, so a run at 14:35 gives
        // 00:00:00.000 of that day.
        final Calendar date = new GregorianCalendar();
        // reset hour, minutes, seconds and millis
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        this.executionTimestamp = date.getTime();
    }

    /**
     * Returns the value of -jobId, or null when the option is absent; DefaultParser throws
     * ParseException for options not defined here.
     */
    private static String getJobIdFromArgs(String[] args) throws ParseException {
        Options options = new Options();
        options.addOption("jobId", true, "Milerix Job Id");
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);
        return cmd.getOptionValue("jobId");
    }

    public static void main(String[] args) throws ParseException {
        // Parsing sits outside the try, so a parse error leaves main without recording a job start
        // or end time.
        String jobId = getJobIdFromArgs(args);
        ProgressUtil progressUtil = new ProgressUtil();
        try {
            progressUtil.updateJobStartTime(jobId);
            // A missing id throws here after the start time is recorded, so it goes through the
            // same catch and finally as any other failure.
            Preconditions.checkNotNull(jobId, "Job ID cannot be null");
            MongoRetention mongoRetention = new MongoRetention(jobId);
            ProgressUtil.addToJobSummary(jobId, "Starting metadata cleanup");
            ProgressUtil.updateProgress(jobId, 10);
            mongoRetention.processArchival();
            mongoRetention.processDeletion();
            ProgressUtil.addToJobSummary(jobId, "Metadata cleanup finished");
            ProgressUtil.updateProgress(jobId, 100);
            progressUtil.updateStatus(jobId, "completed");
        } catch (Exception ex) {
            ProgressUtil.addToJobSummary(jobId, "Metadata cleanup failed");
            progressUtil.updateStatus(jobId, "failed");
            return;
        } finally {
            progressUtil.updateJobEndTime(jobId);
        }
    }

    /**
     * Removes the matches of each collection's query in turn, using only the first key of the
     * inner map; an empty inner map makes get() throw. The group's watermark is written only after
     * all its collections succeed.
     */
    private void processDeletion() {
        deletionCollectionMetadata.forEach(metadata -> {
            String collectionGroupName = (String) metadata.get("collection_group_name");
            try {
                ProgressUtil.addToJobSummary(jobId, String.format("Running deletion policy for collection group %s", collectionGroupName));
                Map<String, Map<String, DBObject>> retentionQueryObjects =
                        RetentionUtil.getIncrementalRetentionQueryObject(metadata, executionTimestamp);

                for (Map.Entry<String, Map<String, DBObject>> retentionQueryObject : retentionQueryObjects.entrySet()) {
                    String collectionName = retentionQueryObject.getKey();
                    Map<String, DBObject> query = retentionQueryObject.getValue();
                    String retentionQueryString = query.keySet().stream().findFirst().get();
                    DBObject retentionQuery = query.get(retentionQueryString);
                    LOGGER.info("Got delete query: {} for collection: {}", retentionQueryString, collectionName);
                    LOGGER.info("Retention Object: {}", retentionQuery);
                    storeObject.remove(collectionName, retentionQuery);
                }
                updateWatermark(collectionGroupName);
                ProgressUtil.addToJobSummary(jobId, String.format("Finished deletion policy for collection group %s", collectionGroupName));
                ProgressUtil.updateProgress(jobId, progressFactor);
            } catch (Throwable ex) {
                LOGGER.error("Error while performing cleanup", ex);
                ProgressUtil.addToJobSummary(jobId, String.format("Failed to complete deletion policy for collection group %s", collectionGroupName));
                throw new IWException("Error while performing cleanup", ex);
            }
        });
    }

    /**
     * Works like deletion, but first archives each collection through executeArchivalCommand with
     * a policy object holding only the metadata's action and action_properties. Removal runs only
     * after that call returns, so nothing is deleted when archiving throws.
     */
    private void processArchival() {
        archivalCollectionMetadata.forEach(metadata -> {
            String collectionGroupName = (String) metadata.get("collection_group_name");
            try {
                ProgressUtil.addToJobSummary(jobId, String.format("Running archival policy for collection group %s", collectionGroupName));
                Map<String, Map<String, DBObject>> retentionQueryObjects =
                        RetentionUtil.getIncrementalRetentionQueryObject(metadata, executionTimestamp);

                for (Map.Entry<String, Map<String, DBObject>> retentionQueryObject : retentionQueryObjects.entrySet()) {
                    String collectionName = retentionQueryObject.getKey();
                    Map<String, DBObject> query = retentionQueryObject.getValue();
                    String retentionQueryString = query.keySet().stream().findFirst().get();
                    DBObject retentionQuery = query.get(retentionQueryString);
                    LOGGER.info("Got archival query: {} for collection: {}", retentionQueryString, collectionName);
                    DBObject retentionPolicy = new BasicDBObject();
                    retentionPolicy.put("action", metadata.get("action"));
                    retentionPolicy.put("action_properties", metadata.get("action_properties"));
                    RetentionUtil.executeArchivalCommand(collectionName, retentionQueryString,
                            executionTimestamp, retentionPolicy);
                    LOGGER.info("Retention query object: {}", retentionQueryObject);
                    storeObject.remove(collectionName, retentionQuery);
                }
                updateWatermark(collectionGroupName);
                ProgressUtil.addToJobSummary(jobId, String.format("Finished archival policy for collection group %s", collectionGroupName));
                ProgressUtil.updateProgress(jobId, progressFactor);
            } catch (Exception ex) {
                LOGGER.error("Error while archiving", ex);
                ProgressUtil.addToJobSummary(jobId, String.format("Failed to complete archival policy for collection group %s", collectionGroupName));
                throw new IWException("Error while performing archival", ex);
            }
        });
    }

    /**
     * Matches the policy document whose policies array has an element with this
     * collection_group_name. MongoDB's positional $ then points last_cleanup_at at that matched
     * array element.
     */
    private void updateWatermark(String collectionGroupName) {
        DBObject updateObject = new BasicDBObject();
        DBObject query = new BasicDBObject();
        DBObject queryBody = new BasicDBObject();
        DBObject querySearchBody = new BasicDBObject();
        querySearchBody.put("collection_group_name", collectionGroupName);
        queryBody.put("$elemMatch", querySearchBody);
        query.put("policies", queryBody);
        updateObject.put("policies.$.last_cleanup_at", executionTimestamp);
        LOGGER.info("Updating watermark for group: {}", collectionGroupName);
        store.set("metadata_cleanup_policies", updateObject, query);
    }
}
