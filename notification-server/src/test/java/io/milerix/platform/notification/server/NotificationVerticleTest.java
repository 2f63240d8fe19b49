/*
 * Seeds iwmetadb with the test resources and the users of IW_HOME's seed, then deploys the MetaDB
 * and notification verticles on free ports with a per-run exchange. Once the service has declared
 * that exchange, it binds a queue of its own to it. Tests call the routes through call with the
 * delegation token and check the effect in the user_notification_subscription collection or, for
 * publishes, in the next message on that queue. The database, queue and broker connection are
 * static and shared by every test.
 */
package io.milerix.platform.notification.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventType;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.metadb.server.MetaDBVerticle;
import io.milerix.platform.notification.common.client.NotificationClient;
import io.milerix.platform.notification.common.client.NotificationClientConfig;
import io.milerix.platform.notification.common.model.EventEntity;
import io.milerix.platform.notification.common.model.EventMessage;
import io.milerix.platform.notification.common.model.JobStatus;
import io.milerix.platform.notification.common.model.NotificationEvent;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The notification service's routes, deployed in-process with the MetaDB service over the MongoDB
 * stand-in; published events are read from a queue bound to a test exchange of the local RabbitMQ.
 */
public class NotificationVerticleTest {

    /**
     * Entity ids the seed is expected to hold; subscribing to an id absent from it is refused, as
     * unknownEntityOrUserIsRefused checks.
     */
    static final String SOURCE = "5f1000000000000000000001";
    static final String PIPELINE = "5f1000000000000000000002";
    static final String TABLE = "5f1000000000000000000003";
    /**
     * External subscriber ids, expected among the seed's notification_subscribers, since an
     * unknown external id is refused.
     */
    static final String EXTERNAL_1 = "5f1000000000000000000011";
    static final String EXTERNAL_2 = "5f1000000000000000000012";
    // a user of iw_home's seed
    static final String SEEDED = "5f0000000000000000000011";

    // HTTP/1.1, as the services' own clients (Vert.x WebClient) speak it
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static Vertx vertx;
    static int mongoPort;
    static int port;
    static String token;
    static Connection rabbit;
    /**
     * The channel whose passive declare first succeeded; it is then used to declare and bind the
     * queue, read messages and finally delete the exchange.
     */
    static Channel channel;
    static String queue;
    static String exchange;

    @BeforeClass
    public static void start() throws Exception {
        mongoPort = MongoStandIn.shared().getLocalAddress().getPort();
        MongoStandIn.seed(mongoPort, new File("src/test/resources/seed"), "iwmetadb");
        try (MongoClient client = new MongoClient("127.0.0.1", mongoPort)) {
            // users.json holds a JSON array; wrapping it as {"d": ...} lets Document.parse read it
            // and getList hand the entries to insertMany.
            String users = Files.readString(Path.of(System.getProperty("IW_HOME"), "seed", "users.json"));
            client.getDatabase("iwmetadb").getCollection("users").insertMany(Document.parse("{\"d\": " + users + "}").getList("d", Document.class));
        }
        JsonObject conf = CommonsUtil.getJsonFromFile(System.getProperty("IW_HOME") + "/platform/conf/platform-config.json");
        // Only the two ports and the exchange name change; every other setting comes from the
        // platform config under IW_HOME.
        conf.getJsonObject("metadb-service").put("port", freePort());
        port = freePort();
        conf.getJsonObject("notification-service").getJsonObject("controller").put("port", port);
        // A random exchange per run keeps this run's queue and messages apart from others on the
        // same broker; stop deletes it.
        exchange = "notifications-test-" + UUID.randomUUID();
        conf.getJsonObject("notification-service").getJsonObject("broker").put("exchange.name", exchange);
        // Sent as the bearer token by call and by the NotificationClient test;
        // requestWithoutTokenIsRejected leaves it out.
        token = CommonsUtil.getDefaultDelegationToken();

        vertx = Vertx.vertx();
        deploy(new MetaDBVerticle(), conf);
        deploy(new NotificationVerticle(), conf);
        // a queue of our own on the exchange, once the service has declared it, to see what it publishes
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        rabbit = factory.newConnection();
        // channel stays null until a passive declare succeeds. A failed declare throws IOException
        // and closes its channel, so each try opens a new one; on the 101st failure, after about
        // 10 seconds of 100 ms waits, the error is rethrown.
        for (int i = 0; channel == null; i++) {
            try {
                Channel declared = rabbit.createChannel();
                declared.exchangeDeclarePassive(exchange);
                channel = declared;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        // The no-argument queueDeclare makes a server-named, exclusive, auto-deleting queue, so it
        // goes away when the connection closes.
        queue = channel.queueDeclare().getQueue();
        // Bound with an empty routing key; nextMessage reads whatever the exchange delivers to it.
        channel.queueBind(queue, exchange, "");
    }

    @AfterClass
    public static void stop() throws Exception {
        channel.exchangeDelete(exchange);
        rabbit.close();
        vertx.close();
    }

    @Test
    public void subscribeStoresOneDocumentPerUser() throws Exception {
        // Three kinds of user in one request: an id that is not an ObjectId, a user from the seed
        // and an external subscriber; each is expected to get a document of its own.
        JsonObject reply = call("POST", "/subscribe", subscribe(SOURCE, "source",
                user("user-1", "internal"), user(SEEDED, "internal"), user(EXTERNAL_1, "external")));
        assertEquals(200, (int) reply.getInteger("status"));
        assertEquals("Successfully subscribed", reply.getString("result"));

        Document stored = subscriptionOf("user-1");
        // The request sends the type in lower case, and the stored user_type is expected in upper
        // case.
        assertEquals("INTERNAL", stored.getString("user_type"));
        assertEquals(SOURCE, ((Document) stored.getList("subscriptions", Document.class).get(0)).getString("entity_id"));
        assertNotNull(subscriptionOf(EXTERNAL_1));
    }

    @Test
    public void resubscribingKeepsOtherEntitiesAndReplacesTheSameOne() throws Exception {
        call("POST", "/subscribe", subscribe(SOURCE, "source", user("user-2", "internal")));
        call("POST", "/subscribe", subscribe(TABLE, "table", user("user-2", "internal")));
        // Resubscribing to SOURCE with SLACK instead of EMAIL is expected to replace that entry
        // and keep TABLE's. The replaced entry is stored after it, so TABLE comes first and SOURCE
        // second.
        JsonObject again = subscribe(SOURCE, "source", user("user-2", "internal"));
        again.getJsonArray("users").getJsonObject(0).put("notify_via", new JsonArray().add("SLACK"));
        assertEquals(200, (int) call("POST", "/subscribe", again).getInteger("status"));

        List<Document> subscriptions = subscriptionOf("user-2").getList("subscriptions", Document.class);
        assertEquals(2, subscriptions.size());
        assertEquals(TABLE, subscriptions.get(0).getString("entity_id"));
        assertEquals(Arrays.asList("SLACK"), subscriptions.get(1).getList("notify_via", String.class));
    }

    @Test
    public void subscribingUnderTheOtherUserTypeKeepsItsOwnDocument() throws Exception {
        // one id that is both an internal user and an external subscriber
        String both = "5f1000000000000000000013";
        // The same id goes in as a string _id in users and as an ObjectId _id in
        // notification_subscribers, so it passes the user check under either type.
        try (MongoClient client = new MongoClient("127.0.0.1", mongoPort)) {
            MongoDatabase db = client.getDatabase("iwmetadb");
            db.getCollection("users").insertOne(new Document("_id", both));
            db.getCollection("notification_subscribers").insertOne(new Document("_id", new ObjectId(both)));
        }
        call("POST", "/subscribe", subscribe(SOURCE, "source", user(both, "internal")));
        // The external subscribe must create a second document told apart by user_type rather than
        // overwrite the internal one, which keeps its single SOURCE entry.
        assertEquals(200, (int) call("POST", "/subscribe", subscribe(TABLE, "table", user(both, "external"))).getInteger("status"));

        assertEquals(1, subscriptionOf(both, "INTERNAL").getList("subscriptions", Document.class).size());
        assertEquals(TABLE, subscriptionOf(both, "EXTERNAL").getList("subscriptions", Document.class).get(0).getString("entity_id"));

        // Unsubscribe takes a single user with the type in upper case, and is expected to empty
        // only the EXTERNAL document's list.
        call("PUT", "/unsubscribe", new JsonObject().put("entity_id", TABLE).put("entity_type", "table")
                .put("user", new JsonObject().put("id", both).put("type", "EXTERNAL")));
        assertTrue(subscriptionOf(both, "EXTERNAL").getList("subscriptions", Document.class).isEmpty());
    }

    @Test
    public void subscribersOfAnEntityAreListed() throws Exception {
        call("POST", "/subscribe", subscribe(PIPELINE, "pipeline", user(EXTERNAL_2, "external")));

        // The subscriber list is read from result, with the entity id and each user's id, type and
        // notify_via in snake case.
        JsonObject result = call("GET", "/pipeline/" + PIPELINE + "/subscribers", null).getJsonObject("result");
        assertEquals(PIPELINE, result.getString("entity_id"));
        JsonObject subscriber = result.getJsonArray("users").getJsonObject(0);
        assertEquals(EXTERNAL_2, subscriber.getString("id"));
        assertEquals("EXTERNAL", subscriber.getString("type"));
        assertEquals("EMAIL", subscriber.getJsonArray("notify_via").getString(0));
    }

    @Test
    public void unsubscribeRemovesOnlyThatEntity() throws Exception {
        // Subscribes one user to both SOURCE and TABLE, so removing SOURCE should leave exactly
        // the TABLE entry.
        call("POST", "/subscribe", subscribe(SOURCE, "source", user("user-3", "internal")));
        call("POST", "/subscribe", subscribe(TABLE, "table", user("user-3", "internal")));

        JsonObject request = new JsonObject().put("entity_id", SOURCE).put("entity_type", "source")
                .put("user", new JsonObject().put("id", "user-3").put("type", "INTERNAL"));
        JsonObject reply = call("PUT", "/unsubscribe", request);
        assertEquals("Successfully unsubscribed", reply.getString("result"));

        List<Document> subscriptions = subscriptionOf("user-3").getList("subscriptions", Document.class);
        assertEquals(1, subscriptions.size());
        assertEquals(TABLE, subscriptions.get(0).getString("entity_id"));
    }

    @Test
    public void deletingASubscriberDropsItsSubscriptions() throws Exception {
        call("POST", "/subscribe", subscribe(TABLE, "table", user(EXTERNAL_1, "external")));
        assertNotNull(subscriptionOf(EXTERNAL_1));

        // DELETE by type and id is expected to remove the whole subscription document, so the
        // lookup then returns null.
        JsonObject reply = call("DELETE", "/subscriber/external/" + EXTERNAL_1, null);
        assertEquals(200, (int) reply.getInteger("status"));
        assertNull(subscriptionOf(EXTERNAL_1));
    }

    @Test
    public void publishedEventReachesTheExchange() throws Exception {
        // The event is serialized with Vert.x's Json.encode and posted as JSON; the reply's result
        // carries the message and the id that the published copy is expected to share.
        JsonObject reply = call("POST", "/publish", new JsonObject(Json.encode(event(PIPELINE, EntityType.pipeline))));
        assertEquals("Event published.", reply.getJsonObject("result").getString("message"));

        JsonObject body = nextMessage();
        assertEquals(reply.getJsonObject("result").getString("id"), body.getString("id"));
        assertEquals(PIPELINE, body.getJsonObject("event_entity").getString("id"));
        assertEquals("pipeline_build", body.getJsonObject("event_entity").getString("job_type"));
    }

    @Test
    public void notificationClientPublishesThroughTheService() throws Exception {
        // NotificationClient reaches the same route with host, port and token; its reply comes
        // back as a string, so only the text is checked.
        NotificationClient client = new NotificationClient(new NotificationClientConfig()
                .setHostName("127.0.0.1").setPort(port).setAuthToken(token));
        String reply = client.publishEvent(event(SOURCE, EntityType.source));
        assertTrue(reply, reply.contains("Event published."));
        assertEquals(SOURCE, nextMessage().getJsonObject("event_entity").getString("id"));
    }

    @Test
    public void unknownEntityOrUserIsRefused() throws Exception {
        // call parses the body whatever the HTTP status, so the 500 checked here is the status
        // field inside the reply JSON, next to its errors array.
        JsonObject noEntity = call("POST", "/subscribe", subscribe("5f10000000000000000000ff", "source", user("user-1", "internal")));
        assertEquals(500, (int) noEntity.getInteger("status"));
        assertTrue(noEntity.encode(), noEntity.getJsonArray("errors").getString(0).contains("not found"));

        JsonObject noUser = call("POST", "/subscribe", subscribe(SOURCE, "source", user("5f10000000000000000000fe", "external")));
        assertEquals(500, (int) noUser.getInteger("status"));
        assertTrue(noUser.encode(), noUser.getJsonArray("errors").getString(0).contains("User with id '5f10000000000000000000fe'"));

        // Publishing is refused as well when the event's entity does not exist.
        JsonObject unpublished = call("POST", "/publish", new JsonObject(Json.encode(event("5f10000000000000000000ff", EntityType.pipeline))));
        assertEquals(500, (int) unpublished.getInteger("status"));
    }

    @Test
    public void invalidEventIsRefused() throws Exception {
        JsonObject event = new JsonObject(Json.encode(event(PIPELINE, EntityType.pipeline)));
        // With created_by and job_status both removed, both messages are expected together in the
        // first error string.
        event.remove("created_by");
        event.getJsonObject("event_entity").remove("job_status");
        JsonObject reply = call("POST", "/publish", event);
        assertEquals(500, (int) reply.getInteger("status"));
        String errors = reply.getJsonArray("errors").getString(0);
        assertTrue(errors, errors.contains("created by can not be null") && errors.contains("job status cannot be null"));
    }

    @Test
    public void requestWithoutTokenIsRejected() throws Exception {
        // Sent without the Authorization header and checked on the HTTP status itself, since call
        // always adds the token.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(url("/pipeline/" + PIPELINE + "/subscribers")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, response.statusCode());
    }

    /**
     * Builds a FAILED pipeline_build event with the message text "Build failed"; the event setters
     * chain, so type, time and creator are set in one statement.
     */
    static NotificationEvent event(String entityId, EntityType type) {
        EventEntity entity = new EventEntity();
        entity.setId(entityId);
        entity.setType(type);
        entity.setJobType(EntityJobType.pipeline_build);
        entity.setJobStatus(JobStatus.FAILED);
        EventMessage message = new EventMessage();
        message.setText("Build failed");
        NotificationEvent event = new NotificationEvent().setEventEntity(entity).setMessage(message);
        event.setEventType(EventType.NOTIFICATION).setCreatedAt(new Date()).setCreatedBy("admin@milerix.io");
        return event;
    }

    /**
     * Builds the subscribe body: one entity id and type, with the given users in order.
     */
    static JsonObject subscribe(String entityId, String entityType, JsonObject... users) {
        JsonArray list = new JsonArray();
        for (JsonObject u : users) {
            list.add(u);
        }
        return new JsonObject().put("entity_id", entityId).put("entity_type", entityType).put("users", list);
    }

    /**
     * Each user asks for EMAIL and for FAILED BUILD events, in the snake-case shape User binds.
     */
    static JsonObject user(String id, String type) {
        return new JsonObject().put("id", id).put("type", type)
                .put("notify_via", new JsonArray().add("EMAIL"))
                .put("notify_events", new JsonArray().add(new JsonObject().put("event_job_type", "BUILD")
                        .put("notify_on", new JsonArray().add("FAILED"))));
    }

    static Document subscriptionOf(String userId) {
        return subscriptionMatching(new Document("user_id", userId));
    }

    /**
     * Adding user_type picks between the INTERNAL and EXTERNAL documents one id can have.
     */
    static Document subscriptionOf(String userId, String userType) {
        return subscriptionMatching(new Document("user_id", userId).append("user_type", userType));
    }

    /**
     * Opens a client per call, closed by try-with-resources; first returns null when nothing
     * matches, which the assertNull in the delete test relies on.
     */
    static Document subscriptionMatching(Document filter) {
        try (MongoClient client = new MongoClient("127.0.0.1", mongoPort)) {
            MongoDatabase db = client.getDatabase("iwmetadb");
            return db.getCollection("user_notification_subscription").find(filter).first();
        }
    }

    /**
     * The body of the next message on the test queue: the event as JSON.
     */
    static JsonObject nextMessage() throws Exception {
        for (int i = 0; i < 100; i++) {
            // With autoAck true, the message is removed as it is read, and a null response means
            // the queue is empty; 100 polls 100 ms apart give about 10 seconds.
            GetResponse response = channel.basicGet(queue, true);
            if (response != null) {
                return new JsonObject(new String(response.getBody(), StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message on the exchange");
    }

    /**
     * A null body sends no body; the reply is parsed as JSON whatever the HTTP status, so tests
     * read the status field inside it.
     */
    static JsonObject call(String method, String path, JsonObject body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(url(path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.encode()))
                .build();
        return new JsonObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    static URI url(String path) {
        return URI.create("http://127.0.0.1:" + port + "/api/v1/notification" + path);
    }

    /**
     * Blocks until Vert.x reports the deployment, for at most 30 seconds; a failed deploy is
     * thrown from get as an ExecutionException.
     */
    static void deploy(AbstractVerticle verticle, JsonObject conf) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(conf), r -> {
            if (r.succeeded()) done.complete(r.result()); else done.completeExceptionally(r.cause());
        });
        done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Binding port 0 lets the OS choose a free port, which is read and released on close so a
     * service can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
