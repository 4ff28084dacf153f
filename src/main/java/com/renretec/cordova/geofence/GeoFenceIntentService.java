/*
 * Runs one fence trigger in the background: it reads a fence id and a JSON payload holding url and
 * accessToken from its start intent, POSTs the token and fence id as JSON to that url, and posts a
 * notification whose text carries the server's messageDescription, a no-response note or the
 * exception message. onCreate puts the service in the foreground before any intent is handled,
 * using a notification built by TransitionReceiver.getNotification. onHandleIntent checks the
 * extras and hands off to triggerGeoFenceAPI. The extras it reads are the ones TransitionReceiver
 * puts on the start intent, and each result notification uses the fence id as its id, so it
 * replaces that fence's earlier notification.
 */
package com.renretec.cordova.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.servitiumcrm.customer.hindware.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceIntentService extends IntentService {
    protected static final String GeofenceTransitionIntent = "com.renretec.cordova.geofence.TRANSITION";
    /**
     * Id of the foreground notification; fence notifications are posted under their fence ids in
     * the same NotificationManager.
     */
    private static final int FOREGROUND_SERVICE_ID = 1001;

    public GeoFenceIntentService() {
        super("ReceiveTransitionsIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing -1 as the icon makes getNotification use its default icon; there is no large
        // icon, no progress bar and no pending intents. If building fails and null comes back,
        // startForeground is skipped.
        Notification notification = TransitionReceiver.getNotification(this, "Triggering GeoFence API",
                "Triggering GeoFence", -1,
                null, false, true, TransitionReceiver.CHANNEL_NAME, TransitionReceiver.CHANNEL_ID, TransitionReceiver.CHANNEL_DESC, NotificationManager.IMPORTANCE_HIGH, null, null, null, null, null);
        if (notification != null) {
            startForeground(FOREGROUND_SERVICE_ID, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(GeoFenceIntentService.class.getSimpleName(), "- onHandleIntent " + intent);
        // -1 marks a missing fence_id; without an id there is nothing to cancel or report, so the
        // intent is dropped.
        int fenceId = intent.getIntExtra("fence_id", -1);
        Log.d(GeoFenceIntentService.class.getSimpleName(), "onHandleIntent - fenceId" + fenceId);
        if (fenceId == -1) {
            return;
        }
        boolean isShowNot = intent.getBooleanExtra("isShowNot", false);
        // isShowNot is true only when the intent came from the receiver's notification tap or
        // action, so the prompt notification for this fence is removed first.
        if (isShowNot) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(fenceId);
        }
        String not_data = intent.getStringExtra("not_data");
        Log.d(GeoFenceIntentService.class.getSimpleName(), "onHandleIntent- not_data" + not_data);
        if (not_data == null) {
            return;
        }
        String url = null;
        String accessToken = null;
        // optString gives an empty string, not null, for a missing key, so these stay null only
        // when not_data fails to parse, and the check below then stops.
        try {
            JSONObject jsonObject = new JSONObject(not_data);
            accessToken = jsonObject.optString("accessToken");
            url = jsonObject.optString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(GeoFenceIntentService.class.getSimpleName(), "onHandleIntent- url " + url);
        // Only whether a token is present is logged, never its value.
        Log.d(GeoFenceIntentService.class.getSimpleName(), "onHandleIntent- accessToken " + (TextUtils.isEmpty(accessToken) ? "empty" : "present"));
        if (url == null || accessToken == null) {
            return;
        }
        try {
            triggerGeoFenceAPI(url, accessToken, fenceId, intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a token and a real fence id are given. The body is built from them,
     * sent, and the reply is turned into a notification under the fence id; any exception inside
     * the try becomes an error notification instead. Only IOExceptions from closing streams in
     * finally reach the caller.
     */
    private void triggerGeoFenceAPI(String url, String accessToken, int fenceId, Intent intent) throws IOException {
        if (accessToken != null && fenceId != -1) {
            String not_title = intent.getStringExtra("not_title");
            String not_text = intent.getStringExtra("not_text");
            // If the intent carries no icon, the app's default drawable is used.
            int not_small_icon = intent.getIntExtra("not_small_icon", R.drawable.myicon);
            HttpURLConnection connection = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                // Connect and read each time out after 30 s; a timeout throws and ends in the
                // error notification below.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");

                connection.setDoOutput(true);

                JSONObject jsonInput = new JSONObject();
                jsonInput.put("accessToken", accessToken);
                // The id is sent as a string, so fence 42 gives
                // {"accessToken":"…","geoFenceId":"42"}.
                jsonInput.put("geoFenceId", fenceId + "");
                String jsonInputString = jsonInput.toString();
                Log.d(GeoFenceIntentService.class.getSimpleName(), "requestJson - geoFenceId  " + fenceId);


                os = connection.getOutputStream();
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
                os.close();
                Log.d(GeoFenceIntentService.class.getSimpleName(), "triggerGeoFenceAPI - respose code " + connection.getResponseCode());
                StringBuffer stringBuffer;
                is = connection.getInputStream();
                BufferedReader brin = new BufferedReader(new InputStreamReader(is,
                        "utf-8"));
                String inputLine;
                stringBuffer = new StringBuffer();
                // readLine drops line breaks, so a multi-line body is joined into one line before
                // it is parsed.
                while ((inputLine = brin.readLine()) != null) {
                    stringBuffer.append(inputLine);
                }
                String response = stringBuffer.toString();
                Log.d(GeoFenceIntentService.class.getSimpleName(), "triggerGeoFenceAPI - respose  " + response);
                brin.close();
                // A non-empty body must be a JSON object; otherwise the JSONException is caught
                // below and shown as an error.
                if (TextUtils.isEmpty(response)) {
                    TransitionReceiver.showNotification(this, not_title, not_text + "\n\n" +
                            "GeoFence triggered but no response from server" , not_small_icon, null, false, true, fenceId, TransitionReceiver.CHANNEL_NAME, TransitionReceiver.CHANNEL_ID, TransitionReceiver.CHANNEL_DESC, NotificationManager.IMPORTANCE_HIGH, null, null, null, null, null);
                } else {
                    JSONObject responseJson = new JSONObject(response);
                    // A missing messageDescription yields an empty string, so the text then ends
                    // with the two line breaks.
                    TransitionReceiver.showNotification(this, not_title, not_text + "\n\n" + responseJson.optString("messageDescription", ""), not_small_icon, null, false, true, fenceId, TransitionReceiver.CHANNEL_NAME, TransitionReceiver.CHANNEL_ID, TransitionReceiver.CHANNEL_DESC, NotificationManager.IMPORTANCE_HIGH, null, null, null, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                TransitionReceiver.showNotification(this, not_title, not_text + "\n\n" +
                        "Error " + e.getMessage(), not_small_icon, null, false, true, fenceId, TransitionReceiver.CHANNEL_NAME, TransitionReceiver.CHANNEL_ID, TransitionReceiver.CHANNEL_DESC, NotificationManager.IMPORTANCE_HIGH, null, null, null, null, null);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
    }
}
