/*
 * Persists each offer's track id under its sid in a private SharedPreferences file, so the mapping
 * outlives the process. Every call reopens the file from the Context it is given.
 */
package com.valdedex.engage.publisher.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The track id of each clicked offer, by its sid.
 */
public class R1EngageCache {

    private static final String PREFS_NAME = "r1engage_track_ids";

    private static R1EngageCache sInstance = new R1EngageCache();

    public static R1EngageCache getInstance() {
        return sInstance;
    }

    public void storeTrackIdAndSid(Context context, String sid, String trackId) {
        // apply writes to disk asynchronously. Storing the same sid again overwrites the earlier
        // track id.
        getPreferences(context).edit().putString(sid, trackId).apply();
    }

    /*Null when the sid was stored without a track id*/
    public String getTrackId(Context context, String sid) {
        return getPreferences(context).getString(sid, null);
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
