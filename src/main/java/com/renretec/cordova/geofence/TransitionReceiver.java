/*
 * Handles broadcasts from the geofencing API and from its own Cancel action, and builds the
 * notifications that both it and GeoFenceIntentService post. For each triggering fence it looks up
 * the stored GeoNotification and skips it when its data JSON marks it inactive or leaves out
 * today's weekday. Depending on the store's auto on/off value, it then either shows a notification
 * whose tap and first action start GeoFenceIntentService, with a second action that sends CANCEL
 * back here, or shows a plain notification and starts the service at once. showNotification posts
 * what getNotification builds, and getNotification creates the channel on Android 8.0 and later.
 */
package com.renretec.cordova.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.servitiumcrm.customer.hindware.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransitionReceiver extends BroadcastReceiver {
    /**
     * Both classes pass these three channel values; getNotification falls back to the same id and
     * name when given empty ones.
     */
    public static final String CHANNEL_ID = "hindware_geo";
    public static final String CHANNEL_DESC = "Contoso Geofence helps in geofence, dont disable";
    public static final String CHANNEL_NAME = "Contoso Geofence";

    /**
     * Receives Intent containing Transition which occured.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // CANCEL comes from the Cancel action this receiver attaches below; it removes the
        // notification posted under that fence id.
        if ("CANCEL".equalsIgnoreCase(intent.getAction())) {
            int fenceId = intent.getIntExtra("fence_id", -1);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(fenceId);
            return;
        }
        Log.e("TransitionReceiver 111", "TransitionReceiverTransitionReceiverTransitionReceiver");
        Log.e("OnReceive Intent", "Data : " + intent);
        // Per the check below, fromIntent can return null when the intent holds no geofencing
        // data; such intents are only logged.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            String errorMsg = "GeofencingEvent is null. Intent may not contain geofencing data.";
            Log.e("TransitionReceiver", errorMsg);
            return;
        }

        // On a Location Services error only the error code is logged; no notification is shown and
        // no service is started.
        if (geofencingEvent.hasError()) {
            String errorMsg = "Location Services error: " + Integer.toString(geofencingEvent.getErrorCode());
            Log.e("TransitionReceiver", "error - " + errorMsg);
        } else {
            /*
             * Retrieve GeoFence data from intent.
             */
            GeoNotificationStore store = new GeoNotificationStore(context);
            // Each request id is used as the key into GeoNotificationStore; the numeric
            // notification id stored there is what later serves as the fence id.
            List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

            Log.e("TransitionReceiver", "error - " + store);
            Log.e("TransitionReceiver", "triggerList - " + triggerList);

            List<GeoNotification> notifications = new ArrayList<GeoNotification>();
            for (Geofence fence : triggerList) {
                String fenceId = fence.getRequestId();
                GeoNotification not = store.getGeoNotification(fenceId);
                Log.v("TransitioReceiver", "fenceID " + fenceId + " geoNotification " + not);
                // A fence with no stored entry, or one with no notification, is passed over
                // without any notification or service start.
                if (not != null && not.notification !=null) {
                    String json = not.notification.getDataJson();
                    Log.v("TransitioReceiver", "json " + json);
                    boolean isShowNot = false;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        Log.v("TransitioReceiver", "jsonObject " + jsonObject);
                        // A missing isActive counts as active. This continue, like the days check
                        // below, skips only this fence; later fences in triggerList are still handled.
                        isShowNot = jsonObject.optString("isActive", "Y").equalsIgnoreCase("Y");
                        Log.v("TransitioReceiver", "isActive " + jsonObject.optString("isActive", "Not Set"));
                        if (!isShowNot) {
                            continue;
                        }
                        // With no days key every weekday is allowed. The check is a substring
                        // match, so days "MON,WED" on a Wednesday finds "WED" and goes on, while
                        // on a Friday "FRI" is not found and the fence is skipped.
                        String daysStr = jsonObject.optString("days", "SUN,MON,TUE,WED,THU,FRI,SAT");
                        Log.v("TransitioReceiver", "days " + jsonObject.optString("days", "Not Set"));
                        // Calendar.getInstance uses the device's default time zone, so the weekday
                        // is the local one.
                        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        Log.v("TransitioReceiver", "today " + today);
                        String todayDay = "";
                        switch (today) {
                            case Calendar.SUNDAY:
                                todayDay =  "SUN";
                                break;
                            case Calendar.MONDAY:
                                todayDay = "MON";
                                break;
                            case Calendar.TUESDAY:
                                todayDay = "TUE";
                                break;
                            case Calendar.WEDNESDAY:
                                todayDay = "WED";
                                break;
                            case Calendar.THURSDAY:
                                todayDay = "THU";
                                break;
                            case Calendar.FRIDAY:
                                todayDay = "FRI";
                                break;
                            case Calendar.SATURDAY:
                                todayDay = "SAT";
                                break;
                            default:
                                todayDay = "SUN,MON,TUE,WED,THU,FRI,SAT";
                                break;
                        }
                        Log.v("TransitioReceiver", "todayDay " + todayDay);
                        // Both this continue and the isActive one also skip the location log at
                        // the end of the loop body.
                        if (daysStr == null || !daysStr.contains(todayDay)) {
                            continue;
                        }
                        Log.v("TransitioReceiver", "isShowNot " + store.getGeoFenceAutoOnOff());
                        // isShowNot is reused here: "1" from the store means show a prompt and
                        // wait for the user, and anything else means call the service at once. If
                        // the JSON fails to parse, the exception is thrown before any of these
                        // checks, isShowNot stays false, and the fence goes straight to the
                        // service.
                        isShowNot = "1".equalsIgnoreCase(store.getGeoFenceAutoOnOff());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifications.add(not);
                    not.notification.setContext(context);
                    // The extras here are the keys GeoFenceIntentService reads; not_data passes
                    // the fence's whole data JSON, including url and accessToken.
                    Intent startIntent = new Intent(context, GeoFenceIntentService.class);
                    startIntent.putExtra("not_title", not.notification.getTitle());
                    startIntent.putExtra("not_data", json);
                    startIntent.putExtra("fence_id", not.notification.id);
                    startIntent.putExtra("not_text", not.notification.getText());
                    startIntent.putExtra("not_small_icon", not.notification.getSmallIcon());

                    if (isShowNot) {
                        startIntent.putExtra("isShowNot", true);
                        // Android 12 (S) and later require a mutability flag on PendingIntents, so
                        // immutable is added there.
                        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            flag = flag | PendingIntent.FLAG_IMMUTABLE;
                        }
                        PendingIntent mPendingIntent;
                        // The request code is the fence id, so each fence gets its own
                        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an
                        // existing one. On Android 8.0 and later a foreground-service
                        // PendingIntent is used because the service calls startForeground in
                        // onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mPendingIntent = PendingIntent.getForegroundService(context, not.notification.id,
                                    startIntent, flag);
                        } else {
                            mPendingIntent = PendingIntent.getService(context, not.notification.id,
                                    startIntent, flag);

                        }
                        // The cancel broadcast comes back to this receiver and is handled by the
                        // CANCEL branch at the top of onReceive.
                        Intent cancelIntent = new Intent(context, TransitionReceiver.class);
                        cancelIntent.setAction("CANCEL");
                        cancelIntent.putExtra("fence_id", not.notification.id);
                        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, not.notification.id, cancelIntent, flag);

                        // A tap on the body and the first action both start the service, which
                        // then cancels this notification; the second action only cancels it.
                        showNotification(context, not.notification.getTitle(), not.notification.getText(), not.notification.getSmallIcon(),
                                not.notification.getLargeIcon(), false, true, not.notification.id,
                                CHANNEL_NAME, CHANNEL_ID, CHANNEL_DESC, NotificationManager.IMPORTANCE_HIGH,
                                mPendingIntent, mPendingIntent, cancelPendingIntent, "Trigger Command", "Cancel");
                    } else {
                        // With isShowNot false the service does not cancel this notification, but
                        // its result notification uses the same fence id and replaces it.
                        startIntent.putExtra("isShowNot", false);
                        showNotification(context, not.notification.getTitle(), not.notification.getText(), not.notification.getSmallIcon(),
                                not.notification.getLargeIcon(), false, true, not.notification.id,
                                CHANNEL_NAME, CHANNEL_ID, CHANNEL_DESC, NotificationManager.IMPORTANCE_HIGH,
                                null, null, null, null, null);
                        // startForegroundService requires the service to call startForeground soon
                        // after starting, which GeoFenceIntentService does in onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(startIntent);
                        } else {
                            context.startService(startIntent);
                        }
                    }
                }


                Log.e("TransitionReceiver 222 " + fenceId, geofencingEvent.getTriggeringLocation().getLatitude() + "," + geofencingEvent.getTriggeringLocation().getLongitude());
            }
        }
    }

    /**
     * Posting under an id that is already shown replaces that notification; both classes pass the
     * fence id here.
     */
    public static void showNotification(Context context, String contentTitle, String contentText, int smallIcon, Bitmap largeIcon,
                                        boolean progress_bar, boolean autoCancel, int id,
                                        String channelName, String channelId, String channelDesc, int priority,
                                        PendingIntent mPendingIntent,
                                        PendingIntent action1Pending,
                                        PendingIntent action2Pending,
                                        String action1Title,
                                        String action2Title) {
        Notification notification = getNotification(context, contentTitle, contentText, smallIcon,
                largeIcon, progress_bar, autoCancel, channelName, channelId, channelDesc, priority,
                mPendingIntent, action1Pending, action2Pending, action1Title, action2Title);
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.notify(id, notification);
    }

    /**
     * Builds but does not post the notification; any exception while building makes it return
     * null.
     */
    public static Notification getNotification(Context context, String contentTitle, String contentText, int smallIcon,
                                               Bitmap largeIcon,
                                               boolean progress_bar, boolean autoCancel, String channelName, String channelId, String channelDesc, int priority,
                                               PendingIntent mPendingIntent,
                                               PendingIntent action1Pending,
                                               PendingIntent action2Pending,
                                               String action1Title,
                                               String action2Title) {
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (TextUtils.isEmpty(channelId)) {
                channelId = "hindware_geo";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (TextUtils.isEmpty(channelName)) {
                    channelName = "Contoso Geofence";
                }
                // priority is used as the channel importance. Creating a channel whose id already
                // exists does not change its importance on Android, so only the first call's value
                // applies.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, priority);
                if (!TextUtils.isEmpty(channelDesc)) {
                    channel.setDescription(channelDesc);
                }
                if (notificationManager != null) {
                    try {
                        notificationManager.createNotificationChannel(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // -1 is the caller's way to ask for the app's default small icon.
            if (smallIcon == -1) {
                smallIcon = R.drawable.myicon;
            }
            NotificationCompat.Builder mNotifyBuilder =
                    new NotificationCompat.Builder(context, channelId).setSmallIcon(smallIcon);
            if (largeIcon != null) {
                mNotifyBuilder.setLargeIcon(largeIcon);
            }
            if (!TextUtils.isEmpty(contentTitle)) {
                mNotifyBuilder.setContentTitle(contentTitle);
            }
            // Text is set only through BigTextStyle, and an empty title or text is simply left
            // unset.
            if (!TextUtils.isEmpty(contentText)) {
                mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            }
            if (autoCancel) {
                mNotifyBuilder.setAutoCancel(true);
            }
            // An ongoing notification with an indeterminate progress bar, which the user cannot
            // swipe away.
            if (progress_bar) {
                mNotifyBuilder.setOngoing(true);
                mNotifyBuilder.setProgress(0, 0, true);
            }
            if (mPendingIntent != null) {
                mNotifyBuilder.setContentIntent(mPendingIntent);
            }
            // Each action button uses the default icon and is added only when its PendingIntent is
            // non-null, so passing null for both gives a notification with no buttons.
            if (action1Pending != null) {
                mNotifyBuilder.addAction(R.drawable.myicon, action1Title, action1Pending);
            }
            if (action2Pending != null) {
                mNotifyBuilder.addAction(R.drawable.myicon, action2Title, action2Pending);
            }
            return mNotifyBuilder.build();
        } catch (Exception e) {
            return null;
        }
    }
}
