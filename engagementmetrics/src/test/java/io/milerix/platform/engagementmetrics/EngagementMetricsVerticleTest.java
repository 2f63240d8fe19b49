package io.milerix.platform.engagementmetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.TokenUtil;
import io.milerix.platform.engagementmetrics.util.EMMetaDBUtil;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engagement metrics routes, registered the way the platform server joins them, over the
 * seeded MongoDB stand-in (iw_home/seed). Windows end at T = 2024-03-20 12:00 UTC: month 3 runs
 * from 1 January, week 2 from Monday 11 March, day 7 from 14 March; "all" runs from the first
 * source (or user login) in 2019 up to now, in years.
 */
public class EngagementMetricsVerticleTest {

    private static final long T = 1710936000L;
    private static final String MONTH = "interval_type=month&duration=3&timestamp=" + T;
    private static final String WEEK = "interval_type=week&duration=2&timestamp=" + T;
    private static final String DAY = "interval_type=day&duration=7&timestamp=" + T;
    /**
     * There is no timestamp, so the window runs up to the current time, measured in years.
     */
    private static final String ALL = "interval_type=all&duration=0";

    private static Vertx vertx;
    private static int port;
    private static String token;
    /**
     * A single client is shared by all tests, including the concurrent requests sent by atOnce.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        int mongoPort = MongoStandIn.shared().getLocalAddress().getPort();
        MongoStandIn.seed(mongoPort, new File(CommonsUtil.getIWHome(), "seed"), "iwmetadb");
        // send uses this token as the bearer whenever auth is true.
        token = TokenUtil.generateToken(new Token().setUserEmail("admin@milerix.io").setTokenExpiry(600_000));
        vertx = Vertx.vertx();
        Router router = Router.router(vertx);
        // The routes are registered on this test's own Router with the engagement-metrics-service
        // config section. No deployment is needed, so a free port can be used.
        EngagementMetricsVerticle.registerRoutes(router,
                CommonsUtil.getPlatformConfig().getJsonObject("engagement-metrics-service"));
        CompletableFuture<HttpServer> server = new CompletableFuture<>();
        // Port 0 lets the operating system choose. actualPort below reads the chosen port.
        vertx.createHttpServer().requestHandler(router::accept).listen(0, res -> server.complete(res.result()));
        port = server.get(30, TimeUnit.SECONDS).actualPort();
    }

    @AfterClass
    public static void stop() {
        vertx.close();
    }

    /**
     * "?" and the query are always appended, even an empty query such as the timeline's. Each
     * request may take up to 60 seconds.
     */
    private static HttpResponse<String> send(String method, String route, String query, boolean auth) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/api/v1/engagement/" + route + "?" + query))
                .method(method, HttpRequest.BodyPublishers.noBody()).timeout(java.time.Duration.ofSeconds(60));
        if (auth) {
            request.header("Authorization", "Bearer " + token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The data of a successful reply. */
    private static JsonObject get(String route, String query) throws Exception {
        HttpResponse<String> response = send("GET", route, query, true);
        // The reply body is the assertion message, so a wrong status shows what the server
        // answered.
        assertEquals(response.body(), 200, response.statusCode());
        JsonObject body = new JsonObject(response.body());
        assertEquals(body.encode(), "success", body.getString("status"));
        return body.getJsonObject("data");
    }

    private static long epoch(String day) {
        // Midnight UTC of the day, in epoch seconds. Every expected bucket boundary is built from
        // this.
        return LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    /** One value of each bucket, "start..end=value", in time order. */
    private static List<String> buckets(JsonArray result, String key) {
        List<String> list = new ArrayList<>();
        for (Object item : sorted(result)) {
            JsonObject bucket = (JsonObject) item;
            // For example, a bucket from 2024-03-11 to 2024-03-17 with user_count 1 becomes the
            // same string that bucket("2024-03-11", "2024-03-17", 1) builds.
            list.add(bucket.getLong("start_interval_value") + ".." + bucket.getLong("end_interval_value") + "=" + bucket.getValue(key));
        }
        return list;
    }

    /** The buckets in time order (the service lists the buckets with data first). */
    private static JsonArray sorted(JsonArray result) {
        List<JsonObject> list = new ArrayList<>();
        result.forEach(item -> list.add((JsonObject) item));
        // Sorts ascending by start_interval_value, so index 0 is the earliest bucket.
        list.sort(java.util.Comparator.comparing(bucket -> bucket.getLong("start_interval_value")));
        return new JsonArray(new ArrayList<>(list));
    }

    /**
     * The end is given as the last day's midnight, because end_interval_value is compared with
     * epoch of that day.
     */
    private static String bucket(String start, String end, Object value) {
        return epoch(start) + ".." + epoch(end) + "=" + value;
    }

    /**
     * Keeps the reply's order, because the rankings are checked in order.
     */
    private static List<String> names(JsonArray result) {
        List<String> list = new ArrayList<>();
        result.forEach(item -> list.add(((JsonObject) item).getString("name")));
        return list;
    }

    @Test
    public void theVerticleStartsOnItsConfiguredPort() throws Exception {
        CompletableFuture<String> deployed = new CompletableFuture<>();
        // The verticle is deployed without options, and the port checked below is the one in the
        // platform config, not the test server's port.
        vertx.deployVerticle(new EngagementMetricsVerticle(), res -> {
            if (res.succeeded()) {
                deployed.complete(res.result());
            } else {
                deployed.completeExceptionally(res.cause());
            }
        });
        deployed.get(60, TimeUnit.SECONDS);
        int configured = CommonsUtil.getPlatformConfig().getJsonObject("engagement-metrics-service").getInteger("port");
        HttpResponse<String> ping = client.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + configured + "/api/v1/engagement/ping")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ping.statusCode());
        assertTrue(ping.body(), ping.body().contains("pong!"));
    }

    @Test
    public void timelineListsTheConfiguredFaceValues() throws Exception {
        // An empty query is enough for this route, and the list holds the three face values in
        // this order.
        assertEquals(new JsonArray().add("Last 7 Days").add("Last 1 Month").add("Last 6 Months"),
                get("timeline", "").getJsonArray("result"));
    }

    @Test
    public void activeUsersPerWeek() throws Exception {
        JsonObject data = get("user/active", WEEK);
        // Week 2 gives a full week from 11 to 17 March and a partial week from 18 March to T's
        // day.
        assertEquals(List.of(bucket("2024-03-11", "2024-03-17", 1), bucket("2024-03-18", "2024-03-20", 1)),
                buckets(data.getJsonArray("result"), "user_count"));
    }

    @Test
    public void activeUsersByRolePerMonth() throws Exception {
        JsonArray result = sorted(get("user/roles", MONTH).getJsonArray("result"));
        assertEquals(3, result.size());
        // January has no active users in any role. February and March each have one analyst and
        // one modeller.
        assertEquals(List.of(0, 0, 0, 0), counts(result.getJsonObject(0)));
        assertEquals(List.of(0, 1, 1, 0), counts(result.getJsonObject(1)));
        assertEquals(List.of(0, 1, 1, 0), counts(result.getJsonObject(2)));
    }

    /** The user counts of a bucket for admin, analyst, modeller, dbadmin. */
    private static List<Integer> counts(JsonObject bucket) {
        // A role missing from a bucket's values stays 0. A role outside these four gives indexOf
        // -1, so set throws and the test fails.
        List<Integer> counts = new ArrayList<>(List.of(0, 0, 0, 0));
        List<String> roles = List.of("admin", "analyst", "modeller", "dbadmin");
        bucket.getJsonArray("values").forEach(v -> counts.set(roles.indexOf(((JsonObject) v).getString("user_role")),
                ((JsonObject) v).getInteger("user_count")));
        return counts;
    }

    @Test
    public void totalAndActiveUsersByRoleSinceEver() throws Exception {
        // The result has one entry per role, reduced here to "total/active": for example, 3
        // analysts of whom 2 were active.
        JsonObject byRole = new JsonObject();
        get("user/user-count", ALL).getJsonArray("result").forEach(v -> byRole.put(((JsonObject) v).getString("user_role"),
                ((JsonObject) v).getInteger("total_user_count") + "/" + ((JsonObject) v).getInteger("active_user_count")));
        assertEquals(new JsonObject().put("admin", "1/0").put("analyst", "3/2").put("modeller", "2/2").put("dbadmin", "1/1"), byRole);
    }

    @Test
    public void tableDataJobsTrendPerMonth() throws Exception {
        JsonObject data = get("trends/table-data-jobs-count", MONTH);
        // These totals cover the whole three-month window, while the buckets split the counts by
        // month.
        assertEquals(2, (int) data.getInteger("total_data_model_count"));
        assertEquals(6, (int) data.getInteger("total_jobs_executed_count"));
        assertEquals(2, (int) data.getInteger("total_table_count"));
        JsonArray result = data.getJsonArray("result");
        assertEquals(List.of(bucket("2024-01-01", "2024-01-31", 0), bucket("2024-02-01", "2024-02-29", 1), bucket("2024-03-01", "2024-03-20", 5)),
                buckets(result, "jobs_executed_count"));
        // Only the values are compared: the interval prefix up to "=" is cut off.
        assertEquals("[0, 0, 2]", buckets(result, "data_model_count").stream().map(b -> b.substring(b.indexOf('=') + 1)).toList().toString());
        assertEquals("[0, 1, 1]", buckets(result, "table_count").stream().map(b -> b.substring(b.indexOf('=') + 1)).toList().toString());
    }

    @Test
    public void recordsIngestedAndProcessedPerMonth() throws Exception {
        JsonArray result = get("jobs/records", MONTH).getJsonArray("result");
        // February ingested nothing but processed 500 records, so the two counts are kept apart.
        assertEquals(List.of(bucket("2024-01-01", "2024-01-31", 500), bucket("2024-02-01", "2024-02-29", 0), bucket("2024-03-01", "2024-03-20", 685)),
                buckets(result, "records_ingested"));
        assertEquals(List.of(bucket("2024-01-01", "2024-01-31", 500), bucket("2024-02-01", "2024-02-29", 500), bucket("2024-03-01", "2024-03-20", 3685)),
                buckets(result, "records_processed"));
    }

    /** The results of n requests of one route, sent at once. */
    private static List<CompletableFuture<JsonArray>> atOnce(int n, String route, String query) {
        // supplyAsync runs the requests on the common pool, so they are in flight together. A
        // failed assertion inside one of them surfaces when its future is read.
        List<CompletableFuture<JsonArray>> replies = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            replies.add(CompletableFuture.supplyAsync(() -> {
                try {
                    return get(route, query).getJsonArray("result");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
        }
        return replies;
    }

    @Test
    public void overlappingRecordsAndPopularSourcesRequestsCountEachRowOnce() throws Exception {
        // Both routes run at the same time. Every reply must equal the single-request answer, so
        // rows read by overlapping requests are counted once.
        List<CompletableFuture<JsonArray>> records = atOnce(3, "jobs/records", MONTH);
        List<CompletableFuture<JsonArray>> sources = atOnce(6, "source/popular", MONTH + "&limit=5");
        for (CompletableFuture<JsonArray> reply : records) {
            JsonArray result = reply.get(60, TimeUnit.SECONDS);
            assertEquals(List.of(bucket("2024-01-01", "2024-01-31", 500), bucket("2024-02-01", "2024-02-29", 0), bucket("2024-03-01", "2024-03-20", 685)),
                    buckets(result, "records_ingested"));
            assertEquals(List.of(bucket("2024-01-01", "2024-01-31", 500), bucket("2024-02-01", "2024-02-29", 500), bucket("2024-03-01", "2024-03-20", 3685)),
                    buckets(result, "records_processed"));
        }
        for (CompletableFuture<JsonArray> reply : sources) {
            assertEquals(List.of("crm_api", "events_files", "legacy_oracle"), names(reply.get(60, TimeUnit.SECONDS)));
        }
    }

    @Test
    public void aRunCommandReturnsTheBatchesAfterTheFirst() throws Exception {
        CompletableFuture<JsonArray> jobs = new CompletableFuture<>();
        // With batchSize 2, getting 20 jobs back needs ten batches, so the later batches have to
        // be fetched and joined.
        vertx.runOnContext(v -> EMMetaDBUtil.executeRunCommand("find", new JsonObject().put("find", "jobs").put("batchSize", 2),
                res -> jobs.complete(res.succeeded() ? res.result().getJsonArray("result") : null)));
        assertEquals(20, jobs.get(60, TimeUnit.SECONDS).size());
    }

    @Test
    public void saasIngestionRowsCountTheSameTablesAndRecords() throws Exception {
        // The finally block clears the property, so tests that run afterwards see the non-saas
        // path.
        System.setProperty("iw_platform", "saas");
        try {
            assertEquals(2, (int) get("trends/table-data-jobs-count", MONTH).getInteger("total_table_count"));
            assertTrue(buckets(get("jobs/records", MONTH).getJsonArray("result"), "records_ingested").contains(bucket("2024-03-01", "2024-03-20", 685)));
        } finally {
            System.clearProperty("iw_platform");
        }
    }

    @Test
    public void newestJobsOfTheLastDaysWithTheirEntities() throws Exception {
        // With limit 3, the three newest jobs of the seven-day window come first, the newest at
        // index 0.
        JsonArray result = get("jobs/jobStatus", DAY + "&limit=3").getJsonArray("result");
        assertEquals(3, result.size());
        JsonObject newest = result.getJsonObject(0);
        assertEquals("660000000000000000000003", newest.getString("job_id"));
        assertEquals("sales_pipeline", newest.getString("entity_name"));
        assertEquals("pipeline_build", newest.getString("job_type"));
        // The expected start time is 11:01 UTC on 19 March: 11 hours and 60 seconds after that
        // day's midnight.
        assertEquals(epoch("2024-03-19") + 11 * 3600 + 60, (long) newest.getLong("start_time"));
        assertEquals("crm_api", result.getJsonObject(1).getString("entity_name"));
        assertEquals("churn_pipeline", result.getJsonObject(2).getString("entity_name"));
        assertEquals("failed", result.getJsonObject(2).getString("status"));
    }

    @Test
    public void artifactsCreatedPerMonth() throws Exception {
        JsonObject data = get("jobs/artifacts", MONTH);
        // The order is data sources, pipelines, workflows, cubes, each counted within the window.
        assertEquals(List.of(3, 2, 2, 1), List.of(data.getInteger("total_data_sources"), data.getInteger("total_pipelines"),
                data.getInteger("total_workflows"), data.getInteger("total_cubes")));
    }

    @Test
    public void popularWorkflowsByRuns() throws Exception {
        assertEquals(List.of("nightly_load", "hourly_sync"), names(get("jobs/workflows", MONTH + "&limit=5").getJsonArray("result")));
    }

    @Test
    public void activeDomainsByJobs() throws Exception {
        assertEquals(List.of("Sales", "Marketing"), names(get("jobs/active-domain/workflows", MONTH + "&limit=5").getJsonArray("result")));
    }

    @Test
    public void mostPopularPipelinesByBuilds() throws Exception {
        assertEquals(List.of("sales_pipeline", "churn_pipeline"), names(get("jobs/most-popular/pipeline", MONTH + "&limit=5").getJsonArray("result")));
    }

    @Test
    public void jobTypesPerWeek() throws Exception {
        JsonArray result = sorted(get("data/job-type", WEEK).getJsonArray("result"));
        assertEquals(2, result.size());
        // The values are compared as text, so every job type must be listed in this order, even
        // with a zero count.
        assertEquals(jobTypes(0, 1, 0), result.getJsonObject(0).getJsonArray("values").toString());
        assertEquals(jobTypes(1, 0, 1), result.getJsonObject(1).getJsonArray("values").toString());
    }

    private static String jobTypes(int export, int ingestion, int transformation) {
        return new JsonArray().add(new JsonObject().put("job_type", "export_job").put("count", export))
                .add(new JsonObject().put("job_type", "ingestion_job").put("count", ingestion))
                .add(new JsonObject().put("job_type", "transformation_job").put("count", transformation)).toString();
    }

    @Test
    public void popularSourcesByPipelineUseAndExports() throws Exception {
        // events_files: 2 pipeline uses; crm_api: 1 and 1 export job, ahead in sources' order
        assertEquals(List.of("crm_api", "events_files", "legacy_oracle"),
                names(get("source/popular", MONTH + "&limit=5").getJsonArray("result")));
    }

    @Test
    public void sourceSubtypesPerDay() throws Exception {
        // All seven daily buckets are present, including days without data.
        JsonArray result = sorted(get("data/source-subtype", DAY).getJsonArray("result"));
        assertEquals(7, result.size());
        for (int day = 0; day < 7; day++) {
            JsonObject bucket = result.getJsonObject(day);
            assertEquals(epoch("2024-03-14") + day * 86400L, (long) bucket.getLong("start_interval_value"));
            // Index 5 is 19 March, the only day with a new source: one oracle source under rdbms.
            // Every other day has null values.
            assertEquals(day == 5 ? new JsonObject().put("rdbms", new JsonArray().add(new JsonObject().put("source_type", "oracle").put("count", 1))) : null,
                    bucket.getJsonObject("values"));
        }
    }

    @Test
    public void pipelinesPerYearSinceTheFirstSource() throws Exception {
        // Yearly buckets start in 2019. A year without pipelines, such as 2020, still appears with
        // 0.
        JsonObject data = get("data/pipelines", ALL);
        assertEquals("all", data.getString("interval_type"));
        List<String> years = buckets(data.getJsonArray("result"), "count");
        assertEquals(List.of(bucket("2019-01-01", "2019-12-31", 1), bucket("2020-01-01", "2020-12-31", 0)), years.subList(0, 2));
        assertTrue(years.toString(), years.contains(bucket("2024-01-01", "2024-12-31", 2)));
    }

    @Test
    public void workflowsPerMonth() throws Exception {
        assertEquals(List.of(bucket("2024-01-01", "2024-01-31", 1), bucket("2024-02-01", "2024-02-29", 0), bucket("2024-03-01", "2024-03-20", 1)),
                buckets(get("data/workflows", MONTH).getJsonArray("result"), "count"));
    }

    @Test
    public void aggregateOfAllSections() throws Exception {
        // top_limit caps the rankings and jobs_count_limit caps recent_jobs.
        JsonObject data = get("data/aggregate", MONTH + "&top_limit=5&jobs_count_limit=20");
        assertEquals("month", data.getString("interval_type"));
        assertEquals(3, (int) data.getJsonObject("top_level_artifacts").getInteger("total_data_sources"));
        // The all-time total is 4 data sources, while the window counts 3.
        assertEquals(4, (int) data.getJsonObject("total_top_level_artifacts").getInteger("total_data_sources"));
        assertEquals(6, (int) data.getJsonObject("trends").getInteger("total_jobs_executed_count"));
        assertTrue(buckets(data.getJsonArray("records"), "records_processed").contains(bucket("2024-03-01", "2024-03-20", 3685)));
        assertEquals(7, data.getJsonArray("recent_jobs").size());
        assertEquals(List.of("crm_api", "events_files", "legacy_oracle"), names(data.getJsonArray("top_data_sources")));
        assertEquals(List.of("Sales", "Marketing"), names(data.getJsonArray("top_active_domains")));
        // This bucket keeps the three monthly user counts of the active users section.
        assertEquals(List.of(bucket("2024-01-01", "2024-01-31", 0), bucket("2024-02-01", "2024-02-29", 1), bucket("2024-03-01", "2024-03-20", 2)),
                buckets(data.getJsonArray("active_users"), "user_count"));
    }

    @Test
    public void cacheRefreshIsServedToLaterAggregateRequests() throws Exception {
        // The refresh is keyed by WEEK, which carries timestamp T. The reply is a success with an
        // empty data array.
        HttpResponse<String> response = send("PUT", "cache", WEEK, true);
        assertEquals(response.body(), 200, response.statusCode());
        assertEquals(new JsonObject().put("status", "success").put("data", new JsonArray()), new JsonObject(response.body()));
        // the entry is keyed by interval and duration: a later request is answered from it, as of T
        JsonObject data = get("data/aggregate", "interval_type=week&duration=2&top_limit=5&jobs_count_limit=20&timestamp=" + System.currentTimeMillis() / 1000);
        // last_updated_at is T, not the current timestamp sent, and the active users match the
        // buckets of the activeUsersPerWeek test.
        assertEquals(T, (long) data.getLong("last_updated_at"));
        assertEquals(List.of(bucket("2024-03-11", "2024-03-17", 1), bucket("2024-03-18", "2024-03-20", 1)),
                buckets(data.getJsonArray("active_users"), "user_count"));
    }

    @Test
    public void anUnknownIntervalTypeIsRefused() throws Exception {
        // "year" is not an accepted interval type. The reply is 500 with status "error" and the
        // error under data.
        HttpResponse<String> response = send("GET", "user/active", "interval_type=year&duration=1&timestamp=" + T, true);
        assertEquals(500, response.statusCode());
        JsonObject body = new JsonObject(response.body());
        assertEquals("error", body.getString("status"));
        assertEquals(new JsonObject().put("message", "Input Validation Error")
                        .put("localized_message", "[ERROR: Wrong input interval type in the request.]"),
                body.getJsonObject("data").getJsonObject("error"));
    }

    @Test
    public void nonNumericDurationAndLimitAreRefusedAsInput() throws Exception {
        // Both bad inputs are reported together, duration first and then the limit, which the
        // message calls topLimit.
        HttpResponse<String> response = send("GET", "jobs/workflows", "interval_type=week&duration=two&limit=five&timestamp=" + T, true);
        assertEquals(500, response.statusCode());
        assertEquals(new JsonObject().put("message", "Input Validation Error")
                        .put("localized_message", "[ERROR: Wrong input duration in the request., ERROR: Wrong input topLimit in the request.]"),
                new JsonObject(response.body()).getJsonObject("data").getJsonObject("error"));
    }

    @Test
    public void aRequestWithoutTokenIsUnauthorized() throws Exception {
        // Without an Authorization header, the route answers 401.
        assertEquals(401, send("GET", "jobs/artifacts", MONTH, false).statusCode());
    }
}
