package com.valdedex.engage.mediation.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

/**
 * Contract every ad network implements. The server creates each adapter by reflection through a
 * no-argument constructor and calls initAdapter once before any load call. Every load reports its
 * outcome through the callback it receives.
 */
public abstract class R1MediationBaseAdapter {

    /**
     *  Ad Network MUST define key in their adapters
     *  Value will be stored in AdNetworkBundle
     */
    public static final String AD_NETWORK_NAME = "Ad Network Name";


    // Every adapter Implements this Method
    public abstract void initAdapter(Activity activity);


    // Every adapter must implement its own banner ad

    /**
     *
     * @param containerView - view the network's banner view is added to
     * @param bannerSize - Banner size
     * @param callback - This callback is provided by AdProxy
     * After getting different event you must report it through this callback
     * @param adWidgetId - ad unit id of the network
     */
    public abstract void loadBannerAd(ViewGroup containerView, int bannerSize, R1MediationCallback callback, String adWidgetId);


    // Every adapter must implement its own interstitial ad
    public abstract void loadInterstitialAd(R1MediationCallback callback, String adWidgetId);


    // Every adapter must implement its own offerwall ad
    public abstract void loadOfferwall(R1MediationCallback callback, String adWidgetId);


    // Every adapter must implement its own video ad
    public abstract void loadVideo(R1MediationCallback callback, String adWidgetId);


    // Every adapter must implement its own clean up method
    public abstract void cleanUp();

}
