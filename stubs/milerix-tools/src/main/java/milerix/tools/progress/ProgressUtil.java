package milerix.tools.progress;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import java.util.Date;

import org.bson.types.ObjectId;

/**
 * Stand-in for the maker's tools library (not served anywhere): records a job's progress in the
 * MetaDB jobs collection and its messages in job_summary, with only the members this project calls.
 */
public class ProgressUtil {

    private static DBObject byId(String jobId) {
        return new BasicDBObject("_id", ObjectId.isValid(jobId) ? new ObjectId(jobId) : jobId);
    }

    public void updateJobStartTime(String jobId) {
        store.set("jobs", new BasicDBObject("startedAt", new Date()), byId(jobId));
    }

    public void updateJobEndTime(String jobId) {
        store.set("jobs", new BasicDBObject("endedAt", new Date()), byId(jobId));
    }

    public void updateStatus(String jobId, String status) {
        store.set("jobs", new BasicDBObject("status", status), byId(jobId));
    }

    /**
     * Adds to the job's progress, which never passes 100.
     */
    public static synchronized void updateProgress(String jobId, int progress) {
        DBObject job = store.findOne("jobs", byId(jobId));
        int current = job != null && job.get("progress") instanceof Number ? ((Number) job.get("progress")).intValue() : 0;
        store.set("jobs", new BasicDBObject("progress", Math.min(100, current + progress)), byId(jobId));
    }

    public static void addToJobSummary(String jobId, String message) {
        new store("").insert("job_summary", new BasicDBObject("jobId", byId(jobId).get("_id"))
                .append("message", message).append("createdAt", new Date()));
    }
}
