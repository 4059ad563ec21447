/*
 * Collects analytics events in an in-memory queue and posts them in one JSON batch, and also holds
 * the mediation switch that R1AdServer reads. Callers on any thread add events with emitEvent.
 * send runs off the main thread: it takes a snapshot of the queue, posts it through the shared
 * static post helper and removes only what it sent, so a failed post leaves everything queued for
 * the next try.
 */
package com.valdedex.emitter;

import android.util.Log;

import com.valdedex.engage.publisher.R1Defines;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK's switches and a queue of events that R1ConnectService sends to the server.
 */
public class R1Emitter {

    private static final String TAG = "R1Emitter";

    private static R1Emitter sInstance = new R1Emitter();

    /**
     * Volatile so that a value set on one thread is seen by readers on another without locking.
     */
    private volatile boolean mediationEnabled;
    /**
     * Guarded by its own monitor: every read or write of the list happens inside synchronized
     * (events).
     */
    private final List<JSONObject> events = new ArrayList<JSONObject>();

    public static R1Emitter getInstance() {
        return sInstance;
    }

    /*Off until the app turns it on; R1AdServer then fetches the mediation rules*/
    public boolean getMediationEnabled() {
        return mediationEnabled;
    }

    public void setMediationEnabled(boolean mediationEnabled) {
        this.mediationEnabled = mediationEnabled;
    }

    public void emitEvent(String name, JSONObject parameters) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            event.put("params", parameters);
        } catch (JSONException ignore) {
        }
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Posts the queued events; they leave the queue once the server took them. It blocks, so it
     * runs on R1ConnectService's worker thread.
     */
    public void send() {
        List<JSONObject> sending;
        synchronized (events) {
            // Copying under the lock lets the slow network call run without blocking emitEvent;
            // events added while the post runs are not in the copy.
            sending = new ArrayList<JSONObject>(events);
        }
        if (sending.isEmpty()) {
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("events", new JSONArray(sending));
            post(R1Defines.R1_ENGAGE_SERVER + R1Defines.SEND_EVENTS_URL, body);
            synchronized (events) {
                // Reached only after post returned without throwing, so on any failure the queue
                // is left whole.
                events.removeAll(sending);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending events " + e);
        }
    }

    /**
     * A blocking POST of JSON; fails unless the server answers 2xx.
     */
    public static void post(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 302 gives 3
            // and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
        } finally {
            connection.disconnect();
        }
    }
}
