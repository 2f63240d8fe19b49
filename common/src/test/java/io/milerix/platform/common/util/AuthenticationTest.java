/*
 * Starts a Vert.x HTTP server on a free port with one route guarded by ApiUtil.doAuthentication,
 * then sends real requests with different Authorization headers and checks the status codes. The
 * route's own handler answers only 200 with the user name or 403 with the cause. The 401 responses
 * in the refusal test therefore come from doAuthentication itself, before the handler runs.
 */
package io.milerix.platform.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticationTest {

    private static Vertx vertx;
    private static int port;

    @BeforeClass
    public static void startRoute() throws Exception {
        vertx = Vertx.vertx();
        Router router = Router.router(vertx);
        // The authentication service is built from an empty configuration object.
        AuthenticationServiceImpl service = new AuthenticationServiceImpl(new JsonObject());
        router.get("/secured").handler(ctx -> ApiUtil.doAuthentication(ctx, service, auth -> {
            if (auth.succeeded()) {
                ApiUtil.sendResult(ctx, 200, auth.result().getUserName());
            } else {
                ApiUtil.sendError(ctx, 403, auth.cause().getMessage());
            }
        }));
        CompletableFuture<HttpServer> started = new CompletableFuture<>();
        // Port 0 lets the OS pick a free port; started.get blocks until the server is bound, so
        // the tests never race the listen.
        vertx.createHttpServer().requestHandler(router).listen(0, ar -> started.complete(ar.result()));
        port = started.get().actualPort();
    }

    @AfterClass
    public static void stop() {
        // Closing Vert.x stops the server and frees the port after the tests.
        vertx.close();
    }

    private static int status(String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/secured").openConnection();
        // The header is set only when one is given, so null tests a request with no Authorization
        // header at all.
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection.getResponseCode();
    }

    @Test
    public void generatedTokenPassesAuthentication() throws Exception {
        // A token from TokenUtil with a positive expiry is accepted by the route.
        String token = TokenUtil.generateToken(new Token().setUserEmail("admin@milerix.io").setTokenExpiry(60000));
        assertEquals(200, status("Bearer " + token));
    }

    @Test
    public void expiredForeignOrMissingTokenIsRefused() throws Exception {
        // A negative expiry yields a token that is already expired when it is sent.
        String expired = TokenUtil.generateToken(new Token().setUserEmail("admin@milerix.io").setTokenExpiry(-1000));
        // Well-formed and unexpired but signed with a different HS256 key, so only the signature
        // check can reject it.
        String foreign = Jwts.builder().setSubject(new JsonObject().put("email", "a@b.c").encode())
                .setExpiration(new java.util.Date(System.currentTimeMillis() + 60000))
                .signWith(SignatureAlgorithm.HS256, "another-secret".getBytes(StandardCharsets.UTF_8)).compact();
        assertEquals(401, status("Bearer " + expired));
        assertEquals(401, status("Bearer " + foreign));
        assertEquals(401, status(null));
    }

    @Test
    public void expiredTokenIsNotValid() {
        String expired = TokenUtil.generateToken(new Token().setUserEmail("admin@milerix.io").setTokenExpiry(-1000));
        assertFalse(TokenUtil.isValid(expired));
    }
}
