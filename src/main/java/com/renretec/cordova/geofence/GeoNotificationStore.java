/*
 * Reads, and never writes, the host app's private preferences file. The constructor opens it once
 * and keeps it for both lookups. getGeoNotification parses the JSON string stored under a request
 * id into a GeoNotification. getGeoFenceAutoOnOff returns the raw mode string unchanged, so
 * callers compare it themselves.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fences' notifications and the auto on/off setting, as the app that loads the plug-in stores
 * them: the SharedPreferences file "GeoNotificationStore", with one GeoNotification JSON string
 * under each geofence request id and the setting under "geoFenceAutoOnOff".
 */
public class GeoNotificationStore {
    private static final String PREFS_NAME = "GeoNotificationStore";
    private static final String AUTO_ON_OFF_KEY = "geoFenceAutoOnOff";

    private final SharedPreferences prefs;

    public GeoNotificationStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the GeoNotification stored for the request id, or null when there is none or it is
     * not JSON.
     */
    public GeoNotification getGeoNotification(String fenceId) {
        String json = prefs.getString(fenceId, null);
        if (json == null) {
            return null;
        }
        try {
            // A string that parses still gives a GeoNotification even when it holds no
            // "notification" object, so callers must check that field for null as well.
            return new GeoNotification(new JSONObject(json));
        } catch (JSONException e) {
            Log.e("GeoNotificationStore", "fence " + fenceId + " is not JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * "1" means ask the user before calling the API; anything else, or null when nothing is
     * stored, calls it at once.
     */
    public String getGeoFenceAutoOnOff() {
        return prefs.getString(AUTO_ON_OFF_KEY, null);
    }
}
