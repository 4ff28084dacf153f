/*
 * Checks TransitionReceiver under Robolectric. Each test writes the host store with Host.store,
 * delivers a Host.transition broadcast, idles the main looper, and then inspects the posted
 * notifications and the queue of started services. Auto mode must post the fence's notification
 * and start GeoFenceIntentService with the fence's fields as extras. Ask-first mode must post only
 * a prompt whose taps start the service and whose Cancel removes it. Fence rules and broken
 * broadcasts must skip without stopping later fences. The static notification helpers are also
 * checked on their own.
 */
package com.renretec.cordova.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.servitiumcrm.customer.hindware.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TransitionReceiverTest {
    /**
     * The service is never run in these tests, so this URL and token are only copied into the
     * intents that are checked.
     */
    private static final String DATA = "{\"url\":\"http://127.0.0.1:1/fence\",\"accessToken\":\"tok\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * data is spliced in as raw text, so it must itself be JSON object text.
     */
    private static String fence(int id, String data) {
        return "{\"notification\":{\"id\":" + id + ",\"title\":\"Store\",\"text\":\"You are near\","
                + "\"smallIcon\":\"myicon\",\"largeIcon\":\"myicon\",\"data\":" + data + "}}";
    }

    /**
     * A null autoOnOff leaves the mode key unset, which the receiver treats as auto mode.
     */
    private void store(String autoOnOff, String fences) throws Exception {
        JSONObject host = new JSONObject().put("fences", new JSONObject(fences));
        if (autoOnOff != null) {
            host.put("autoOnOff", autoOnOff);
        }
        Host.store(app, host);
    }

    /**
     * sendBroadcast only queues; idling the main looper delivers the broadcast before the
     * assertions run.
     */
    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoModePostsTheNotificationAndStartsTheService() throws Exception {
        store(null, "{\"f1\":" + fence(7, DATA) + "}");
        deliver(Host.transition(app, "f1"));

        Notification posted = notifications.getNotification(7);
        assertEquals("Store", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You are near", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.myicon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoFenceIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("fence_id", -1));
        // DATA is reparsed and reserialized so the comparison uses org.json's output form rather
        // than the literal text.
        assertEquals(new JSONObject(DATA).toString(), started.getStringExtra("not_data"));
        assertEquals("Store", started.getStringExtra("not_title"));
        assertEquals("You are near", started.getStringExtra("not_text"));
        assertEquals(R.drawable.myicon, started.getIntExtra("not_small_icon", 0));
        // The default here is true, so a passing assertFalse shows the receiver set isShowNot to
        // false explicitly.
        assertFalse(started.getBooleanExtra("isShowNot", true));
    }

    @Test
    public void askFirstModePromptsAndCancelDismisses() throws Exception {
        store("1", "{\"f1\":" + fence(7, DATA) + "}");
        deliver(Host.transition(app, "f1"));

        assertNull(shadowOf(app).getNextStartedService());
        Notification prompt = notifications.getNotification(7);
        assertEquals("Trigger Command", prompt.actions[0].title.toString());
        assertEquals("Cancel", prompt.actions[1].title.toString());
        // Both tapping the prompt body and its first action must start the service in the
        // foreground, with isShowNot true and the same fence id.
        for (PendingIntent trigger : new PendingIntent[] {prompt.contentIntent, prompt.actions[0].actionIntent}) {
            assertTrue(shadowOf(trigger).isForegroundService());
            Intent start = shadowOf(trigger).getSavedIntent();
            assertEquals(GeoFenceIntentService.class.getName(), start.getComponent().getClassName());
            assertTrue(start.getBooleanExtra("isShowNot", false));
            assertEquals(7, start.getIntExtra("fence_id", -1));
        }

        // Cancel is sent and handled on the looper; it must remove the prompt without starting the
        // service.
        prompt.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(7));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fenceRulesSkipOnlyTheirFence() throws Exception {
        String[] days = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 indexes the
        // array. Wednesday gives 4, then index 3, "WED". notToday then lists the other six days
        // with a trailing comma, such as "SUN,MON,TUE,THU,FRI,SAT,".
        String today = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        StringBuilder notToday = new StringBuilder();
        for (String day : days) {
            if (!day.equals(today)) {
                notToday.append(day).append(',');
            }
        }
        // Fence 1 is marked inactive, fence 2 allows every day but today, and fence 3 has no
        // rules.
        store(null, "{\"inactive\":" + fence(1, "{\"isActive\":\"N\"}")
                + ",\"notToday\":" + fence(2, "{\"days\":\"" + notToday + "\"}")
                + ",\"active\":" + fence(3, DATA) + "}");

        // An inactive fence, one with no day today and one with no stored notification are
        // skipped; the later fence is still handled.
        deliver(Host.transition(app, "inactive", "notToday", "unknown", "active"));
        // Exactly one notification and one started service, both for fence 3, show that the
        // skipped fences posted and started nothing.
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification(3));
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("fence_id", -1));
        assertNull(shadowOf(app).getNextStartedService());
        // No geofencing data, or a Location Services error: nothing is shown.
        deliver(new Intent(app, TransitionReceiver.class));
        Intent error = new Intent(app, TransitionReceiver.class);
        error.putExtra("gms_error_code", 1000);
        deliver(error);
        assertEquals(1, notifications.size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationHelpersBuildOnTheGivenOrDefaultChannel() {
        PendingIntent open = PendingIntent.getBroadcast(app, 1, new Intent("OPEN"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent other = PendingIntent.getBroadcast(app, 2, new Intent("OTHER"), PendingIntent.FLAG_IMMUTABLE);
        // The empty strings sit where the second call passes a channel name and id, so the helper
        // must use its default channel, checked below.
        TransitionReceiver.showNotification(app, "Title", "Line one\n\nLine two", -1, null, true, true, 5,
                "", "", "Helps", NotificationManager.IMPORTANCE_HIGH, open, open, other, "One", "Two");

        Notification posted = notifications.getNotification(5);
        assertEquals("hindware_geo", posted.getChannelId());
        assertEquals("Contoso Geofence", manager.getNotificationChannel("hindware_geo").getName().toString());
        assertEquals(R.drawable.myicon, posted.getSmallIcon().getResId());
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Line one\n\nLine two", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The ongoing flag is set, which users cannot swipe away.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(open, posted.contentIntent);
        assertEquals("Two", posted.actions[1].title.toString());
        assertEquals(other, posted.actions[1].actionIntent);

        // getNotification builds without posting, yet it must still create the named channel. Null
        // intents and titles must give no actions and no content intent.
        Notification plain = TransitionReceiver.getNotification(app, null, null, R.drawable.myicon, null, false, false,
                "Other", "other_id", null, NotificationManager.IMPORTANCE_LOW, null, null, null, null, null);
        assertEquals("other_id", plain.getChannelId());
        assertNotNull(manager.getNotificationChannel("other_id"));
        assertNull(plain.actions);
        assertNull(plain.contentIntent);
    }
}
