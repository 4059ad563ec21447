/*
 * Drives mediation for four ad formats. A load with EVENT_RESET stores the format's ad id bundle
 * and starts at the first network of the order that R1RuleArbitrater holds. The chosen adapter
 * reports back through notifyAdProxy, and each error, unsupported or no-offers result from the
 * current network moves the position on to the next network. Loaded, closed and rewarded events,
 * like the end of the order, go to R1AdServer, which informs the app.
 */
package com.valdedex.engage.mediation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the waterfall of each ad format over the adapters of R1AdServer, and passes the outcome to
 * the app's notifier through R1AdServer.
 */
public class R1AdProxy implements R1MediationCallback {

    /**
     * Starts a format at the first network of its order.
     */
    public static final int EVENT_RESET = 0;

    /**
     * Goes on with the next network of the order.
     */
    public static final int EVENT_NEXT = 1;

    private static final String TAG = "Mediation R1AdProxy";

    private static R1AdProxy sInstance = new R1AdProxy();

    private Context mContext;
    private HashMap<String, R1MediationBaseAdapter> adaptersMap = new HashMap<String, R1MediationBaseAdapter>();

    // Per ad type: the position in its order, and the Bundle of ad ids given to the show call
    private final int[] positions = new int[4];
    /**
     * Both arrays, like AD_FORMATS in R1RuleArbitrater, are indexed by the ad type, so a type
     * outside 0 to 3 throws.
     */
    private final Bundle[] adIds = new Bundle[4];

    private ViewGroup bannerContainer;
    private int bannerSize;

    public static R1AdProxy getInstance() {
        return sInstance;
    }

    public void initAdProxy(Context context) {
        mContext = context;
    }

    public void setAdaptersMap(HashMap<String, R1MediationBaseAdapter> adaptersMap) {
        // Keyed by the network names used in the orders; load skips any name in an order that has
        // no entry here.
        this.adaptersMap = adaptersMap;
    }

    public void loadInterstitial(int event, Bundle adIds) {
        load(AD_TYPE_INTERSTITIAL, event, adIds, null);
    }

    public void loadOfferWall(int event, Bundle adIds) {
        load(AD_TYPE_OFFERWALL, event, adIds, null);
    }

    public void loadVideo(int event, Bundle adIds) {
        load(AD_TYPE_VIDEO, event, adIds, null);
    }

    public void loadBanner(ViewGroup containerView, int size, int event, Bundle adIds) {
        bannerContainer = containerView;
        bannerSize = size;
        load(AD_TYPE_BANNER, event, adIds, null);
    }

    public void cleanUp() {
        for (R1MediationBaseAdapter adapter : adaptersMap.values()) {
            adapter.cleanUp();
        }
    }

    /**
     * Loads the first network of the order, from the current position on, that has an adapter.
     * Past the last one the app hears no offers if that was the last answer, else an error.
     */
    private void load(int adType, int event, Bundle ids, String lastSwitcher) {
        // A reset starts at position 0 and keeps the ids; later EVENT_NEXT calls pass null ids and
        // reuse the stored ones.
        if (event == EVENT_RESET) {
            positions[adType] = 0;
            adIds[adType] = ids;
        } else {
            positions[adType]++;
        }

        // Null when the rules never named this format; then nothing is loaded and the app hears an
        // error.
        ArrayList<String> order = R1RuleArbitrater.getInstance().getOrder(R1RuleArbitrater.getAdFormat(adType));
        // The loop variable is the stored position, so on return it points at the network now
        // loading, which isCurrentNetwork later checks.
        for (; order != null && positions[adType] < order.size(); positions[adType]++) {
            String network = order.get(positions[adType]);
            R1MediationBaseAdapter adapter = adaptersMap.get(network);
            if (adapter == null) {
                Log.i(TAG, "No adapter for " + network);
                continue;
            }

            // The bundle maps network names to ad ids; a network with no entry loads with a null
            // id.
            String adId = adIds[adType] != null ? adIds[adType].getString(network) : null;
            switch (adType) {
                case AD_TYPE_BANNER:
                    bannerContainer.removeAllViews();
                    adapter.loadBannerAd(bannerContainer, bannerSize, this, adId);
                    break;
                case AD_TYPE_INTERSTITIAL:
                    adapter.loadInterstitialAd(this, adId);
                    break;
                case AD_TYPE_OFFERWALL:
                    adapter.loadOfferwall(this, adId);
                    break;
                default:
                    adapter.loadVideo(this, adId);
            }
            return;
        }

        // Example: order [admob, engage] with both adapters present. admob fails with adError at
        // position 0, engage answers adNoOffers at position 1, and the position becomes 2. The
        // loop then does not run, and because the last answer was no offers, notifyNoOffers is
        // sent. A reset on an empty or null order has no last answer, so it reports an error.
        if (AD_NO_OFFERS.equals(lastSwitcher)) {
            R1AdServer.getInstance(mContext).notifyNoOffers();
        } else {
            R1AdServer.getInstance(mContext).notifyLoadError();
        }
    }

    /**
     * Networks and the engage page's bridge call from their own threads, so the event is handled
     * on the main thread.
     */
    @Override
    public void notifyAdProxy(final int type, final String switcher, final Bundle adNetworkOptions, ViewGroup placeholder) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onAdEvent(type, switcher, adNetworkOptions);
            }
        });
    }

    private void onAdEvent(int type, String switcher, Bundle adNetworkOptions) {
        R1AdServer server = R1AdServer.getInstance(mContext);

        if (AD_LOADED.equals(switcher)) {
            server.notifyOffersAvailable(R1RuleArbitrater.getAdFormat(type));
        } else if (AD_CLOSED.equals(switcher)) {
            server.notifyDidClosed();
        } else if (AD_REWARDED.equals(switcher)) {
            server.notifyAboutReward(adNetworkOptions.getInt("reward"));
        } else if (isCurrentNetwork(type, adNetworkOptions)) {
            // adError, adNotSupoorted and adNoOffers move the waterfall on
            load(type, EVENT_NEXT, null, switcher);
        }
    }

    /**
     * Events of the engage page come without a network name.
     */
    private boolean isCurrentNetwork(int type, Bundle adNetworkOptions) {
        ArrayList<String> order = R1RuleArbitrater.getInstance().getOrder(R1RuleArbitrater.getAdFormat(type));
        if (order == null || positions[type] >= order.size()) {
            return false;
        }
        String network = adNetworkOptions != null
                ? adNetworkOptions.getString(R1MediationBaseAdapter.AD_NETWORK_NAME) : R1AdServer.ADAPTER_ENGAGE;
        // An event from any network other than the one at the current position is ignored, so a
        // late error from an earlier network cannot move the waterfall twice.
        return order.get(positions[type]).equals(network);
    }
}
