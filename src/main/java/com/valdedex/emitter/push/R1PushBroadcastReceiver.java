/*
 * Routes incoming push broadcasts to R1PushNotificationManager according to their message_type. It
 * also turns the tap broadcast into three steps: an "opened" analytics event, an immediate event
 * send, and a launch of the app's main activity carrying the push extras.
 */
package com.valdedex.emitter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.notification.R1PushNotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push messages, and the internal broadcast of a tapped notification.
 */
public class R1PushBroadcastReceiver extends BroadcastReceiver {

    public static final String MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
    public static final String OPENED_INTERNAL = "com.valdedex.r1push.OPENED_INTERNAL";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MESSAGE_RECEIVED.equals(action)) {
            // Deleted and error notices arrive under the same action as messages; any other or
            // missing type is treated as a message to show.
            String messageType = intent.getStringExtra("message_type");
            R1PushNotificationManager manager = R1PushNotificationManager.getNotificationManager();
            if ("deleted_messages".equals(messageType)) {
                manager.messageDeleted(context, intent);
            } else if ("send_error".equals(messageType)) {
                manager.messageError(context, intent);
            } else {
                manager.createNotification(context, intent);
            }
        } else if (OPENED_INTERNAL.equals(action)) {
            JSONObject parameters = new JSONObject();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    try {
                        // Each extra becomes a JSON value; a value that is null or cannot be
                        // wrapped gives null, and org.json's put then leaves the key out.
                        parameters.put(key, JSONObject.wrap(extras.get(key)));
                    } catch (JSONException ignore) {
                    }
                }
            }
            R1Emitter.getInstance().emitEvent("opened", parameters);
            // Asks the service to flush the queue now, so the open is reported without waiting for
            // another send.
            R1ConnectService.startService(context, R1ConnectService.SEND_EVENTS);

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Null when the package has no launcher activity; then nothing is started.
            if (launchIntent != null) {
                if (extras != null) {
                    launchIntent.putExtras(extras);
                }
                // Required because the context is a receiver's, not an activity's.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }
}
