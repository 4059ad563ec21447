/*
 * Sends the device's push registration data: a profile from R1ProfileInfo plus the manifest's
 * sender id and the stored segmentation tags, posted through R1Emitter.post. The single instance
 * is created on the first getInstance call and keeps the application context.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.utils.R1PrefStorage;

import org.json.JSONObject;

/**
 * Push registration: sends the push parameters to the server.
 */
public class R1Push {

    private static final String TAG = "R1Push";

    private static R1Push sInstance;

    private final Context applicationContext;

    private R1Push(Context context) {
        // The application context outlives any activity, so the singleton never holds on to one.
        applicationContext = context.getApplicationContext();
    }

    public static synchronized R1Push getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new R1Push(context);
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Posts the profile with the sender id and the segmentation tags. It blocks, so it runs on
     * R1ConnectService's worker thread.
     */
    public void sendParameters(Context context) {
        // Refreshes the device id and package name before the profile is built, so they are
        // present even if nothing else initialized the profile.
        R1ProfileInfo.getInstance().initProfile(context);
        JSONObject parameters = R1ProfileInfo.getInstance().createProfile();
        try {
            parameters.put("senderId", R1PushConfig.getInstance(context).getSenderId());
            parameters.put("tags", new JSONObject(R1PrefStorage.getInstance().getTagKeyMap()));
            R1Emitter.post(R1Defines.R1_ENGAGE_SERVER + R1Defines.SEND_PARAMETERS_URL, parameters);
        } catch (Exception e) {
            Log.e(TAG, "Error sending parameters " + e);
        }
    }
}
