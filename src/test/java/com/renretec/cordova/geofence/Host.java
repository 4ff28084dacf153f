/*
 * Plays the host app and Play services for the tests. store rewrites the GeoNotificationStore
 * preferences from one JSON document. transition builds the enter broadcast addressed to
 * TransitionReceiver. Tests call store first so that the receiver finds the fences when the
 * broadcast is delivered.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** The host's part: the app's store and the geofence broadcast that Play services sends. */
final class Host {
    private Host() {
    }

    /** Writes the app's store: {"fences": {requestId: GeoNotification, …}, "autoOnOff": "…"}. */
    static void store(Context context, JSONObject host) {
        // clear() makes each call replace the whole file, so no fence or mode from an earlier call
        // survives.
        SharedPreferences.Editor editor =
                context.getSharedPreferences("GeoNotificationStore", Context.MODE_PRIVATE).edit().clear();
        JSONObject fences = host.optJSONObject("fences");
        // "fences" must be present and each value must be a JSON object. Otherwise optJSONObject
        // gives null and this loop throws a NullPointerException.
        for (Iterator<String> ids = fences.keys(); ids.hasNext(); ) {
            String id = ids.next();
            editor.putString(id, fences.optJSONObject(id).toString());
        }
        // Without "autoOnOff" the key is left unset, so getGeoFenceAutoOnOff returns null and the
        // receiver sees the default mode.
        if (host.has("autoOnOff")) {
            editor.putString("geoFenceAutoOnOff", host.optString("autoOnOff"));
        }
        // commit() writes synchronously, so the receiver can read the fences as soon as this
        // returns.
        editor.commit();
    }

    /** The intent Play services fills in for an enter transition of the given request ids. */
    static Intent transition(Context context, String... requestIds) {
        List<SafeParcelable> fences = new ArrayList<>();
        for (String id : requestIds) {
            // The cast relies on the built Geofence being a SafeParcelable, which
            // serializeIterableToIntentExtra needs in order to write the list extra.
            fences.add((SafeParcelable) new Geofence.Builder().setRequestId(id)
                    .setCircularRegion(28.61, 77.21, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
        }
        Intent intent = new Intent(context, TransitionReceiver.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        SafeParcelableSerializer.serializeIterableToIntentExtra(fences, intent,
                "com.google.android.location.intent.extra.geofence_list");
        Location location = new Location("fused");
        location.setLatitude(28.61);
        location.setLongitude(77.21);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        return intent;
    }
}
