/*
 * Checks that LineageUtil's refresh calls reach a local lineage service, which records each
 * request it gets. The shared MongoDB server is started first and platform_port is pointed at the
 * lineage service. One sync and one async refresh are then sent, and the service's request list is
 * read back. The property is cleared and the service stopped in finally, even when an assertion
 * fails.
 */
package io.milerix.platform.server;

import static org.junit.Assert.assertEquals;

import io.milerix.platform.common.util.LineageUtil;
import io.milerix.platform.stubs.lineage.LineageStandIn;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * LineageUtil's refresh requests, sent (as LineageClient does) to platform_host:platform_port with the default
 * delegation token (conf.properties, with MetaDB's admin overrides), reach the lineage stand-in when platform_port is set to its port, which records them.
 */
public class LineageRequestTest {

    @Test
    public void refreshRequestsAreRecordedByTheLineageService() throws Exception {
        // Starts the shared MongoDB server if it is not running, since the delegation token used
        // by LineageUtil depends on MetaDB.
        MongoStandIn.shared();
        // Port 0 lets the lineage service take any free port.
        LineageStandIn lineage = new LineageStandIn(0);
        // LineageUtil is created only after this, so its requests go to the lineage service's
        // port.
        System.setProperty("platform_port", String.valueOf(lineage.port()));
        try {
            LineageUtil util = new LineageUtil();
            // The sync call returns the service's reply as text, which is parsed to check the
            // refreshed state.
            JsonObject sync = new JsonObject(util.refreshCreateEntityLineageSync("5f00000000000000000000a1", "table"));
            assertEquals("refreshed", sync.getJsonObject("result").getString("state"));
            util.refreshDeleteEntityLineageAsync("5f00000000000000000000b1", "source");

            String listed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + lineage.port() + "/api/v1/lineage/requests")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // Requests are listed in arrival order. The sync request is first because it completed
            // before the async one was sent.
            JsonArray requests = new JsonObject(listed).getJsonArray("result");
            assertEquals(2, requests.size());
            JsonObject first = requests.getJsonObject(0);
            assertEquals("table", first.getString("entity_type"));
            // One entity id becomes a one-element entity_ids array.
            assertEquals(new JsonArray().add("5f00000000000000000000a1"), first.getJsonArray("entity_ids"));
            assertEquals("SYNC", first.getString("request_mode"));
            // A create refresh is recorded with operation DEFAULT and a delete refresh with
            // DELETE.
            assertEquals("DEFAULT", first.getString("operation"));
            JsonObject second = requests.getJsonObject(1);
            assertEquals("ASYNC", second.getString("request_mode"));
            assertEquals("DELETE", second.getString("operation"));
        } finally {
            // Clears platform_port so later tests in the same JVM do not send platform requests to
            // this port.
            System.clearProperty("platform_port");
            lineage.stop();
        }
    }
}
