/*
 * Runs a configured command-line script as a child process whenever Quartz fires this job, then
 * logs what the command printed. The job data map holds a JSON string under Constants.COMMAND. Its
 * "command" field is appended to the script path from SchedulerServiceUtil. The combined line is
 * split into arguments and started directly, with no shell. Every output line and the exit code
 * are logged, and any failure is logged and rethrown as a JobExecutionException.
 */
package io.milerix.platform.scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.service.SchedulerServiceUtil;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an IW CLI command as a scheduled job.
 */
public class IWCLIJob implements Job {
    private final static Logger LOGGER = LoggerFactory.getLogger(IWCLIJob.class.getName());

    /**
     * Both fields are overwritten from the job data map at the start of each execute call.
     */
    private String entityId = "";
    private String entityType = "";

    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        try {
            String command = (String) jobContext.getJobDetail().getJobDataMap().get(Constants.COMMAND);
            LOGGER.info("command: {}", command);
            DBObject dbObject = (BasicDBObject) JSON.parse(command);
            String scheduleId = (String) jobContext.getJobDetail().getJobDataMap().get("scheduleId");
            LOGGER.info("Executing schedule for {}", scheduleId);
            this.entityId = (String) jobContext.getJobDetail().getJobDataMap().get("entityId");
            this.entityType = (String) jobContext.getJobDetail().getJobDataMap().get("entityType");

            String iwCLiScript = SchedulerServiceUtil.getIwCliScript();
            String execCmd = iwCLiScript + " " + dbObject.get("command");
            LOGGER.info("Execution command: {}", execCmd);
            // Splitting on whitespace means no argument can contain a space, and quotes are passed
            // literally: "script backup db1" becomes ["script", "backup", "db1"]. Merging stderr
            // into stdout lets the single read loop below drain both streams, so the child cannot
            // stall on a full error pipe.
            Process p = new ProcessBuilder(execCmd.trim().split("\\s+")).redirectErrorStream(true).start();
            // Closing the child's stdin gives it end-of-input at once, so a command that reads
            // input does not wait forever.
            p.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.info("Command output: {}", line);
                }
            }
            // Called after the output has been read to end-of-stream, so waitFor does not block on
            // unread output.
            int exitCode = p.waitFor();
            LOGGER.info("Executed command: {} with exit code {}", execCmd, exitCode);
        } catch (Exception ex) {
            LOGGER.error("Error in executing command", ex);
            // Restores the interrupt flag that waitFor cleared before the exception is wrapped and
            // rethrown.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new JobExecutionException(ex);
        }
    }
}
