/*
 * Seeds the iwmetadb database and starts GreenMail reflectively along with a SlackStandIn. It then
 * rewrites the platform config from IW_HOME with free ports and a per-run exchange, and deploys
 * the MetaDB, messaging and notification verticles plus one ConsumerVerticle per consumer name,
 * waiting on broker state after each. Tests post events to the publish route and use waitFor to
 * poll for their effects in the IMAP inbox, the Slack posts endpoint or the event_notifications
 * collection. All of this lives in static fields that start sets up once and stop tears down.
 */
package io.milerix.platform.notification.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.messaging.MessagingVerticle;
import io.milerix.platform.metadb.server.MetaDBVerticle;
import io.milerix.platform.notification.server.NotificationVerticle;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.milerix.platform.stubs.slack.SlackStandIn;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.lang.reflect.Array;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both event consumers end to end: events published through the notification service's route go
 * through a test exchange of the local RabbitMQ to the "user" and "artifact" consumers, which work
 * with the MetaDB service (over the MongoDB stand-in) and the messaging service (in-process
 * GreenMail, Slack stand-in). GreenMail runs in a class loader of its own, as javax.mail grants its
 * default Session, which both GreenMail and the messaging service take, to one class loader only.
 */
public class ConsumerVerticleTest {

    /**
     * Entity ids the events are published for; the assertions expect the seed data to hold them,
     * with PIPELINE among TABLE's dependents and subscribers set up for PIPELINE and SOURCE.
     */
    static final String SOURCE = "5f1000000000000000000001";
    static final String PIPELINE = "5f1000000000000000000002";
    static final String TABLE = "5f1000000000000000000003";

    // HTTP/1.1, as the services' own clients (Vert.x WebClient) speak it
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static Vertx vertx;
    static int mongoPort;
    static int port;
    /**
     * Kept as Object and driven by reflection, since GreenMail's classes are loaded only by the
     * separate class loader and this class cannot name them.
     */
    static Object greenMail;
    static int imapPort;
    static SlackStandIn slack;
    static Connection rabbit;
    static String exchange;

    @BeforeClass
    public static void start() throws Exception {
        mongoPort = MongoStandIn.shared().getLocalAddress().getPort();
        MongoStandIn.seed(mongoPort, new File("src/test/resources/seed"), "iwmetadb");
        int smtpPort = freePort();
        imapPort = freePort();
        // Collects the jar (code source location) of each listed class, so GreenMail, javax.mail,
        // activation and the SLF4J API are loaded again from the same jars by the new loader.
        List<URL> jars = new ArrayList<>();
        for (String name : new String[]{"com.icegreen.greenmail.util.GreenMail", "javax.mail.Session",
                "javax.activation.DataHandler", "org.slf4j.Logger"}) {
            jars.add(Class.forName(name, false, ConsumerVerticleTest.class.getClassLoader())
                    .getProtectionDomain().getCodeSource().getLocation());
        }
        // With the platform loader as parent, none of these classes are delegated to the test's
        // loader, so the new loader defines its own copies of them.
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        // GreenMail's constructor takes an array of the new loader's ServerSetup type, so the
        // array is built with reflection: SMTP on smtpPort for the messaging service to send to,
        // and IMAP on imapPort for inbox to read.
        Object setups = Array.newInstance(setup, 2);
        Array.set(setups, 0, setup.getConstructor(int.class, String.class, String.class).newInstance(smtpPort, "127.0.0.1", "smtp"));
        Array.set(setups, 1, setup.getConstructor(int.class, String.class, String.class).newInstance(imapPort, "127.0.0.1", "imap"));
        greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setups.getClass()).newInstance(setups);
        // the sender of iw_home's messaging settings
        greenMail.getClass().getMethod("setUser", String.class, String.class, String.class)
                .invoke(greenMail, "noreply@example.com", "noreply@example.com", "secret");
        greenMail.getClass().getMethod("start").invoke(greenMail);
        slack = new SlackStandIn(0, List.of("alerts"));

        // Starts from the platform config under IW_HOME and overrides only ports, the Slack and
        // SMTP endpoints, the exchange name and the consumer reset flag; every other setting comes
        // from that file.
        JsonObject conf = CommonsUtil.getJsonFromFile(System.getProperty("IW_HOME") + "/platform/conf/platform-config.json");
        conf.getJsonObject("metadb-service").put("port", freePort());
        JsonObject messaging = conf.getJsonObject("messaging-service").put("port", freePort())
                .put("slack.api.url", "http://127.0.0.1:" + slack.port() + "/api/");
        messaging.getJsonObject("email.settings").put("smtpHost", "127.0.0.1").put("smtpPort", smtpPort);
        port = freePort();
        JsonObject notification = conf.getJsonObject("notification-service");
        notification.getJsonObject("controller").put("port", port);
        // A random exchange name per run keeps this run's queues and messages apart from any other
        // run on the same local broker; stop deletes it.
        exchange = "notifications-test-" + UUID.randomUUID();
        notification.getJsonObject("broker").put("exchange.name", exchange);
        notification.getJsonObject("consumer").put("reset", true);

        vertx = Vertx.vertx();
        deploy(new MetaDBVerticle(), conf);
        deploy(new MessagingVerticle(), conf);
        deploy(new NotificationVerticle(), conf);
        // Uses the connection factory's defaults, so this reaches a broker on localhost with the
        // client's default port and credentials.
        rabbit = new ConnectionFactory().newConnection();
        // the consumers bind to the exchange the notification service declares
        waitFor(() -> rabbit.createChannel().exchangeDeclarePassive(exchange) != null);
        for (String name : new String[]{"user", "artifact"}) {
            // The consumer name goes in through a system property, so it is set just before each
            // deploy. The loop moves on only once a queue of that name has a consumer attached, so
            // both consumers are listening before any test publishes.
            System.setProperty("consumer.name", name);
            deploy(new ConsumerVerticle(), conf);
            waitFor(() -> rabbit.createChannel().queueDeclarePassive(name).getConsumerCount() > 0);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        rabbit.createChannel().exchangeDelete(exchange);
        rabbit.close();
        vertx.close();
        greenMail.getClass().getMethod("stop").invoke(greenMail);
        slack.stop();
    }

    @Test
    public void userConsumerMailsAndPostsToTheSubscribers() throws Exception {
        // The assertions expect the seed to subscribe two mail recipients and the alerts Slack
        // channel to PIPELINE's failed builds, with the message text becoming both the mail
        // subject and the post text.
        publish(event(PIPELINE, "pipeline", "pipeline_build", "FAILED", "Pipeline orders_pipeline failed"));

        waitFor(() -> inbox("ann@example.com").size() == 1 && inbox("ops@example.com").size() == 1);
        assertEquals("Pipeline orders_pipeline failed", inbox("ann@example.com").get(0));
        JsonArray posts = new JsonArray();
        // JsonArray.addAll returns the same array, so posts grows across polls and the loop ends
        // once any post has arrived.
        waitFor(() -> posts.addAll(slackPosts("alerts")).size() > 0);
        assertEquals("Pipeline orders_pipeline failed", posts.getJsonObject(0).getString("text"));
    }

    @Test
    public void onlyTheSubscribedJobStatusIsNotified() throws Exception {
        // Both a SUCCESS and a FAILED crawl are published; the seeded subscription is expected to
        // notify on FAILED only.
        publish(event(SOURCE, "source", "source_crawl", "SUCCESS", "Source crawl succeeded"));
        publish(event(SOURCE, "source", "source_crawl", "FAILED", "Source crawl failed"));

        waitFor(() -> inbox("bob@example.com").size() > 0);
        // After the first mail arrives, half a second gives a mail for the SUCCESS event time to
        // arrive if one were sent, so the exact-list check would catch it.
        Thread.sleep(500);
        assertEquals(List.of("Source crawl failed"), inbox("bob@example.com"));
    }

    @Test
    public void artifactConsumerStoresTheSchemaChangeWithItsDependents() throws Exception {
        JsonObject event = event(TABLE, "table", "schema_change", "SUCCESS", "Schema of orders changed");
        // The schema-change event names its source through source_id; the artifact consumer is
        // expected to store it with PIPELINE in entities_affected and itself as creator.
        event.getJsonObject("event_entity").put("source_id", SOURCE);
        publish(event);

        // notificationOf returns null until the document exists, so waitFor keeps polling and then
        // hands back the stored document.
        Document stored = waitFor(() -> notificationOf(TABLE));
        assertEquals("Artifact Consumer", stored.getString("created_by"));
        Document affected = stored.getList("entities_affected", Document.class).get(0);
        assertEquals(PIPELINE, affected.getString("entity_id"));
        assertEquals("pipeline", affected.getString("entity_type"));
    }

    @Test
    public void deleteEventOfAnEntityNoLongerStoredIsStillRecorded() throws Exception {
        // An id absent from the seed, so no entity or dependents can be looked up for it; the
        // event is still expected to be stored, with an empty entities_affected list.
        String gone = "5f10000000000000000000aa";
        publish(event(gone, "pipeline", "delete_entity", "SUCCESS", "Pipeline deleted"));

        Document stored = waitFor(() -> notificationOf(gone));
        assertEquals("delete_entity", ((Document) ((Document) stored.get("event")).get("event_entity")).getString("job_type"));
        assertTrue(stored.getList("entities_affected", Document.class).isEmpty());
    }

    static JsonObject event(String id, String type, String jobType, String status, String text) {
        return new JsonObject().put("event_type", "NOTIFICATION").put("created_at", System.currentTimeMillis())
                .put("created_by", "admin@milerix.io")
                .put("event_entity", new JsonObject().put("id", id).put("type", type).put("job_type", jobType).put("job_status", status))
                .put("message", new JsonObject().put("text", text));
    }

    static void publish(JsonObject event) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/notification/publish"))
                .header("Authorization", "Bearer " + CommonsUtil.getDefaultDelegationToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(event.encode())).build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(response.body(), 200, response.statusCode());
    }

    /**
     * Subjects of the mails in the recipient's inbox, read over IMAP (GreenMail's login and password
     * of a recipient are its address; the login fails until a first mail made the account).
     */
    static List<String> inbox(String email) throws Exception {
        // Session.getInstance makes a new session rather than taking the default one, and each
        // call opens and closes its own IMAP connection.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, email, email);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        List<String> subjects = new ArrayList<>();
        for (Message mail : inbox.getMessages()) {
            subjects.add(mail.getSubject());
        }
        store.close();
        return subjects;
    }

    static JsonArray slackPosts(String channel) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + slack.port() + "/api/posts?channel=" + channel)).build();
        return new JsonObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body()).getJsonArray("posts");
    }

    /**
     * Opens a client per call, closed by try-with-resources; first gives null while no
     * notification for the entity id is stored.
     */
    static Document notificationOf(String entityId) {
        try (MongoClient client = new MongoClient("127.0.0.1", mongoPort)) {
            return client.getDatabase("iwmetadb").getCollection("event_notifications")
                    .find(new Document("event.event_entity.id", entityId)).first();
        }
    }

    /**
     * Polls until the call gives a result other than null or false (failures count as not yet).
     */
    static <T> T waitFor(Callable<T> call) throws Exception {
        // 150 tries 100 ms apart give roughly 15 seconds before the AssertionError.
        for (int i = 0; i < 150; i++) {
            try {
                T result = call.call();
                // Only null and Boolean.FALSE count as not ready, so a non-boolean result such as
                // an Integer 0 or an empty list ends the wait.
                if (result != null && !Boolean.FALSE.equals(result)) {
                    return result;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Blocks the test thread until Vert.x reports the deployment, for at most 30 seconds; a failed
     * deploy comes back from get as an ExecutionException.
     */
    static void deploy(AbstractVerticle verticle, JsonObject conf) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(conf), r -> {
            if (r.succeeded()) done.complete(r.result()); else done.completeExceptionally(r.cause());
        });
        done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is read and then released on close so a
     * service can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
