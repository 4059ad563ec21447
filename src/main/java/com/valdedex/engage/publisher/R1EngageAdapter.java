/*
 * Adapter for the SDK's own ad network. Every load first posts the user's profile to the format's
 * list url through R1AdServer's Volley queue. On success the answer is stored in R1AdListStorage
 * under the ad type and the page is shown: a web view in the container for banners, the
 * R1Publisher activity for the other formats. Only a failed list request is reported from here, as
 * adError. initAdapter must run before any load, because every load uses the activity.
 */
package com.valdedex.engage.publisher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.storage.R1AdListStorage;

import org.json.JSONObject;

/**
 * The SDK's own network. Each load fetches the format's ad list, then shows the format's page,
 * which reports its outcome through R1AndroidNativeInterface. The ad id is the track id.
 */
public class R1EngageAdapter extends R1MediationBaseAdapter {

    private static final String TAG = "Mediation EngageAdapter";

    private Activity mActivity;
    private Bundle adNetworkBundle;
    private R1WebView mBannerView;

    @Override
    public void initAdapter(Activity activity) {
        mActivity = activity;

        adNetworkBundle = new Bundle();
        // The network name lets R1AdProxy's isCurrentNetwork see that an error came from this
        // adapter.
        adNetworkBundle.putString(R1MediationBaseAdapter.AD_NETWORK_NAME, R1AdServer.ADAPTER_ENGAGE);
    }

    @Override
    public void loadBannerAd(final ViewGroup containerView, final int bannerSize, R1MediationCallback callback, final String adWidgetId) {
        loadList(R1MediationCallback.AD_TYPE_BANNER, R1Defines.LIST_BANNERS, callback, new Runnable() {
            @Override
            public void run() {
                // Destroys the banner from an earlier load before the new one replaces it, so this
                // adapter holds at most one banner web view.
                cleanUp();
                mBannerView = new R1WebView(mActivity);
                mBannerView.addJavascriptInterface(new R1AndroidNativeInterface(R1MediationCallback.AD_TYPE_BANNER,
                        mBannerView, true, bannerSize, adWidgetId), "R1AndroidNativeInterface");
                containerView.addView(mBannerView);
                mBannerView.loadUrl(R1Publisher.getPageUrl(R1Defines.BANNER));
            }
        });
    }

    @Override
    public void loadInterstitialAd(R1MediationCallback callback, String adWidgetId) {
        loadPage(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1Defines.LIST_INTERSTITIAL, callback, adWidgetId);
    }

    @Override
    public void loadOfferwall(R1MediationCallback callback, String adWidgetId) {
        loadPage(R1MediationCallback.AD_TYPE_OFFERWALL, R1Defines.LIST_OFFERWALL, callback, adWidgetId);
    }

    @Override
    public void loadVideo(R1MediationCallback callback, String adWidgetId) {
        loadPage(R1MediationCallback.AD_TYPE_VIDEO, R1Defines.LIST_VIDEO, callback, adWidgetId);
    }

    @Override
    public void cleanUp() {
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
    }

    /**
     * trackId is the ad id that R1AdProxy looked up for this network.
     */
    private void loadPage(final int adType, String listUrl, R1MediationCallback callback, final String trackId) {
        loadList(adType, listUrl, callback, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, R1Publisher.class);
                // The activity picks its page from the ad type and passes the track id to its
                // bridge.
                intent.putExtra(R1Publisher.EXTRA_AD_TYPE, adType);
                intent.putExtra(R1Publisher.EXTRA_TRACK_ID, trackId);
                mActivity.startActivity(intent);
            }
        });
    }

    /**
     * Posts the profile to the list url, keeps the answer and shows the page; a failed request is
     * reported as adError.
     */
    private void loadList(final int adType, String listUrl, final R1MediationCallback callback, final Runnable showPage) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, R1Defines.R1_ENGAGE_SERVER + listUrl,
                R1ProfileInfo.getInstance().createProfile(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The list is stored before showPage runs, so it is in place when the page starts.
                R1AdListStorage.getInstance().setList(adType, response);
                showPage.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error fetching the ad list " + error);
                // With a null callback the failure is only logged, and the waterfall does not move
                // on.
                if (callback != null) {
                    callback.notifyAdProxy(adType, R1MediationCallback.AD_ERROR, adNetworkBundle, null);
                }
            }
        });

        R1AdServer.getInstance(mActivity).getQueue().add(req);
    }
}
