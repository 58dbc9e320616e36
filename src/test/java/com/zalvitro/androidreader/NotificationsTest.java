/*
 * Tests push notifications and push-token registration under Robolectric. Before each test a local
 * HTTP server starts on a free port, records every JSON body posted to /register and replies with
 * a status. It replies "FAILED" while failuresToGive is still positive. registrationConfig points
 * the app at this server, and push feeds messages to the messaging service and returns the newest
 * notification shown. Keys in the reader's settings tell when a registration has completed or is
 * still pending.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;
import com.zalvitro.androidreader.firebase.YuduFirebaseInstanceIdService;
import com.zalvitro.androidreader.firebase.YuduFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationsTest extends ReaderTestBase {
    private HttpServer server;
    /**
     * Copy-on-write because the server's handler thread adds posts while the test thread reads
     * them.
     */
    private final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    /**
     * Decremented once per request: set to 4, the first four requests get "FAILED" and the fifth
     * gets "ok"; values below zero still mean "ok".
     */
    private final AtomicInteger failuresToGive = new AtomicInteger();

    @Before
    public void registrationServer() throws Exception {
        // Port 0 lets the system choose a free port, which registrationConfig reads back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // Reads until read reports no more bytes, so the whole request body is buffered
                // before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            try {
                posts.add(new JSONObject(body.toString("UTF-8")));
            } catch (Exception e) {
                // The handler may only throw IOException, so a JSON parse failure is rethrown
                // unchecked; that request then gets no reply.
                throw new RuntimeException(e);
            }
            // The HTTP status is always 200; failure is signalled only by the status field in the
            // JSON body.
            byte[] reply = (failuresToGive.getAndDecrement() > 0 ? "{\"status\":\"FAILED\"}" : "{\"status\":\"ok\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String registrationConfig() {
        // The URL uses the port the server actually bound; the publication value "reader" is what
        // the registration tests expect back as nodeId.
        return "{\"notificationsRegistrationUrl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/register\",\"publication\":\"reader\"}";
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * startCommand runs the service's start handling before returning, so the notification list
     * can be read right away; returns null if nothing has been shown.
     */
    private Notification push(Intent message) {
        Robolectric.buildService(YuduFirebaseMessagingService.class,
                message.setAction("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so the assertion fails with a
        // message instead of a NullPointerException.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensItsEdition() throws Exception {
        start();
        // Waits until startup has created the "editions" channel, so the pushes below are posted
        // into it.
        waitFor(() -> notifications().getNotificationChannel("editions") != null);

        Notification shown = push(new Intent().putExtra("editionName", "Issue 42").putExtra("editionId", "42"));
        assertEquals("New edition", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Issue 42 is out now.", text(shown, Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BaseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("editionId"));

        // The other message shapes follow: a subscription release flag, custom title and body keys
        // (only the body is checked), and notification.title and notification.body keys.
        shown = push(new Intent().putExtra("isSubscriptionRelease", "true"));
        assertEquals("New subscription edition", text(shown, Notification.EXTRA_TITLE));
        assertEquals("A new edition is out now in your subscription.", text(shown, Notification.EXTRA_TEXT));
        shown = push(new Intent().putExtra("customTitle", "Extra").putExtra("customBody", "Read it"));
        assertEquals("Read it", text(shown, Notification.EXTRA_TEXT));
        shown = push(new Intent().putExtra("notification.title", "Hello").putExtra("notification.body", "World"));
        assertEquals("Hello", text(shown, Notification.EXTRA_TITLE));
        assertEquals("World", text(shown, Notification.EXTRA_TEXT));

        // Starting with the editionId extra that the notification's content intent carries makes
        // the side page load the wrapper with goToEditionListWithEdition=42.
        start(new Intent().putExtra("editionId", "42"));
        assertEquals("file:///android_asset/content/wrapper/index.html?goToEditionListWithEdition=42", last(side()));
    }

    @Test
    public void thePushTokenIsRegisteredWhenItOrTheUserChanges() throws Exception {
        start();
        pushConfig(registrationConfig());
        String token = FirebaseInstanceId.getInstance().getToken();
        send(side(), "yudu:loggedIn");
        // Registration counts as done once the stored FirebaseInstanceId equals the token; no
        // session data has been sent yet, so the first post carries no username.
        waitFor(() -> token.equals(Reader.getSettings().getString("FirebaseInstanceId", "")));
        assertEquals(1, posts.size());
        assertEquals(token, posts.get(0).getString("token"));
        assertEquals("reader", posts.get(0).getString("nodeId"));
        assertFalse(posts.get(0).has("username"));

        // Logging out, sending session data with an email and logging in again makes a second post
        // that carries the username and the stored token as previousToken.
        send(side(), "yudu:loggedOut");
        send(side(), "yudu:sendSessionData:" + Uri.encode("{\"email\":\"a@b.c\"}"));
        send(side(), "yudu:loggedIn");
        waitFor(() -> "a@b.c".equals(Reader.getSettings().getString("FirebaseLastRecordedUsername", "")));
        assertEquals(2, posts.size());
        assertEquals("a@b.c", posts.get(1).getString("username"));
        assertEquals(token, posts.get(1).getString("previousToken"));

        // A stale stored id makes the token-refresh service post with previousToken "older", and
        // the stored value returns to the current token afterwards.
        Reader.getSettings().putString("FirebaseInstanceId", "older");
        Robolectric.buildService(YuduFirebaseInstanceIdService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitFor(() -> posts.size() == 3 && token.equals(Reader.getSettings().getString("FirebaseInstanceId", "")));
        assertEquals("older", posts.get(2).getString("previousToken"));
    }

    @Test
    public void aFailedRegistrationIsRetriedThenLeftPendingForTheNextStart() throws Exception {
        start();
        pushConfig(registrationConfig());
        // With four failures queued, the app stops after the fourth failed post: it sets the
        // needs-update flag and leaves the stored id empty.
        failuresToGive.set(4);
        send(side(), "yudu:loggedIn");
        waitFor(() -> Reader.getSettings().getBoolean("FirebaseInstanceIdTokenNeedsUpdate", false));
        assertEquals(4, posts.size());
        assertEquals("", Reader.getSettings().getString("FirebaseInstanceId", ""));

        // The next start sees the pending flag and posts a fifth time; the counter is now used up,
        // so this post succeeds and the flag clears.
        start();
        waitFor(() -> !Reader.getSettings().getBoolean("FirebaseInstanceIdTokenNeedsUpdate", true));
        assertEquals(5, posts.size());
    }
}
