/*
 * Reads push settings from the app's manifest meta-data: the sender id and the notification icon
 * resource. Defaults are returned when a key or the whole meta-data is absent.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The push settings of the app's manifest meta-data.
 */
public class R1PushConfig {

    public static final String SENDER_ID = "com.valdedex.r1push.SENDER_ID";
    public static final String NOTIFICATION_ICON = "com.valdedex.r1push.NOTIFICATION_ICON";

    private final Bundle metaData;

    private R1PushConfig(Bundle metaData) {
        // An app with no meta-data gets an empty Bundle, so the getters return their defaults
        // instead of failing on null.
        this.metaData = metaData != null ? metaData : new Bundle();
    }

    /*Reads the meta-data each call, so it is always the app's present manifest*/
    public static R1PushConfig getInstance(Context context) {
        try {
            return new R1PushConfig(context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            // The empty config then gives a null sender id and an icon of -1.
            return new R1PushConfig(null);
        }
    }

    /*-1 when the manifest sets no icon*/
    public int getNotificationResourceId() {
        return metaData.getInt(NOTIFICATION_ICON, -1);
    }

    /*A numeric sender id comes as a number from the manifest*/
    public String getSenderId() {
        Object senderId = metaData.get(SENDER_ID);
        return senderId != null ? senderId.toString() : null;
    }
}
