/*
 * Runs the whole host-side flow once and prints the active notifications twice: after the
 * transition, and at the end. The order matters. Storing comes before the broadcast so the
 * receiver finds the fences. The main looper is idled after each send so queued receivers actually
 * run. Started services are drained last so the ones started by tapped actions are included.
 * Inputs come from the file, fences and action system properties, with the defaults shown used
 * when they are unset.
 */
package com.renretec.cordova.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part, run by name (not a test):
 * mvn test -Dtest=HostExample -Dfile=example/fences.json -Dfences=store-7,office-8 -Daction="Trigger Command"
 * It stores the fences file as the app would, sends Play services' transition broadcast for the fence
 * ids, taps the action on each prompt in ask-first mode, runs each started service and prints the
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Host.store(app, new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("file", "example/fences.json"))))));
        app.sendBroadcast(Host.transition(app, System.getProperty("fences", "store-7,office-8").split(",")));
        // sendBroadcast only queues the delivery; idling the main looper runs TransitionReceiver
        // before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print("After the transition", manager);

        String action = System.getProperty("action", "Trigger Command");
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            // Only actions whose title equals the action property are sent, so with the default
            // only the trigger action of each ask-first prompt fires.
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (action.equals(actions[i].title.toString())) {
                    actions[i].actionIntent.send();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent start;
        // Robolectric only records started services without running them. Each recorded intent is
        // taken off the queue and run by hand: create, onHandleIntent, destroy. The loop stops
        // when getNextStartedService returns null.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<GeoFenceIntentService> service = Robolectric.buildService(GeoFenceIntentService.class, start).create();
            service.get().onHandleIntent(start);
            service.destroy();
        }
        print("At the end", manager);
    }

    /**
     * Prints one line per notification: "#id title: bigText" followed by each action title in
     * brackets. A notification without big text prints "null" there.
     */
    private static void print(String when, NotificationManager manager) {
        System.out.println("== " + when);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            StringBuilder actions = new StringBuilder();
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                actions.append(" [").append(n.actions[i].title).append(']');
            }
            System.out.println("#" + posted.getId() + " " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + actions);
        }
    }
}
