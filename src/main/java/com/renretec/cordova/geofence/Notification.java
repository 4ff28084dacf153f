/*
 * Holds the fields parsed once from a fence's notification JSON and resolves its icon names
 * against an Android Context only when asked. setContext must be called before getSmallIcon or
 * getLargeIcon, because both go through drawableId, which reads the context's resources and
 * package name. Text fields stay null when absent. data is never null, so getDataJson always
 * yields a JSON object string, "{}" when nothing was stored.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The notification stored with a geofence, for example
 * {"id": 7, "title": "…", "text": "…", "smallIcon": "myicon", "largeIcon": "myicon",
 * "data": {"url": "…", "accessToken": "…", "isActive": "Y", "days": "MON,WED"}}.
 * The icons are drawable names of the app, resolved through the context set with setContext.
 */
public class Notification {
    public int id;
    private final String title;
    private final String text;
    private final String smallIcon;
    private final String largeIcon;
    private final JSONObject data;
    private Context context;

    Notification(JSONObject json) {
        // A missing or unparseable id becomes 0.
        id = json.optInt("id");
        title = json.optString("title", null);
        text = json.optString("text", null);
        smallIcon = json.optString("smallIcon", null);
        largeIcon = json.optString("largeIcon", null);
        JSONObject stored = json.optJSONObject("data");
        data = stored != null ? stored : new JSONObject();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDataJson() {
        return data.toString();
    }

    /** The small icon's drawable id, or -1 when none is named or the app has no such drawable. */
    public int getSmallIcon() {
        return drawableId(smallIcon);
    }

    /** The large icon as a Bitmap, or null when none is named or the app has no such drawable. */
    public Bitmap getLargeIcon() {
        int icon = drawableId(largeIcon);
        return icon == -1 ? null : BitmapFactory.decodeResource(context.getResources(), icon);
    }

    private int drawableId(String name) {
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        int icon = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when the app's package has no drawable of that name. Mapping 0
        // to -1 gives both icon getters one value for "none".
        return icon == 0 ? -1 : icon;
    }
}
