/*
 * Records Prometheus request metrics for Vert.x routes in two steps: initRequest when a request
 * starts and closeRequest when it ends, both labelled by host, service, endpoint and HTTP method.
 * Each call returns at once unless enable_platform_metrics parses as true; a missing setting
 * counts as true. initRequest stores a random id in the routing context and keeps the started
 * latency timer in a static map under that id. closeRequest uses the id to take the timer back out
 * and record the elapsed time, so both calls must be made on the same context. The metrics are
 * registered with the default registry when the class loads.
 */
package io.milerix.platform.common.util;

import io.milerix.platform.common.config.IWConf;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.Summary;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsUtil {

    private static final Counter REQUESTS_TOTAL = Counter.build()
            .name("request_total").help("Total requests.")
            .labelNames("host", "service", "endpoint", "method")
            .register();

    /**
     * The extra status label splits responses by code, so a 200 and a 404 on the same endpoint are
     * counted apart.
     */
    private static final Counter RESPONSE_TOTAL = Counter.build()
            .name("response_total").help("Total response.")
            .labelNames("host", "service", "endpoint", "method", "status")
            .register();

    /**
     * Raised in initRequest and lowered in closeRequest, so a request that never reaches
     * closeRequest stays counted as in progress.
     */
    private static final Gauge IN_PROGRESS_REQUESTS = Gauge.build()
            .name("in_progress_requests").help("in progress requests.")
            .labelNames("host", "service", "endpoint", "method")
            .register();

    /**
     * Observes whatever bytesRead reports when initRequest runs, which can be less than the full
     * body if reading is still under way.
     */
    private static final Summary RECEIVED_BYTES = Summary.build()
            .name("request_size_bytes").help("Request size in bytes.")
            .labelNames("host", "service", "endpoint", "method")
            .register();

    private static final Histogram REQUEST_LATENCY_HISTOGRAM = Histogram.build()
            .name("request_latency_seconds").help("Request latency agg seconds.")
            .labelNames("host", "service", "endpoint", "method")
            .register();

    /**
     * Timers are keyed by per-request id because the map is shared by all requests; closeRequest
     * removes each entry it uses.
     */
    private static Map<String, Histogram.Timer> histogramTimerMap = new ConcurrentHashMap<>();

    private static Map<String, Summary.Timer> summaryTimerMap = new HashMap<>();

    /**
     * Context key under which initRequest leaves the request's id for closeRequest.
     */
    private static final String UNIQUE_ID = "prom_id";

    /**
     * The endpoint label is the matched route's path (its parameters unfilled), else the request path without its query.
     */
    private static String endpoint(RoutingContext context) {
        Route route = context.currentRoute();
        // Using the route pattern keeps label values few, so /jobs/1 and /jobs/2 both count under
        // a pattern such as /jobs/:id.
        return route != null && route.getPath() != null ? route.getPath() : context.request().path();
    }

    /***
     - Counts the request, raises the in-progress gauge, observes the request size and starts a latency timer.
     - The timer is kept under a per-request id stored in the context so closeRequest can stop it.
     @param service
     @param context
     */
    public static void initRequest(String service, RoutingContext context) {
        Boolean enableMetricsFlag = Boolean.parseBoolean(IWConf.getConfig().getString("enable_platform_metrics", "true"));
        if (!enableMetricsFlag) {
            return;
        }
        // Values must follow the order of labelNames on the metrics above: host, service,
        // endpoint, method.
        String [] labels = {context.request().host(), service, endpoint(context), context.request().method().name()};
        REQUESTS_TOTAL.labels(labels).inc();
        IN_PROGRESS_REQUESTS.labels(labels).inc();
        RECEIVED_BYTES.labels(labels).observe(context.request().bytesRead());
        Histogram.Timer historyReqTimer = REQUEST_LATENCY_HISTOGRAM.labels(labels).startTimer();
        String promId = UUID.randomUUID().toString();
        context.put(UNIQUE_ID, promId);
        histogramTimerMap.put(promId, historyReqTimer);
    }

    /***
     - Lowers the in-progress gauge, counts the response by status and stops the latency timer started in initRequest.
     @param service
     @param context
     */
    public static void closeRequest(String service, RoutingContext context) {
        Boolean enableMetricsFlag = Boolean.parseBoolean(IWConf.getConfig().getString("enable_platform_metrics", "true"));
        if (!enableMetricsFlag) {
            return;
        }
        String [] labels = {context.request().host(), service, endpoint(context), context.request().method().name()};
        IN_PROGRESS_REQUESTS.labels(labels).dec();
        // The status is read when closeRequest runs, so it should be called after the response
        // status is set; a 404 is recorded as the label value "404".
        RESPONSE_TOTAL.labels(context.request().host(), service, endpoint(context), context.request().method().name(), Integer.toString(context.response().getStatusCode())).inc();
        String promId = context.get(UNIQUE_ID);
        // No id means initRequest started no timer for this context, so only the duration step is
        // skipped.
        if (promId != null) {
            // Removing the entry both frees it and makes a second closeRequest on the same context
            // find no timer.
            Histogram.Timer hisTimer = histogramTimerMap.remove(promId);
            if (hisTimer != null) {
                hisTimer.observeDuration();
            }
        }
    }

}
