/*
 * Builds a scheduler request body and posts it as JSON to the scheduler service, returning the
 * HTTP status code. prepareSchedulerParams assembles the schedule fields, then submitJob adds the
 * shell command and sends the body to a URL built from the scheduler host and port in the platform
 * configuration. Request failures are logged rather than thrown, so callers see a status of 0 when
 * no response code was read.
 */
package io.milerix.platform.utils.clients.scheduler;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.CommonsUtil;
import io.vertx.core.json.JsonObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.milerix.platform.utils.emsscheduler.EMSchedulerConstants.*;

public class SchedulerClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerClient.class);

    /**
     * Returns the status code of the POST, or 0 if any exception occurs before a code is read; a
     * missing scheduler config makes checkNotNull throw before the try, so that exception reaches
     * the caller.
     */
    public static int submitJob(JsonObject requestBody, String curlCmdFileAbsPath) {
        LOGGER.info("Preparing to submit job to Milerix Scheduler Service...");
        int responseCode = 0;
        JsonObject platformConfigs = CommonsUtil.getPlatformConfig();
        JsonObject schedulerConfigs = CommonsUtil.getSchedulerServiceConfig(platformConfigs);
        Preconditions.checkNotNull(schedulerConfigs, "scheduler service configurations are not provided. Please check platform configurations file.");
        // Host and port fall back to the platform defaults in EMSchedulerConstants when the keys
        // are absent.
        int schedulerServiceHttpPort = schedulerConfigs.getInteger("port", DEFAULT_PORT_NO);
        String schedulerServiceHttpHost = schedulerConfigs.getString("host", DEFAULT_HOST_NAME);

        StringBuilder schedulerBaseURL = new StringBuilder(
                "http://" + schedulerServiceHttpHost + ":"
                + schedulerServiceHttpPort + SCHEDULER_API_VERSION + SCHEDULER_API_SUBMIT);
        LOGGER.info("Scheduler Service Submit job : " + schedulerBaseURL);

        // The caller's object is changed in place, and any existing "command" value is replaced.
        requestBody.put("command", curlCmdFileAbsPath); // set shell command
        LOGGER.info("command in request body " + requestBody);

        try {
            URL url = new URL(schedulerBaseURL.toString());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");

            con.setDoOutput(true);
            try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                wr.writeBytes(requestBody.toString());
                wr.flush();
            } catch (IOException ioe) {
                con.disconnect();
                throw ioe;
            }

            // Any status, including 4xx and 5xx, is returned as is; only I/O failures lead to 0.
            responseCode = con.getResponseCode();
            LOGGER.info("Response code from scheduler service is : " + responseCode);
        } catch (Exception e) {
            LOGGER.error("Error occurred while submitting this job:" + e.getMessage(), e);
        }
        return responseCode;
    }

    /**
     * Name-based UUIDs are deterministic, so the same string, encoded with the platform default
     * charset, always yields the same UUID.
     */
    public static String generateNameUUIDFromBytes(String value){
        return UUID.nameUUIDFromBytes(value.getBytes()).toString();
    }


    /**
     * Prepare parameters required for MileRix Scheduler
     */
    public static JsonObject prepareSchedulerParams(
            String scheduleStatus,
            String startDate,
            int timeHour,
            int timeMinute,
            String repeatInterval,
            int repeatFrequency,
            int repeatOn[],
            String ends,
            String endsAfter,
            String scheduleId,
            String isCliJob
    ) {
        // Each argument is stored under the scheduler's snake_case key, and ends_on takes the same
        // date value as starts_on.
        JsonObject requestBody = new JsonObject();

        requestBody.put("schedule_id", scheduleId);   // EngagementMetricsSchedularCache:uuid

        requestBody.put("schedule_status", scheduleStatus);
        requestBody.put("is_cli_job", isCliJob);

        requestBody.put("starts_on", startDate);  //MM/dd/yyyy
        requestBody.put("time_hour", timeHour);
        requestBody.put("time_min", timeMinute);

        requestBody.put("ends", ends);
        requestBody.put("ends_after", endsAfter);

        requestBody.put("ends_on", startDate);

        requestBody.put("repeat_interval", repeatInterval);
        requestBody.put("repeat_every", repeatFrequency);

        return requestBody;
    }
}
