/*
 * WebView with JavaScript enabled that lets an engage page take over the back button and follow
 * network connectivity. The page turns these on through the bridge. onBackPressed and the
 * connection receiver then call functions of R1InternalSocialBridge in the page, and destroy
 * removes the receiver.
 */
package com.valdedex.engage.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

/**
 * The web view that shows the engage pages, with the back and connection callbacks that a page
 * registers through R1AndroidNativeInterface.
 */
public class R1WebView extends WebView {

    private boolean backCallbackRegistered;
    private BroadcastReceiver connectionReceiver;

    public R1WebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void registerBackCallback() {
        backCallbackRegistered = true;
    }

    public void unregisterBackCallback() {
        backCallbackRegistered = false;
    }

    /**
     * Passes back to the page when it registered for it; false when it did not.
     */
    boolean onBackPressed() {
        if (backCallbackRegistered) {
            evaluateJavascript("R1InternalSocialBridge.nativeBackPressed();", null);
        }
        // R1Publisher finishes the activity only when this returns false.
        return backCallbackRegistered;
    }

    /**
     * The page hears each connectivity change; with sendCurrentState it hears the present state
     * at once too.
     */
    public synchronized void registerConnectionCallback(boolean sendCurrentState) {
        // Removes any earlier receiver first, so repeated calls keep at most one registered.
        unregisterConnectionCallback();
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The connectivity broadcast is sticky, so registering delivers the last one at
                // once; skipping it means the page hears the current state only when
                // sendCurrentState asks for it.
                if (!isInitialStickyBroadcast()) {
                    sendConnectionState();
                }
            }
        };
        getContext().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (sendCurrentState) {
            sendConnectionState();
        }
    }

    public synchronized void unregisterConnectionCallback() {
        if (connectionReceiver != null) {
            getContext().unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    private void sendConnectionState() {
        NetworkInfo networkInfo = ((ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as disconnected.
        boolean connected = networkInfo != null && networkInfo.isConnected();
        evaluateJavascript("R1InternalSocialBridge.nativeConnectionChanged(" + connected + ");", null);
    }

    /*Width in dp*/
    public int getRequestWidth() {
        // Pixels divided by density, then truncated: a 1080 px view at density 3.0 gives 360.
        return (int) (getWidth() / getResources().getDisplayMetrics().density);
    }

    /*Height in dp*/
    public int getRequestHeight() {
        return (int) (getHeight() / getResources().getDisplayMetrics().density);
    }

    @Override
    public void destroy() {
        // Without this, the receiver would stay registered with the context after the view is
        // gone.
        unregisterConnectionCallback();
        super.destroy();
    }
}
