/*
 * Deploys the scheduler verticle on a free local port and drives its HTTP routes with the JDK
 * client, then checks the outcome through the Quartz scheduler that SchedulerServiceUtil returns
 * in the same JVM. Setup computes one shared minute boundary, `next`, submits the five firing
 * schedules (once, minutes, weekly, monthly, double) for it, and keeps each response in SUBMITTED
 * by id. The firing tests read that map and poll for the file that each command's shell redirect
 * writes into the temporary folder. The other tests submit and inspect their own schedules, and
 * every test uses a distinct schedule id because they all share one scheduler.
 */
package io.milerix.platform.scheduler;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.service.SchedulerServiceUtil;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Deploys SchedulerVerticle on a free port and drives it over HTTP. Schedules start on a minute
 * boundary, so the firing kinds are all submitted at once for the next boundary and each test
 * waits for its own command's file.
 */
public class SchedulerVerticleTest {

    /**
     * As a class rule, the folder exists before deploy() runs, so request() can already build
     * command paths under its root.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Filled only in deploy(); each firing test reads its own entry by schedule id.
     */
    private static final Map<String, HttpResponse<String>> SUBMITTED = new HashMap<>();
    private static Vertx vertx;
    private static String base;
    /**
     * The shared first fire time: every body from request() starts on this date, hour and minute,
     * and it has zero seconds and milliseconds.
     */
    private static Calendar next;

    @BeforeClass
    public static void deploy() throws Exception {
        int port;
        // Binding port 0 gets a free port number from the OS; the socket is closed at once so the
        // verticle can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JsonObject config = CommonsUtil.getPlatformConfig();
        // The platform config must hold a "scheduler-service" object; only its port is overridden.
        config.getJsonObject("scheduler-service").put("port", port);
        vertx = Vertx.vertx();
        // The deployment callback completes this future, so setup blocks for up to 30 seconds, and
        // a failed deployment fails the whole class with its cause.
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(SchedulerVerticle.class.getName(), new DeploymentOptions().setConfig(config),
                ar -> { if (ar.succeeded()) deployed.complete(ar.result()); else deployed.completeExceptionally(ar.cause()); });
        deployed.get(30, TimeUnit.SECONDS);
        // Every route path below is appended to this host, port and API version prefix.
        base = "http://127.0.0.1:" + port + SchedulerServiceUtil.getApiVersion();

        // The next minute boundary with at least 5 seconds left to submit.
        next = Calendar.getInstance();
        // Adding 65 seconds and then dropping the seconds leaves more than 5 and at most 65
        // seconds to submit: at 10:04:50 this gives 10:05:55, truncated to 10:05:00; at 10:04:56
        // it gives 10:06:01, truncated to 10:06:00.
        next.add(Calendar.SECOND, 65);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // The double job's daily window opens at the boundary and closes five minutes later, both
        // as HH:mm.
        String window = new SimpleDateFormat("HH:mm").format(next.getTime());
        String windowEnd = new SimpleDateFormat("HH:mm").format(new Date(next.getTimeInMillis() + 5 * 60000));
        // A null repeat_interval makes a single run at the boundary.
        submit("/submit", "once", request("once", null, 0));
        // Goes through the /scheduler prefix to check that the alias route submits like /submit.
        submit("/scheduler/submit", "minutes", request("minutes", "minutes", 1));
        // Calendar numbers weekdays from Sunday as 1, and the boundary's own weekday is the repeat
        // day, so the first fire can fall on the boundary.
        submit("/submit", "weekly", request("weekly", "weekly", 1)
                .put("repeat_on", new JsonArray().add(next.get(Calendar.DAY_OF_WEEK))));
        submit("/submit", "monthly", request("monthly", "monthly", 1)
                .put("repeat_on", new JsonArray().add(next.get(Calendar.DAY_OF_MONTH))));
        // A daily schedule with custom job details that repeats every minute inside the daily
        // window; the service also creates a companion schedule for it, which the double-job test
        // checks.
        submit("/submit", "double", request("double", "daily", 1).put("is_custom_job", true)
                .put("custom_job_details", new JsonObject().put("starts_daily_on", window).put("ends_daily_on", windowEnd)
                        .put("day_repeat_interval", "minutes").put("day_repeat_every", 1)));
    }

    @AfterClass
    public static void close() {
        // Closing Vert.x undeploys the verticle asynchronously; the test does not wait for it.
        vertx.close();
    }

    /**
     * Each body starts at `next` and never ends, and its command writes the date into <id>.out, so
     * the file appearing proves that the command ran.
     */
    private static JsonObject request(String id, String repeatInterval, int repeatEvery) {
        return new JsonObject().put("schedule_id", id).put("schedule_status", "enabled").put("is_cli_job", "false")
                .put("command", "date > " + new File(folder.getRoot(), id + ".out"))
                .put("starts_on", new SimpleDateFormat("MM/dd/yyyy").format(next.getTime()))
                .put("time_hour", next.get(Calendar.HOUR_OF_DAY)).put("time_min", next.get(Calendar.MINUTE))
                .put("repeat_interval", repeatInterval).put("repeat_every", repeatEvery).put("ends", "never");
    }

    /**
     * Records the response without asserting it, so one refused submit fails only the test for
     * that id and does not abort the whole setup.
     */
    private static void submit(String path, String id, JsonObject body) throws Exception {
        SUBMITTED.put(id, post(path, body));
    }

    private static HttpResponse<String> post(String path, JsonObject body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.encode())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Scheduler scheduler() throws Exception {
        return SchedulerServiceUtil.getScheduler();
    }

    /**
     * Rebuilds the key that Schedule.getJobDetail gives a job: the id as name, with the group
     * derived from the id.
     */
    private static JobKey key(String id) {
        return new JobKey(id, Constants.getGroupId(id));
    }

    /** Asserts the submit succeeded and waits until the schedule's command has written its file. */
    private static void assertRuns(String id) throws Exception {
        // The body is the assertion message, so a refusal shows the service's errors.
        assertEquals(SUBMITTED.get(id).body(), 200, SUBMITTED.get(id).statusCode());
        File out = new File(folder.getRoot(), id + ".out");
        // The deadline counts from the boundary, not from the call: a test that starts 15 seconds
        // after the boundary waits at most about 5 seconds, and one that starts later checks the
        // file only once.
        long deadline = next.getTimeInMillis() + 20000;
        while (!out.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(id + " did not run", out.exists());
    }

    @Test
    public void oneTimeScheduleRunsItsCommand() throws Exception {
        assertRuns("once");
    }

    @Test
    public void minuteIntervalScheduleRunsItsCommand() throws Exception {
        assertRuns("minutes");
    }

    @Test
    public void weeklyScheduleRunsOnItsDay() throws Exception {
        assertRuns("weekly");
    }

    @Test
    public void monthlyScheduleRunsOnItsDay() throws Exception {
        assertRuns("monthly");
    }

    @Test
    public void doubleJobRunsTheCommandInItsDailyWindowAndUnschedulesWithItsCompanion() throws Exception {
        assertRuns("double");
        String companion = Constants.getDoubleScheduleId("double");
        // The double job's companion must exist while the pair is active.
        assertTrue(scheduler().checkExists(key(companion)));
        // Disabling the main id is expected to remove both jobs.
        assertEquals(200, post("/submit", new JsonObject().put("schedule_id", "double").put("schedule_status", "disabled")).statusCode());
        assertFalse(scheduler().checkExists(key("double")));
        assertFalse(scheduler().checkExists(key(companion)));
    }

    @Test
    public void lastDayOfMonthScheduleFiresOnTheMonthsLastDay() throws Exception {
        // A repeat_every of 0 is allowed when the schedule repeats on the month's last day.
        JsonObject body = request("lastday", "monthly", 0).put("repeat_on_last_day", true);
        assertEquals(200, post("/submit", body).statusCode());
        List<? extends Trigger> triggers = scheduler().getTriggersOfJob(key("lastday"));
        Calendar fire = Calendar.getInstance();
        fire.setTime(triggers.get(0).getNextFireTime());
        // The next fire must fall on that month's last day, for example the 28th in February 2031,
        // while keeping the start's hour and minute.
        assertEquals(fire.getActualMaximum(Calendar.DAY_OF_MONTH), fire.get(Calendar.DAY_OF_MONTH));
        assertEquals(next.get(Calendar.HOUR_OF_DAY), fire.get(Calendar.HOUR_OF_DAY));
        assertEquals(next.get(Calendar.MINUTE), fire.get(Calendar.MINUTE));
        // Its job runs the command like every other schedule.
        scheduler().triggerJob(key("lastday"));
        File out = new File(folder.getRoot(), "lastday.out");
        for (int i = 0; i < 100 && !out.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.exists());
    }

    @Test
    public void monthlyDayTheNextMonthLacksFirstFiresWhenItComesAgain() throws Exception {
        // Starts Friday January 31, 2031, on day 30: February has no 30th, so the first run is March 30.
        JsonObject body = request("day30", "monthly", 1).put("starts_on", "01/31/2031").put("repeat_on", new JsonArray().add(30));
        assertEquals(200, post("/submit", body).statusCode());
        Calendar fire = Calendar.getInstance();
        fire.setTime(scheduler().getTriggersOfJob(key("day30")).get(0).getNextFireTime());
        assertEquals(Calendar.MARCH, fire.get(Calendar.MONTH));
        assertEquals(30, fire.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void monthlyDayTheStartMonthLacksFirstFiresTheNextMonthThatHasIt() throws Exception {
        // Starts Tuesday June 10, 2031, on day 31: June has no 31st, so the first run is July 31.
        JsonObject body = request("day31", "monthly", 1).put("starts_on", "06/10/2031").put("repeat_on", new JsonArray().add(31));
        assertEquals(200, post("/submit", body).statusCode());
        Calendar fire = Calendar.getInstance();
        fire.setTime(scheduler().getTriggersOfJob(key("day31")).get(0).getNextFireTime());
        assertEquals(Calendar.JULY, fire.get(Calendar.MONTH));
        assertEquals(31, fire.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void weeklySundayRunsWhereWeeksStartOnMonday() throws Exception {
        // In Germany's locale weeks start on Monday; the verticle runs in this JVM, so Calendar
        // instances built while handling the submit see that week, and the finally block restores
        // the default for the other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // Starts Wednesday July 2, 2031, on Sundays: the first run is Sunday July 6.
            HttpResponse<String> response = post("/submit", request("sunday", "weekly", 1).put("starts_on", "07/02/2031")
                    .put("repeat_on", new JsonArray().add(Calendar.SUNDAY)));
            assertEquals(response.body(), 200, response.statusCode());
            Calendar fire = Calendar.getInstance();
            fire.setTime(scheduler().getTriggersOfJob(key("sunday")).get(0).getNextFireTime());
            assertEquals(Calendar.SUNDAY, fire.get(Calendar.DAY_OF_WEEK));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void endsNeverOnAndAfterSetTheTriggersEnd() throws Exception {
        post("/submit", request("never", "hourly", 2).put("ends", "never"));
        // With ends set to never, the trigger has no end time.
        assertNull(scheduler().getTriggersOfJob(key("never")).get(0).getEndTime());

        // ends_on falls three days after the boundary; for example, a boundary at 10:06 on the 5th
        // gives ends_on the 8th.
        Calendar endDay = (Calendar) next.clone();
        endDay.add(Calendar.DATE, 3);
        post("/submit", request("on", "hourly", 2).put("ends", "on")
                .put("ends_on", new SimpleDateFormat("MM/dd/yyyy").format(endDay.getTime())));
        // The end is exclusive: the midnight after the ends_on day.
        endDay.set(Calendar.HOUR_OF_DAY, 0);
        endDay.set(Calendar.MINUTE, 0);
        endDay.add(Calendar.DATE, 1);
        assertEquals(endDay.getTime(), scheduler().getTriggersOfJob(key("on")).get(0).getEndTime());

        post("/submit", request("after", "hourly", 2).put("ends", "after").put("ends_after", 3));
        // Three steps of two hours each: 3 × 2 = 6 hours after the start, which is 21,600,000 ms.
        assertEquals(next.getTimeInMillis() + 6 * 3600000L, scheduler().getTriggersOfJob(key("after")).get(0).getEndTime().getTime());
    }

    @Test
    public void disabledStatusUnschedulesAndAnUnknownIdIsRefused() throws Exception {
        post("/submit", request("stop", "hourly", 1));
        assertTrue(scheduler().checkExists(key("stop")));
        JsonObject disable = new JsonObject().put("schedule_id", "stop").put("schedule_status", "disabled");
        assertEquals(200, post("/submit", disable).statusCode());
        assertFalse(scheduler().checkExists(key("stop")));
        // Disabling again finds no job, and the service refuses with a 500 whose body says so.
        HttpResponse<String> again = post("/submit", disable);
        assertEquals(500, again.statusCode());
        assertTrue(again.body(), again.body().contains("Job not Found"));
    }

    @Test
    public void mongoBackupAndRestoreRoutesSubmitLikeSubmit() throws Exception {
        // The backup route submits a schedule like /submit, and the restore route under the
        // /scheduler prefix disables it like /submit.
        assertEquals(200, post("/mongo-backup", request("backup", "daily", 1)).statusCode());
        assertTrue(scheduler().checkExists(key("backup")));
        JsonObject disable = new JsonObject().put("schedule_id", "backup").put("schedule_status", "disabled");
        assertEquals(200, post("/scheduler/mongo-restore", disable).statusCode());
        assertFalse(scheduler().checkExists(key("backup")));
    }

    @Test
    public void invalidRequestsAreRefusedWithTheirErrors() throws Exception {
        // starts_on and time_min are valid, so exactly four checks fail, and all four messages
        // must appear in a single response.
        HttpResponse<String> invalid = post("/submit", new JsonObject().put("schedule_id", "bad").put("schedule_status", "enabled")
                .put("starts_on", "12/01/2030").put("time_hour", 24).put("time_min", 0).put("repeat_interval", "yearly").put("ends", "on"));
        assertEquals(500, invalid.statusCode());
        for (String error : new String[]{"command is required", "time_hour must be from 0 to 23",
                "Invalid repeat_interval: yearly", "ends_on is required when ends is on"}) {
            assertTrue(invalid.body(), invalid.body().contains(error));
        }
        // A refused request must leave no job behind.
        assertFalse(scheduler().checkExists(key("bad")));

        // The schedule kinds' own rules: a weekly schedule needs its days, a one-time one a start to come.
        HttpResponse<String> noDays = post("/submit", request("nodays", "weekly", 1));
        assertEquals(500, noDays.statusCode());
        assertTrue(noDays.body(), noDays.body().contains("Specified Days not Provided"));
        HttpResponse<String> past = post("/submit", request("past", null, 0).put("starts_on", "01/01/2020"));
        assertEquals(500, past.statusCode());
        assertTrue(past.body(), past.body().contains("No Valid Triggers"));
    }

    @Test
    public void homeAndPing() throws Exception {
        for (String path : new String[]{"/", "/home", "/scheduler/home"}) {
            HttpResponse<String> home = get(path);
            // Each home alias answers 201 and includes the server time.
            assertEquals(201, home.statusCode());
            assertTrue(home.body().contains("Server time"));
        }
        HttpResponse<String> ping = get("/ping");
        assertEquals(200, ping.statusCode());
        assertTrue(ping.body().contains("pong!"));
    }
}
