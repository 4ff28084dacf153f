/*
 * Runs GeoFenceIntentService.onHandleIntent directly under Robolectric against a local JDK
 * HttpServer whose status and body each test sets before the call. It then reads the result
 * through the shadow NotificationManager. The handler copies the request body and Content-Type
 * into fields, so a test can inspect the POST after onHandleIntent returns. setUp starts the
 * server before any URL is built, and tearDown stops it with no delay.
 */
package com.renretec.cordova.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceIntentServiceTest {
    private HttpServer server;
    private int status;
    private String body;
    private String request;
    private String contentType;
    private GeoFenceIntentService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the bound port back, so runs
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fence", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // For the JDK HttpServer a length of -1 means no body, while 0 would mean a chunked
            // body. An empty answer is therefore sent as -1.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // create() runs onCreate here, so the foreground notification that
        // onCreateEntersTheForeground checks is already recorded before any test method runs.
        service = Robolectric.buildService(GeoFenceIntentService.class).create().get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sets the canned answer, runs onHandleIntent synchronously on the calling thread, checks that
     * not_title became the title, and returns the big text posted under id 7, the fence_id put in
     * the intent.
     */
    private String call(String url, int answerStatus, String answer) throws Exception {
        status = answerStatus;
        body = answer;
        Intent intent = new Intent().putExtra("fence_id", 7).putExtra("not_title", "Store")
                .putExtra("not_text", "You are near").putExtra("isShowNot", false)
                .putExtra("not_data", new JSONObject().put("url", url).put("accessToken", "tok").toString());
        service.onHandleIntent(intent);
        Notification result = notifications.getNotification(7);
        assertEquals("Store", result.extras.getString(Notification.EXTRA_TITLE));
        return result.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fence";
    }

    @Test
    public void postsTheFenceAndShowsTheServerMessage() throws Exception {
        // A 200 answer must append its messageDescription after the intent's text and a blank
        // line. The POST must carry the token and the fence id as the string "7".
        assertEquals("You are near\n\nWelcome, fence 7", call(url(), 200, "{\"messageDescription\":\"Welcome, fence 7\"}"));
        JSONObject sent = new JSONObject(request);
        assertEquals("tok", sent.getString("accessToken"));
        assertEquals("7", sent.getString("geoFenceId"));
        assertEquals("application/json", contentType);

        assertEquals("You are near\n\nGeoFence triggered but no response from server", call(url(), 200, ""));
    }

    @Test
    public void failedCallsShowTheError() throws Exception {
        assertTrue(call(url(), 400, "{}").startsWith("You are near\n\nError "));
        // A server that takes the connection but never answers times out.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // With backlog 1 and no accept(), the connection is queued but nothing is ever read or
        // written, so only the service's own timeout can end the call. Running it on a worker
        // bounded by 60 seconds makes a missing timeout fail the test instead of hanging it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<String> stalled = worker.submit(() -> call("http://127.0.0.1:" + silent.getLocalPort() + "/fence", 200, ""));
            assertTrue(stalled.get(60, TimeUnit.SECONDS).startsWith("You are near\n\nError "));
        } finally {
            worker.shutdownNow();
        }
        assertTrue(call(url(), 200, "not json").startsWith("You are near\n\nError "));
        assertTrue(call("", 200, "{}").startsWith("You are near\n\nError "));
    }

    @Test
    public void promptIsRemovedAndIncompleteIntentsDoNothing() {
        // Posts a prompt under id 7 first, so each later intent can be judged by whether it
        // removes it.
        TransitionReceiver.showNotification(service, "Store", "Tap to trigger", -1, null, false, true, 7,
                null, null, null, NotificationManager.IMPORTANCE_HIGH, null, null, null, null, null);
        service.onHandleIntent(new Intent().putExtra("isShowNot", true));
        service.onHandleIntent(new Intent().putExtra("fence_id", 7));
        assertNotNull(notifications.getNotification(7));

        service.onHandleIntent(new Intent().putExtra("fence_id", 7).putExtra("isShowNot", true));
        assertNull(notifications.getNotification(7));
        // request is set only by the server handler, and each test gets a fresh instance, so null
        // shows that none of these intents made a POST.
        assertNull(request);
    }

    @Test
    public void onCreateEntersTheForeground() {
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Triggering GeoFence API", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Triggering GeoFence", foreground.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
