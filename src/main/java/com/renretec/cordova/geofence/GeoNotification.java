/*
 * Parses one stored fence entry. When "notification" is missing or is not a JSON object,
 * optJSONObject gives null and the notification field stays null.
 */
package com.renretec.cordova.geofence;

import org.json.JSONObject;

/**
 * What the app stores for one geofence: {"notification": {...}}. notification is null when the
 * entry has none.
 */
public class GeoNotification {
    public Notification notification;

    GeoNotification(JSONObject json) {
        JSONObject not = json.optJSONObject("notification");
        if (not != null) {
            notification = new Notification(not);
        }
    }
}
