/*
 * Deploys a SchedulerVerticle in a fresh Vert.x instance once for the class, then checks what
 * RefreshEMCache.main leaves behind: a refresh script under the platform home and a job in the
 * Quartz scheduler. The first test reads the scheduler directly and then disables the job through
 * SchedulerClient. The second test expects SchedulerClient to report a 500 status. Class-level
 * setup records which directories already existed, so teardown removes only what the run created.
 */
package io.milerix.platform.utils.emsscheduler;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.scheduler.SchedulerVerticle;
import io.milerix.platform.scheduler.service.SchedulerServiceUtil;
import io.milerix.platform.utils.clients.scheduler.SchedulerClient;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CalendarIntervalTrigger;
import org.quartz.DateBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs RefreshEMCache and SchedulerClient against a SchedulerVerticle on the port that
 * platform-config.json gives the scheduler-service (the client reads it from that file).
 */
public class RefreshEMCacheTest {

    /**
     * The job name is the schedule UUID and the group is that UUID prefixed with "iw_". The
     * disable request later sends only the UUID, so the service must resolve it to this same key.
     */
    private static final JobKey KEY = new JobKey(EMSchedulerConstants.SCHEDULER_UUID_STRING,
            "iw_" + EMSchedulerConstants.SCHEDULER_UUID_STRING);
    private static Vertx vertx;
    private static File scripts;
    private static File logs;
    /**
     * These flags are captured before any test writes files, so close deletes a directory only if
     * this run created it.
     */
    private static boolean scriptsExisted;
    private static boolean logsExisted;

    @BeforeClass
    public static void deploy() throws Exception {
        scripts = CommonsUtil.getPlatformHome().resolve("scripts").toFile();
        logs = CommonsUtil.getPlatformHome().resolve("logs").toFile();
        scriptsExisted = scripts.exists();
        logsExisted = logs.exists();
        vertx = Vertx.vertx();
        CompletableFuture<String> deployed = new CompletableFuture<>();
        // deployVerticle is asynchronous. The future turns its callback into a blocking result,
        // completing with the deployment id or failing with the cause.
        vertx.deployVerticle(SchedulerVerticle.class.getName(), new DeploymentOptions().setConfig(CommonsUtil.getPlatformConfig()),
                ar -> { if (ar.succeeded()) deployed.complete(ar.result()); else deployed.completeExceptionally(ar.cause()); });
        // This waits up to 30 seconds and throws on failure or timeout, so no test runs against a
        // scheduler that is not deployed.
        deployed.get(30, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void close() throws Exception {
        vertx.close();
        // RefreshEMCache writes into IW_HOME; leave it as it was.
        new File(scripts, "refresh_emcache.sh").delete();
        new File(logs, "scheduler-service.log").delete();
        // File.delete removes a directory only when it is empty, which is why the script and log
        // files are deleted first.
        if (!scriptsExisted) scripts.delete();
        if (!logsExisted) logs.delete();
    }

    @Test
    public void refreshEMCacheWritesItsScriptAndSchedulesItHourlyFromNow() throws Exception {
        // The two timestamps bracket the main call. The trigger start can then match either side
        // of a clock boundary; for example, a run from 10:59:59 to 11:00:01 accepts a start of
        // 10:59 or 11:00.
        Calendar now = Calendar.getInstance();
        RefreshEMCache.main(new String[0]);
        Calendar after = Calendar.getInstance();

        File script = new File(scripts, "refresh_emcache.sh");
        String content = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        JsonObject config = CommonsUtil.getPlatformConfig();
        JsonObject em = config.getJsonObject("engagement-metrics-service");
        // The script must contain one PUT line for each timeline entry, built from the service
        // host, port, interval_type and duration.
        for (Object entry : RefreshEMCache.getAllTimeline(em.getString("timeline"))) {
            JsonObject timeline = (JsonObject) entry;
            assertTrue(content, content.contains("curl --location --request PUT \"" + em.getString("host") + ":" + em.getInteger("port")
                    + "/api/v1/engagement/cache?interval_type=" + timeline.getString("interval_type") + "&duration=" + timeline.getInteger("duration") + "\""));
        }
        assertTrue(content, content.contains("Bearer " + config.getString("token")));
        assertTrue(script.canExecute());

        Scheduler scheduler = SchedulerServiceUtil.getScheduler();
        JobDetail job = scheduler.getJobDetail(KEY);
        // The stored command must match exactly, including the trailing space after the ampersand.
        assertEquals("nohup " + script.getAbsolutePath() + " > " + logs + "/scheduler-service.log 2>&1 & ",
                job.getJobDataMap().getString("command"));
        List<? extends Trigger> triggers = scheduler.getTriggersOfJob(KEY);
        // Only the first trigger is inspected, so the job must have at least one calendar-interval
        // trigger.
        CalendarIntervalTrigger trigger = (CalendarIntervalTrigger) triggers.get(0);
        assertEquals(DateBuilder.IntervalUnit.HOUR, trigger.getRepeatIntervalUnit());
        assertEquals(1, trigger.getRepeatInterval());
        // The start is this minute on the 24-hour clock.
        Calendar start = Calendar.getInstance();
        start.setTime(trigger.getStartTime());
        // Hour and minute are each checked on their own against either timestamp, not as one
        // combined time.
        assertTrue(start.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY) || start.get(Calendar.HOUR_OF_DAY) == after.get(Calendar.HOUR_OF_DAY));
        assertTrue(start.get(Calendar.MINUTE) == now.get(Calendar.MINUTE) || start.get(Calendar.MINUTE) == after.get(Calendar.MINUTE));

        // Disabling the same schedule id through the client removes it.
        JsonObject disable = new JsonObject().put("schedule_id", EMSchedulerConstants.SCHEDULER_UUID_STRING).put("schedule_status", "disabled");
        // The second argument is empty here, whereas the refusal test passes "true".
        assertEquals(200, SchedulerClient.submitJob(disable, ""));
        assertFalse(scheduler.checkExists(KEY));
    }

    @Test
    public void schedulerClientReturnsTheRefusalStatus() {
        JsonObject body = SchedulerClient.prepareSchedulerParams("enabled", "01/01/2030", 25, 0, "hourly", 1, null,
                "never", "0", "refused", "false");
        assertEquals(500, SchedulerClient.submitJob(body, "true"));
    }
}
