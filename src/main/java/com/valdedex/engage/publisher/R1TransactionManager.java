/*
 * Tracks offer transactions by sid. Each clicked sid is stored as a key in private
 * SharedPreferences, so it survives restarts. The page reports a completion through
 * completeWithSid, which drops the sid and passes the reward to R1AdProxy as an offerwall reward.
 * checkCompletion asks the server about every pending sid and reports the track ids of the
 * completed ones to the app's R1CheckAdCompletion.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.storage.R1EngageCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the sids of clicked offers until the page or the server tells that they completed.
 */
public class R1TransactionManager {

    private static final String TAG = "R1TransactionManager";
    private static final String PREFS_NAME = "r1engage_pending_sids";

    private static R1TransactionManager sInstance = new R1TransactionManager();

    /**
     * The application context from the last addSid or checkCompletion call; it is null until one
     * of them runs.
     */
    private Context mContext;
    private R1CheckAdCompletion checkCompletion;

    public static R1TransactionManager getInstance() {
        return sInstance;
    }

    public void setCheckCompletion(R1CheckAdCompletion checkCompletion) {
        this.checkCompletion = checkCompletion;
    }

    public void addSid(Context context, String sid) {
        mContext = context.getApplicationContext();
        // Adding the same sid twice leaves one key, because preference keys are unique.
        getPendingSids(mContext).edit().putBoolean(sid, true).apply();
    }

    /**
     * Called by the page with {"sid": ..., "reward": n}.
     */
    public void completeWithSid(JSONObject parameters) {
        String sid = parameters.optString("sid");
        // Before any addSid or checkCompletion call the sid cannot be dropped from storage, though
        // the reward is still passed on.
        if (mContext != null) {
            getPendingSids(mContext).edit().remove(sid).apply();
        }

        Bundle rewardBundle = new Bundle();
        // A missing reward is sent as 0.
        rewardBundle.putInt("reward", parameters.optInt("reward"));
        R1AdProxy.getInstance().notifyAdProxy(R1MediationCallback.AD_TYPE_OFFERWALL,
                R1MediationCallback.AD_REWARDED, rewardBundle, null);
    }

    /**
     * Asks the server which pending sids completed, drops those and hands their track ids to the
     * app.
     */
    public void checkCompletion(Context context) {
        mContext = context.getApplicationContext();
        final SharedPreferences pendingSids = getPendingSids(mContext);
        JSONObject postObject = new JSONObject();
        try {
            // Every pending sid is sent; when there are none, the array is empty.
            postObject.put("sids", new JSONArray(pendingSids.getAll().keySet()));
        } catch (JSONException ignore) {
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                R1Defines.R1_ENGAGE_SERVER + R1Defines.CHECK_COMPLETIONS_URL, postObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray completed = response.optJSONArray("completed");
                        ArrayList<String> trackIds = new ArrayList<String>();
                        SharedPreferences.Editor editor = pendingSids.edit();
                        // A missing "completed" array means nothing completed: the loop runs zero
                        // times and nothing is removed.
                        for (int i = 0; completed != null && i < completed.length(); i++) {
                            String sid = completed.optString(i);
                            editor.remove(sid);
                            String trackId = R1EngageCache.getInstance().getTrackId(mContext, sid);
                            // A completed sid with no cached track id is still dropped from the
                            // pending set, but it is not reported.
                            if (trackId != null) {
                                trackIds.add(trackId);
                            }
                        }
                        editor.apply();

                        // Without a listener the completed sids are still removed.
                        if (checkCompletion != null) {
                            checkCompletion.getCompletedTrackIds(trackIds);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Nothing is removed on failure, so the next check asks about the same
                        // sids again.
                        Log.e(TAG, "Error checking completions " + error);
                    }
                });

        R1AdServer.getInstance(context).getQueue().add(req);
    }

    private SharedPreferences getPendingSids(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
