/*
 * Connects the MoPub SDK to the mediation layer. It loads banners and interstitials for a given ad
 * unit id and reports the result through R1MediationCallback, tagging every report with a Bundle
 * that names the MoPub adapter. initAdapter must run first, because it stores the Activity and
 * builds that Bundle. The adapter holds at most one banner view and one interstitial at a time:
 * each new load destroys the previous one, and cleanUp releases both. Offerwalls and videos are
 * not served and are answered at once with AD_NOT_SUPPORTED.
 */
package com.valdedex.engage.mediation.adapters.Mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

public class MopubAdapter extends R1MediationBaseAdapter {

    private static final String TAG = "Mediation Mopub Adapter";

    /**
     * Set by initAdapter and null until then. loadInterstitialAd casts it to Activity, so it must
     * hold an Activity.
     */
    private Context mContext;
    /**
     * Built once and reused for every notification, so all reports carry the same network name.
     */
    private Bundle adNetworkBundle;

    private MoPubView moPubBannerView;
    private MoPubInterstitial mInterstitial;

    @Override
    public void initAdapter(Activity activity){
        mContext = activity;

        // This Bundle is replaced on each initAdapter call; listeners from earlier loads still
        // point to the old one.
        adNetworkBundle = new Bundle();
        adNetworkBundle.putString(R1MediationBaseAdapter.AD_NETWORK_NAME, R1AdServer.ADAPTER_MOPUB);
    }

    @Override
    public void loadBannerAd(final ViewGroup parent, final int size, final R1MediationCallback callback,
                             String keyParam) {

        // The previous banner is detached from whatever parent holds it and destroyed, so repeated
        // loads do not pile up views in a layout.
        if(moPubBannerView != null){
            if(moPubBannerView.getParent() instanceof ViewGroup)
                ((ViewGroup) moPubBannerView.getParent()).removeView(moPubBannerView);
            moPubBannerView.destroy();
            moPubBannerView = null;
        }

        moPubBannerView = new MoPubView(mContext);
        // The view joins the layout before it loads. The same parent is passed back in both load
        // results.
        parent.addView(moPubBannerView);

        moPubBannerView.setAdUnitId(keyParam); // Enter your Ad Unit ID from www.mopub.com

        moPubBannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                Log.i(TAG, "Banner loaded");
                if(callback != null){
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER,R1MediationCallback.AD_LOADED, adNetworkBundle, parent);
                }
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.i(TAG, "Banner failed to load " + errorCode);
                if(callback != null){
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER,R1MediationCallback.AD_ERROR,
                            adNetworkBundle, parent);
                }
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }

        });
        // The result comes later, through the listener above. No notification is sent before then.
        moPubBannerView.loadAd();
    }

    @Override
    public void loadInterstitialAd(final R1MediationCallback callback, String keyParam) {
        // The old interstitial is destroyed but the field is overwritten right after rather than
        // cleared.
        if(mInterstitial != null){
            mInterstitial.destroy();
        }
        mInterstitial = new MoPubInterstitial((Activity)mContext, keyParam);

        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // A loaded interstitial is shown at once, so AD_LOADED is only reported after
                // show() has been called.
                if(mInterstitial.isReady()){
                    Log.i(TAG, "Interstitial Loaded");
                    mInterstitial.show();
                    if (callback != null) {
                        callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL,
                                R1MediationCallback.AD_LOADED, adNetworkBundle, null);
                    }
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.i(TAG, "Interstitial failed to load " + errorCode);
                // Failure goes to the R1AdProxy singleton, not to the supplied callback, so it is
                // reported even when callback is null.
                R1AdProxy.getInstance().notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL,
                        R1MediationCallback.AD_ERROR,
                        adNetworkBundle , null);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                if (callback != null) {
                    // The interstitial is released here only when a callback was supplied.
                    // Otherwise it stays until the next load or cleanUp.
                    interstitial.destroy();
                    mInterstitial = null;
                }
                Log.i(TAG, "Interstitial closed ");
                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL,
                            R1MediationCallback.AD_CLOSED,
                            adNetworkBundle, null);
                }
            }
        });
        mInterstitial.load();
    }

    @Override
    public void loadOfferwall(final R1MediationCallback callback, String keyParam) {
        // Answered synchronously, with no SDK call and no use of keyParam.
        if (callback != null) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_OFFERWALL,
                    R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }
    }

    @Override
    public void loadVideo(final R1MediationCallback callback, String keyParam) {
        if (callback != null) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_VIDEO,
                    R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }
    }

    @Override
    public void cleanUp(){
        Log.i(TAG, "Clean up");
        // Unlike loadBannerAd, the banner is destroyed here without being removed from its parent
        // view.
        if(mInterstitial != null){
            mInterstitial.destroy();
            mInterstitial = null;
        }
        if(moPubBannerView != null){
            moPubBannerView.destroy();
            moPubBannerView = null;
        }

    }
}
