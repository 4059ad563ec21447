/*
 * Adapts Google Mobile Ads banners and interstitials to the mediation adapter contract.
 * initAdapter must run first: it stores the Activity used to build ad objects and the bundle,
 * tagged with the admob network name, that every callback carries. Banner and interstitial loads
 * report loaded, error and closed events to the R1MediationCallback passed in, and an interstitial
 * is shown as soon as it loads. Offerwall and video requests are answered at once as not
 * supported. One banner view and one interstitial are held at a time, and cleanUp releases both.
 */
package com.valdedex.engage.mediation.adapters.Admob;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

public class AdmobAdapter extends R1MediationBaseAdapter {

    private static final String TAG = "Mediation AdMobAdapter";
    private Activity mContext;
    /**
     * Sent with every callback so the receiver can tell which network reported. It is null until
     * initAdapter runs.
     */
    private Bundle adNetworkBundle;
    private AdView mBannerAdView;
    private InterstitialAd mInterstitial;

    @Override
    public void initAdapter(Activity activity) {
        mContext = activity;

        adNetworkBundle = new Bundle();
        adNetworkBundle.putString(R1MediationBaseAdapter.AD_NETWORK_NAME, R1AdServer.ADAPTER_ADMOB);

    }

    /**
     * The new AdView is added to containerView before its ad unit, listener and size are set.
     * loadAd comes last because AdMob needs the size and the unit ID before it can load. Each
     * banner callback also passes containerView back.
     */
    @Override
    public void loadBannerAd(final ViewGroup containerView, int size, final R1MediationCallback callback, String adid) {

        // Only one banner is kept at a time, and the previous one is destroyed first and removed
        // from its container.
        if (mBannerAdView != null) {
            if (mBannerAdView.getParent() instanceof ViewGroup)
                ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
            mBannerAdView.destroy();
            mBannerAdView = null;
        }

        // Below API 11, the container is given an explicit pixel size for the chosen banner code;
        // on newer versions its layout is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            updateParams(size, containerView);

        mBannerAdView = new AdView(mContext);
        containerView.addView(mBannerAdView);

        mBannerAdView.setAdUnitId(adid);
        // A default request with no targeting extras.
        AdRequest adRequest = new AdRequest.Builder().build();


        mBannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(TAG, "Banner Ad closed");
                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_CLOSED, adNetworkBundle, containerView);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(TAG, "Banner Ad Failed to Load " + errorCode);

                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_ERROR, adNetworkBundle, containerView);
                }

            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "Banner Ad Loaded ");
                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_LOADED, adNetworkBundle, containerView);
                }

            }
        });

        // The size must be set before loadAd. A size code outside 0 to 5 falls back to
        // AdSize.BANNER.
        mBannerAdView.setAdSize(getAdmobBannerSize(size));

        mBannerAdView.loadAd(adRequest);
    }


    @Override
    public void loadInterstitialAd(final R1MediationCallback callback, String adid) {
        mInterstitial = new InterstitialAd(mContext);
        mInterstitial.setAdUnitId(adid);

        final AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(TAG, "Interstitial Ad closed");

                // Dropping the reference means a closed ad is never shown again; the next
                // loadInterstitialAd creates a new one.
                mInterstitial = null;

                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_CLOSED, adNetworkBundle, null);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(TAG, "Interstitial Ad failed to load" + errorCode);

                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_ERROR, adNetworkBundle, null);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "Interstitial Ad Loaded");

                // This checks the field rather than the ad this listener was made for. After
                // cleanUp or onAdClosed the field is null, so nothing is shown or reported; after
                // a newer loadInterstitialAd it holds the newer ad. AD_LOADED is sent only after
                // show() has been called.
                if (mInterstitial != null && mInterstitial.isLoaded()) {
                    mInterstitial.show();
                    if (callback != null) {
                        callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_LOADED, adNetworkBundle, null);
                    }
                }
            }
        });

        mInterstitial.loadAd(adRequest);
    }

    @Override
    public void loadOfferwall(R1MediationCallback callback, String adid) {
        // Nothing is loaded here; the callback is told AD_NOT_SUPPORTED immediately, and loadVideo
        // does the same for video.
        if (callback != null) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_OFFERWALL, R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }
    }

    @Override
    public void loadVideo(R1MediationCallback callback, String adid) {
        if (callback != null) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_VIDEO, R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }
    }

    @Override
    public void cleanUp() {
        Log.i(TAG, "Clean up called");
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
            mBannerAdView = null;
        }

        mInterstitial = null;
    }

    // Helper Method
    // Maps the mediation banner size values to AdMob ad sizes
    public static AdSize getAdmobBannerSize(int size) {
        final int BANNER_SMALL = 0;
        final int BANNER_LARGE = 1;
        final int BANNER_INTERSTITIAL_SMALL = 2;
        final int BANNER_INTERSTITIAL_LARGE = 3;
        final int BANNER_LEADER_BOARD_SMALL = 4;
        final int BANNER_LEADER_BOARD_LARGE = 5;


        switch (size) {
            case BANNER_SMALL:
                return AdSize.BANNER;
            case BANNER_LARGE:
                return AdSize.BANNER;
            case BANNER_INTERSTITIAL_SMALL:
                return AdSize.MEDIUM_RECTANGLE;
            case BANNER_INTERSTITIAL_LARGE:
                return AdSize.FULL_BANNER;
            case BANNER_LEADER_BOARD_SMALL:
                return AdSize.LEADERBOARD;
            case BANNER_LEADER_BOARD_LARGE:
                return AdSize.LEADERBOARD;
            default:
                return AdSize.BANNER;
        }
    }


    /**
     * Converts dp to pixels using the screen density and truncates the result. At density 1.5,
     * code 0 becomes 480x75 px and code 2 becomes 450x375 px; at density 1.33125, 50 dp becomes 66
     * px. The params are applied only when the container is a FrameLayout, and codes outside 0 to
     * 5 change nothing. Both leaderboard codes use a width of 1024 dp here.
     */
    private void updateParams(int size, ViewGroup containerView) {

        final int BANNER_SMALL = 0;
        final int BANNER_LARGE = 1;
        final int BANNER_INTERSTITIAL_SMALL = 2;
        final int BANNER_INTERSTITIAL_LARGE = 3;
        final int BANNER_LEADER_BOARD_SMALL = 4;
        final int BANNER_LEADER_BOARD_LARGE = 5;

        switch (size) {
            case BANNER_SMALL:
                LinearLayout.LayoutParams paramsBannerS = new LinearLayout.LayoutParams((int) (320 * mContext.getResources().getDisplayMetrics().density), (int) (50 * mContext.getResources().getDisplayMetrics().density));
                if (containerView instanceof FrameLayout)
                    containerView.setLayoutParams(paramsBannerS);
                break;
            case BANNER_LARGE:
                LinearLayout.LayoutParams paramsBannerL = new LinearLayout.LayoutParams((int) (320 * mContext.getResources().getDisplayMetrics().density), (int) (50 * mContext.getResources().getDisplayMetrics().density));
                if (containerView instanceof FrameLayout)
                    containerView.setLayoutParams(paramsBannerL);
                break;
            case BANNER_INTERSTITIAL_SMALL:
                LinearLayout.LayoutParams paramsInterstitialS = new LinearLayout.LayoutParams((int) (300 * mContext.getResources().getDisplayMetrics().density), (int) (250 * mContext.getResources().getDisplayMetrics().density));
                if (containerView instanceof FrameLayout)
                    containerView.setLayoutParams(paramsInterstitialS);
                break;
            case BANNER_INTERSTITIAL_LARGE:
                LinearLayout.LayoutParams paramsInterstitialL = new LinearLayout.LayoutParams((int) (468 * mContext.getResources().getDisplayMetrics().density), (int) (60 * mContext.getResources().getDisplayMetrics().density));
                if (containerView instanceof FrameLayout)
                    containerView.setLayoutParams(paramsInterstitialL);
                break;
            case BANNER_LEADER_BOARD_SMALL:
                LinearLayout.LayoutParams paramsLeaderBoardS = new LinearLayout.LayoutParams((int) (1024 * mContext.getResources().getDisplayMetrics().density), (int) (90 * mContext.getResources().getDisplayMetrics().density));
                if (containerView instanceof FrameLayout)
                    containerView.setLayoutParams(paramsLeaderBoardS);
                break;
            case BANNER_LEADER_BOARD_LARGE:
                LinearLayout.LayoutParams paramsLeaderBoardL = new LinearLayout.LayoutParams((int) (1024 * mContext.getResources().getDisplayMetrics().density), (int) (90 * mContext.getResources().getDisplayMetrics().density));
                if (containerView instanceof FrameLayout)
                    containerView.setLayoutParams(paramsLeaderBoardL);
                break;
        }
    }


}
