/*
 * Quartz job that parses the JSON string stored under Constants.COMMAND, takes its "command" field
 * and hands it to CommonsUtil.executeShellCommand. Because of @PersistJobDataAfterExecution,
 * Quartz stores the job data map back after each run. Failures are logged and rethrown as an
 * unchecked IllegalStateException rather than a JobExecutionException.
 */
package io.milerix.platform.scheduler;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.scheduler.common.Constants;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PersistJobDataAfterExecution
public class IWJob implements Job {

    private static final Logger LOGGER = LoggerFactory.getLogger(IWJob.class.getName());

    public void execute(JobExecutionContext jobContext) {
        try {
            JobDataMap jobDataMap = jobContext.getJobDetail().getJobDataMap();
            String command = (String) jobDataMap.get(Constants.COMMAND);
            LOGGER.info("command: {}", command);

            // The cast requires the JSON to be an object; a JSON array or scalar throws
            // ClassCastException, which the catch below handles.
            DBObject dbObject = (BasicDBObject) JSON.parse(command);
            String execCmd = (String) dbObject.get(Constants.COMMAND);

            String scheduleId = (String) jobDataMap.get("scheduleId");
            LOGGER.info("Executing schedule for id: {}", scheduleId);

            LOGGER.info("Executing command: {}", execCmd);

            CommonsUtil.executeShellCommand(execCmd);

        } catch (Exception ex) {
            LOGGER.error("Error while executing command", ex);
            throw new IllegalStateException("Error while executing command", ex);
        }
    }
}
