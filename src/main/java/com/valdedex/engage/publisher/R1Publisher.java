/*
 * Full-screen activity that loads an engage page in an R1WebView whose bridge knows the ad type
 * and the track id.
 */
package com.valdedex.engage.publisher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

/**
 * Shows an engage page (interstitial, offerwall or video) full screen. Without an ad type it
 * shows the offerwall, with the R1ENGAGE_PARAMETERS extra as the page's parameters.
 */
public class R1Publisher extends Activity {

    public static final String EXTRA_AD_TYPE = "com.r1engage.adType";
    public static final String EXTRA_TRACK_ID = "com.r1engage.trackId";

    private R1WebView webView;
    private int adType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the extra, the ad type is the offerwall, which also selects the offerwall page
        // below.
        adType = intent.getIntExtra(EXTRA_AD_TYPE, R1MediationCallback.AD_TYPE_OFFERWALL);

        webView = new R1WebView(this);
        webView.addJavascriptInterface(new R1AndroidNativeInterface(adType, webView, false, 0,
                intent.getStringExtra(EXTRA_TRACK_ID)), "R1AndroidNativeInterface");
        setContentView(webView);

        String page = R1Defines.OFFERWALL_PAGE;
        if (adType == R1MediationCallback.AD_TYPE_INTERSTITIAL) {
            page = R1Defines.INTERSTITIAL_PAGE;
        } else if (adType == R1MediationCallback.AD_TYPE_VIDEO) {
            page = R1Defines.PLAY_VIDEO_PAGE;
        }
        String url = getPageUrl(page);
        String parameters = intent.getStringExtra(R1AdServer.R1ENGAGE_PARAMETERS);
        if (parameters != null) {
            // Encoded so the parameters string survives as a single query value.
            url += "?parameters=" + Uri.encode(parameters);
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // A page that registered for back handles it itself and the activity stays open; otherwise
        // the proxy hears adClosed for this ad type and the activity ends.
        if (!webView.onBackPressed()) {
            R1AdProxy.getInstance().notifyAdProxy(adType, R1MediationCallback.AD_CLOSED, null, null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // This also unregisters the web view's connection receiver.
        webView.destroy();
        super.onDestroy();
    }

    static String getPageUrl(String page) {
        // Shared with R1EngageAdapter's banner, so both load pages from the same static server and
        // version path.
        return R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + page;
    }
}
