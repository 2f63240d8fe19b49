/*
 * Schedules a recurring refresh of the engagement-metrics cache. main reads the engagement-metrics
 * config and builds schedule parameters that start at the current date and time. It then writes a
 * bash script with one curl PUT per valid timeline entry and submits a nohup command that runs
 * this script through SchedulerClient. The script must be written before submission, because the
 * submitted command refers to the script's absolute path. Results are reported only through
 * logging.
 */
package io.milerix.platform.utils.emsscheduler;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.utils.clients.scheduler.SchedulerClient;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.milerix.platform.utils.emsscheduler.EMSchedulerConstants.*;

public class RefreshEMCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshEMCache.class);

    /**
     * Every exception, including a missing engagement-metrics config, is caught and logged, so
     * main never exits with an exception.
     */
    public static void main(String args[]) {
        LOGGER.info("Preparing to schedule EMS Cache refresh...");

        try {
            JsonObject platformConfigs = CommonsUtil.getPlatformConfig();
            JsonObject engagementMetricsConfig = CommonsUtil.getEmgagementMetricsServiceConfig(platformConfigs);
            Preconditions.checkNotNull(engagementMetricsConfig, "Engagement metrics service configurations are not provided. Please check platform configurations file.");

            String emHost = engagementMetricsConfig.getString("host", DEFAULT_HOST_NAME);
            int emPort = engagementMetricsConfig.getInteger("port", DEFAULT_PORT_NO);

            // With neither key set, the job is requested with repeat_every 1 and repeat_interval
            // "hourly".
            int refreshFrequency = engagementMetricsConfig.getInteger(SCHEDULER_REFRESH_FREQUENCY, SCHEDULER_DEFAULT_REFRESH_FREQUENCY);
            String repeatInterval = engagementMetricsConfig.getString(SCHEDULER_REFRESH_INTERVAL, SCHEDULER_DEFAULT_REFRESH_INTERVAL);

            String authenticationHeader = "Authorization";
            String tokenType = "Bearer";
            // A missing token leaves authKey empty, and the header then ends right after "Bearer".
            String authKey = platformConfigs.getString(TOKEN, "");

            // The date string and the hour and minute come from the same Date, so the start date
            // and time agree.
            Date date = new Date();// new Date() to get current date
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            String strDate = formatter.format(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            //Time in 24 hrs format, as the scheduler reads time_hour
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            String curlCmdFileExt = SCHEDULER_FILE_EXTN;

            //Setting scheduler params
            JsonObject requestBody = SchedulerClient.prepareSchedulerParams(SCHEDULE_PARAM_STATUS_ENABLED,
                strDate,
                hour,
                minute,
                repeatInterval,
                refreshFrequency,
                null,   //days
                SCHEDULE_PARAM_ENDS_NEVER,
                EMSchedulerConstants.SCHEDULE_PARAM_ENDS_AFTER_DEFAULT,
                EMSchedulerConstants.SCHEDULER_UUID_STRING,
                EMSchedulerConstants.SCHEDULE_PARAM_IS_CLI_JOB);

            //Building curl command
            String timelineStr = engagementMetricsConfig.getString(TIMELINE, DEFAULT_TIMELINE);

            // Unparsable timeline JSON yields an empty array, and the script then holds only the
            // shebang line but is still written and submitted.
            JsonArray timelineArr = getAllTimeline(timelineStr);

            StringBuilder scriptContent = new StringBuilder();
            scriptContent.append("#!/usr/bin/env bash\n\n");

            // The logs folder is created first because the nohup redirection below writes
            // scheduler-service.log there; the mkdirs result is not checked.
            String outputFilePath = CommonsUtil.getPlatformHome() + "/logs/";
            File baseFolder = new File(outputFilePath);
            if (!baseFolder.exists()) {
                baseFolder.mkdirs();
            }
            String outFileName = outputFilePath+"scheduler-service.log";

            for (Object timeline : timelineArr) {
                JsonObject timelineObj = (JsonObject) timeline;
                // Example: host "h", port 8080, interval_type "week" and duration 4 give: curl
                // --location --request PUT
                // "h:8080/api/v1/engagement/cache?interval_type=week&duration=4" with the Bearer
                // header and a 1200-second limit from -m.
                scriptContent.append(
                        new StringBuilder().append("curl --location --request PUT \"").append(emHost).append(":").append(emPort)
                                .append(ENGAGEMENTMETRICS_API_UPDATE_CACHE)
                                .append("?").append(INTERVAL_TYPE).append("=").append(timelineObj.getString(INTERVAL_TYPE))
                                .append("&").append(DURATION).append("=").append(timelineObj.getInteger(DURATION))
                                .append("\" \\\n  --header \"").append(authenticationHeader).append(": ").append(" ").append(tokenType).append(" ").append(authKey).append("\" ")
                                .append("  -m 1200")
                                .toString()
                );
                scriptContent.append("\n");
            }

            String curlCmdFileName = SCHEDULER_FILE_NAME + curlCmdFileExt;

            String scriptFileAbsPath = updateScriptFile(scriptContent.toString(), curlCmdFileName);
            // The script's output and errors go to the log file, and the trailing & puts it in the
            // background, so the scheduler's shell returns at once.
            String curlCmdFileAbsPath =
                    "nohup " + scriptFileAbsPath  +  " > " + outFileName + " 2>&1 & ";

            // An empty path is how updateScriptFile reports that writing failed, and in that case
            // nothing is submitted.
            if (scriptFileAbsPath.isEmpty()) {
                LOGGER.error("Error occurred while writing curl command to file");
            } else {
                LOGGER.info("EMS Refresh Scheduler job has been submitted with query param: " + requestBody.toString() +
                        " and body : " + curlCmdFileAbsPath);

                int responseCode = SchedulerClient.submitJob(requestBody, curlCmdFileAbsPath);
                // Any code other than 200, including 0 for a failed request, is logged as an
                // error.
                if (responseCode == 200) {
                    LOGGER.info("Schedule successful...");
                } else {
                    LOGGER.error("Scheduling EMS Cache refresh failed with response code: " + responseCode);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error occurred while updating shell file: ", e);
        }
    }

    /**
     * Writes the content to PLATFORM_HOME/scripts/fileName and returns its absolute path, or "" if
     * an IOException occurs before the write finishes.
     */
    private static String updateScriptFile(String curlCommand, String fileName) {
        String outputFileAbsPath = "";

        String platformScriptConfigFolderPath = CommonsUtil.getPlatformHome() + "/scripts/";
        File scriptsBaseFolder = new File(platformScriptConfigFolderPath);
        FileWriter fw = null;
        try {
            LOGGER.info("Updating EMS sh file " + fileName);

            if (!scriptsBaseFolder.exists()) {
                scriptsBaseFolder.mkdirs();
            }

            String absoluteFileName =  platformScriptConfigFolderPath+ fileName;
            File scriptFile = new File(absoluteFileName);
            // If the file already exists it is kept, and FileWriter then truncates it, so each run
            // replaces the previous script.
            scriptFile.createNewFile();
            scriptFile.setExecutable(true);
            fw = new FileWriter(scriptFile);
            fw.write(curlCommand);
            // The path is set only after write returns; a later failure in close is only logged
            // and does not clear it.
            outputFileAbsPath = scriptFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            LOGGER.error("Error occurred while updating sh file: ", e);
        } catch (IOException e) {
            LOGGER.error("Error occurred while updating sh file: ", e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                LOGGER.error("Error occurred while updating sh file: ", e);
            }
        }
        return outputFileAbsPath;
    }

    /**
     * Parses a JSON array string and keeps, in order, only the objects that have face_value,
     * interval_type and duration. Any parse error or non-object element is caught, and the entries
     * kept so far are returned.
     */
    public static JsonArray getAllTimeline(String timelineObjStr){
        JsonArray timelineArr = new JsonArray();
        JsonArray tempArr;
        try{
            tempArr = new JsonArray(timelineObjStr);
            JsonObject tempObj = new JsonObject();
            for(int index=0;index<tempArr.size();index++){
                tempObj = tempArr.getJsonObject(index);
                // Only the presence of the keys is checked here; a non-numeric duration later
                // makes main's getInteger throw, which main catches before anything is submitted.
                if(tempObj.containsKey(TIMELINE_FACE_VALUE) && tempObj.containsKey(INTERVAL_TYPE) && tempObj.containsKey(DURATION))
                    timelineArr.add(tempObj);
            }
        }catch (Exception e){
            LOGGER.error("Invalid timeline input from config: ",e);
        }
        return timelineArr;
    }
}
