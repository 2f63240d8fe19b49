package io.milerix.platform.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.stubs.slack.SlackStandIn;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.Array;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MessagingVerticle on a free port with the settings of iw_home, its SMTP host an in-process GreenMail
 * and its Slack Web API the Slack stand-in; mail is read back from GreenMail over IMAP, posts from the
 * stand-in. GreenMail runs in a class loader of its own: it and EmailService each take javax.mail's
 * default Session, which one class loader grants to one authenticator only.
 */
public class MessagingVerticleTest {

    // HTTP/1.1, as the services' own clients (Vert.x WebClient) speak it
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * This is typed Object because the GreenMail class lives only in the separate loader, so every
     * call to it goes through reflection.
     */
    private static Object greenMail;
    private static int imapPort;
    private static SlackStandIn slack;
    private static Vertx vertx;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Each port is found by binding port 0 and releasing it, and is then passed to whichever
        // server must listen on it.
        int smtpPort = freePort();
        imapPort = freePort();
        List<URL> jars = new ArrayList<>();
        // Each class named here is loaded without being initialised, only to find the jar it came
        // from. The resulting jars are GreenMail, javax.mail, activation and slf4j.
        for (String name : Arrays.asList("com.icegreen.greenmail.util.GreenMail", "javax.mail.Session",
                "javax.activation.DataHandler", "org.slf4j.Logger")) {
            jars.add(Class.forName(name, false, MessagingVerticleTest.class.getClassLoader())
                    .getProtectionDomain().getCodeSource().getLocation());
        }
        // The parent is the platform loader, not the test's loader, so these jars' classes load
        // again as a separate copy. GreenMail therefore gets its own javax.mail default Session.
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        // The GreenMail constructor takes an array of the loader's own ServerSetup class, so the
        // array is built reflectively and setups.getClass() supplies that array type.
        Object setups = Array.newInstance(setup, 2);
        // The three arguments are the port, the bind address and the protocol, giving SMTP on
        // smtpPort and IMAP on imapPort.
        Array.set(setups, 0, setup.getConstructor(int.class, String.class, String.class).newInstance(smtpPort, "127.0.0.1", "smtp"));
        Array.set(setups, 1, setup.getConstructor(int.class, String.class, String.class).newInstance(imapPort, "127.0.0.1", "imap"));
        greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setups.getClass()).newInstance(setups);
        // The arguments are the address, the login and the password; this account is presumably
        // what EmailService authenticates with over SMTP.
        greenMail.getClass().getMethod("setUser", String.class, String.class, String.class)
                .invoke(greenMail, "noreply@example.com", "noreply@example.com", "secret");
        greenMail.getClass().getMethod("start").invoke(greenMail);
        slack = new SlackStandIn(0, Arrays.asList("general", "alerts"));
        port = freePort();

        JsonObject conf = new JsonObject(new String(Files.readAllBytes(Paths.get(System.getProperty("IW_HOME"),
                "platform", "conf", "platform-config.json"))));
        // The nested objects are changed in place, so the conf object handed to deployVerticle
        // carries the new port, Slack URL and SMTP port.
        JsonObject messaging = conf.getJsonObject("messaging-service").put("port", port)
                .put("slack.api.url", "http://127.0.0.1:" + slack.port() + "/api/");
        messaging.getJsonObject("email.settings").put("smtpPort", smtpPort);
        vertx = Vertx.vertx();
        // The future turns the deployment callback into a blocking wait; get throws if deployment
        // fails or has not finished within 30 seconds, which fails the whole class.
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(MessagingVerticle.class.getName(), new DeploymentOptions().setConfig(conf), result -> {
            if (result.succeeded()) {
                deployed.complete(result.result());
            } else {
                deployed.completeExceptionally(result.cause());
            }
        });
        deployed.get(30, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void stop() throws Exception {
        vertx.close();
        greenMail.getClass().getMethod("stop").invoke(greenMail);
        slack.stop();
    }

    @Test
    public void notificationEmailIsRenderedWithInlinedCssForEveryRecipient() throws Exception {
        // The & in entity_name checks that the rendered HTML escapes it as &amp;.
        JsonObject body = new JsonObject().put("entity_id", "5f01").put("entity_name", "orders & returns")
                .put("entity_type", "pipeline").put("job_status", "completed").put("job_name", "build orders")
                .put("metrics", new JsonObject().put("rows_written", 42));
        HttpResponse<String> response = post("email", new JsonObject().put("subject", "Pipeline built")
                .put("body", body.encode()).put("recipients", new JsonArray().add("ann@example.com").add("bob@example.com")), true);

        // Passing the body as the assertion message shows the server's reply when the status is
        // not 200.
        assertEquals(response.body(), 200, response.statusCode());
        assertEquals("Email sent successfully", new JsonObject(response.body()).getString("result"));
        // Every recipient must receive exactly one copy of its own, with the same subject and
        // rendered body.
        for (String recipient : Arrays.asList("ann@example.com", "bob@example.com")) {
            List<String[]> mails = readMail(recipient);
            assertEquals(recipient, 1, mails.size());
            assertEquals("Pipeline built", mails.get(0)[0]);
            String html = mails.get(0)[1];
            assertTrue(html, html.contains("orders &amp; returns"));
            assertTrue(html, html.contains("Pipeline Metrics"));
            assertTrue(html, html.contains("rows_written"));
            // the <style> rules become style attributes; a placeholder without a value reads "null"
            assertFalse(html, html.contains("<style"));
            // This colour can only come from an inlined style rule, since the assertion just above
            // confirms that no <style> block is left.
            assertTrue(html, html.contains("background-color: #1f3a5f"));
            assertTrue(html, html.contains("href=\"null\""));
        }
    }

    @Test
    public void notificationEmailTakesNumbersAndNullsAndAPlainTextSubject() throws Exception {
        // entity_id is a number and job_url an explicit null; the subject's & must arrive
        // unchanged because the subject is plain text, not HTML.
        JsonObject body = new JsonObject().put("entity_id", 5101).put("entity_name", "orders").putNull("job_url");
        HttpResponse<String> response = post("email", new JsonObject().put("subject", "Orders & returns built")
                .put("body", body.encode()).put("recipients", new JsonArray().add("cy@example.com")), true);

        assertEquals(response.body(), 200, response.statusCode());
        List<String[]> mails = readMail("cy@example.com");
        assertEquals(1, mails.size());
        assertEquals("Orders & returns built", mails.get(0)[0]);
        assertTrue(mails.get(0)[1], mails.get(0)[1].contains("5101"));
    }

    @Test
    public void genericEmailSendsTheBodyAsGiven() throws Exception {
        HttpResponse<String> response = post("email", new JsonObject().put("subject", "Hello")
                .put("body", "<p>Plain <b>news</b></p>").put("email_template", "GENERIC")
                .put("recipients", new JsonArray().add("ann@example.com")), true);

        assertEquals(response.body(), 200, response.statusCode());
        List<String[]> mails = readMail("ann@example.com");
        assertEquals(1, mails.size());
        // With the GENERIC template the body arrives exactly as sent, with no template wrapping or
        // CSS inlining.
        assertEquals("<p>Plain <b>news</b></p>", mails.get(0)[1]);
    }

    @Test
    public void slackIsPostedToEachKnownChannel() throws Exception {
        JsonObject body = new JsonObject().put("entity_id", "5f01").put("entity_name", "orders")
                .put("entity_type", "pipeline").put("job_status", "failed");
        HttpResponse<String> response = post("slack", new JsonObject().put("token", "xoxb-test")
                .put("channels", new JsonArray().add("general").add("alerts").add("no-such-channel"))
                .put("subject", "Pipeline failed").put("body", body.encode()), true);

        // a channel that cannot be found is only logged: the others are posted and the call succeeds
        assertEquals(response.body(), 200, response.statusCode());
        JsonArray posts = new JsonObject(HTTP.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + slack.port() + "/api/posts")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getJsonArray("posts");
        // Only the two known channels were posted to, in the order they were listed.
        assertEquals(2, posts.size());
        assertEquals("general", posts.getJsonObject(0).getString("channel_name"));
        assertEquals("alerts", posts.getJsonObject(1).getString("channel_name"));
        JsonObject post = posts.getJsonObject(1);
        assertEquals("Pipeline failed", post.getString("text"));
        // The username on the post is set by the service itself, since the request did not send
        // one.
        assertEquals("Postman", post.getString("username"));
        String summary = post.getJsonArray("attachments").getJsonObject(0).getString("text");
        // Each summary line has the form "*Label:* value" followed by a newline, and a job_url
        // that was not sent is rendered as "null".
        assertTrue(summary, summary.contains("*Entity Name:* orders\n"));
        assertTrue(summary, summary.contains("*Job Url:* null"));
    }

    @Test
    public void slackThatReachesNoChannelFails() throws Exception {
        HttpResponse<String> response = post("slack", new JsonObject().put("token", "xoxb-test")
                .put("channels", new JsonArray().add("no-such-channel")).put("subject", "Pipeline failed").put("body", "failed"), true);

        // When no channel at all can be posted to, the call fails with 500 instead of succeeding.
        assertEquals(response.body(), 500, response.statusCode());
    }

    @Test
    public void invalidMessageIsRefusedWithItsValidationErrors() throws Exception {
        HttpResponse<String> response = post("email", new JsonObject().put("body", "x")
                .put("recipients", new JsonArray()), true);

        // Validation failures also return 500; the errors array lists them in order, subject first
        // and then recipients, and an empty recipients array counts as none.
        assertEquals(500, response.statusCode());
        assertEquals(new JsonArray().add("Subject of email cannot be null").add("no recipients provided"),
                new JsonObject(response.body()).getJsonArray("errors"));
    }

    @Test
    public void requestWithoutTokenIsUnauthorized() throws Exception {
        // No Authorization header is sent, so the request is refused with 401 even though its
        // empty body would also fail validation.
        HttpResponse<String> response = post("slack", new JsonObject(), false);

        assertEquals(401, response.statusCode());
        assertEquals("Authorization header not present in the request",
                new JsonObject(response.body()).getJsonArray("errors").getString(0));
    }

    private static HttpResponse<String> post(String route, JsonObject body, boolean withToken) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/message/" + route))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.encode()));
        if (withToken) {
            // The bearer token is the default_delegation_token from the static platform
            // configuration.
            request.header("Authorization", "Bearer " + IWConf.getStaticConf().getString("default_delegation_token"));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Subject and body of each mail in the recipient's inbox (GreenMail's login and password of a
     * recipient are its address), which are then deleted.
     */
    private static List<String[]> readMail(String recipient) throws Exception {
        // getInstance builds a new Session instead of taking the default one, so reading mail does
        // not clash with the default Session that EmailService uses.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, recipient, recipient);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        List<String[]> mails = new ArrayList<>();
        for (Message mail : inbox.getMessages()) {
            // For a single-part mail getContent returns the text, and String.valueOf turns it into
            // the body string.
            mails.add(new String[] {mail.getSubject(), String.valueOf(mail.getContent())});
            mail.setFlag(Flags.Flag.DELETED, true);
        }
        // Closing with expunge set to true removes the messages flagged as deleted, so a later
        // read sees only mail sent after this one.
        inbox.close(true);
        store.close();
        return mails;
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the operating system pick a free port, and try-with-resources
        // closes the socket before the port number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
