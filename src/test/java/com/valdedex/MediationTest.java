/*
 * Exercises ad mediation: R1AdServer fetches rules from the server into R1RuleArbitrater, walks
 * each ad type's waterfall order across network adapters through R1AdProxy, and reports the
 * outcome to the notifier. Most tests use the real adapters and the server. waterfallRules swaps
 * in RecordingAdapter instances and feeds adapter events by hand, so the order logic can be traced
 * one step at a time.
 */
package com.valdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.R1RuleArbitrater;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1Publisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MediationTest extends SdkTestBase {

    @Test
    public void failedRulesFetchIsRetriedByTheNextShowAndByTheDemoRefresh() throws Exception {
        // With no rules on the server, the startup fetch still finishes, and the interstitial
        // order falls back to engage alone.
        server.rules = null;
        R1Emitter.getInstance().setMediationEnabled(true);
        R1AdServer adServer = startAdServer(null);
        await(() -> requestsFinished.get() == 1);
        assertEquals("[engage]", R1RuleArbitrater.getInstance().getOrder("interstitial").toString());

        server.rules = new JSONObject("{interstitial: {rule: waterfall, order: [admob, engage]}}");
        // This show triggers a new fetch, which is awaited before the second show runs through the
        // new order. Exactly two rules requests are posted in all, so a successful fetch is not
        // repeated.
        adServer.showInterstitial(ids("admob", "unit-1"));
        await(() -> "[admob, engage]".equals(String.valueOf(R1RuleArbitrater.getInstance().getOrder("interstitial"))));
        adServer.showInterstitial(ids("admob", "unit-1"));
        awaitHeard("offers:interstitial");
        assertEquals(2, server.posted(R1Defines.MEDIATION_RULES).size());

        // The demo refresh reports its result through the R1MediationRulesFetch callbacks that
        // this class implements, first success and then failure once the rules are gone.
        adServer.refreshMediationRulesForDemo("MediationRulesActivity", this);
        awaitHeard("rulesFetched");
        server.rules = null;
        adServer.refreshMediationRulesForDemo("MediationRulesActivity", this);
        awaitHeard("rulesFetchedError");
    }

    @Test
    public void interstitialShowsAdmobOrFallsThroughToEngage() throws Exception {
        R1AdServer adServer = startAdServer("{interstitial: {rule: waterfall, order: [admob, engage]}}");
        adServer.showInterstitial(ids("admob", "unit-1"));
        awaitHeard("offers:interstitial");

        // An empty unit id for the first network makes it fall through to engage. Engage opens
        // R1Publisher with the interstitial type after a single interstitial list request.
        adServer.showInterstitial(ids("admob", "", "engage", "track-1"));
        Intent page = awaitStartedActivity();
        assertEquals(R1Publisher.class.getName(), page.getComponent().getClassName());
        assertEquals(R1MediationCallback.AD_TYPE_INTERSTITIAL, page.getIntExtra(R1Publisher.EXTRA_AD_TYPE, -1));
        assertEquals(1, server.posted(R1Defines.LIST_INTERSTITIAL).size());
    }

    @Test
    public void bannerOfTheFirstNetworkThatLoadsFillsTheContainer() throws Exception {
        R1AdServer adServer = startAdServer("{banner: {rule: waterfall, order: [mopub, admob]}}");
        // The first network in the order has no id in the bundle, so the second network's AdView
        // ends up in the container.
        adServer.showBanner(container, 0, ids("admob", "unit-1"));
        awaitHeard("offers:banner");
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void offerwallAndVideoPassOverNetworksThatDoNotSupportThem() throws Exception {
        R1AdServer adServer = startAdServer("{offerwall: {rule: waterfall, order: [admob, mopub, engage]},"
                + " video: {rule: waterfall, order: [admob, mopub]}}");
        // The networks ahead of engage are passed over for offerwalls, and the page carries the
        // track id given for engage.
        adServer.showOfferwall(ids("engage", "track-1"));
        Intent page = awaitStartedActivity();
        assertEquals(R1MediationCallback.AD_TYPE_OFFERWALL, page.getIntExtra(R1Publisher.EXTRA_AD_TYPE, -1));
        assertEquals("track-1", page.getStringExtra(R1Publisher.EXTRA_TRACK_ID));

        // No network in the video order supports video, so the app hears error.
        adServer.showVideo(null);
        awaitHeard("error");
    }

    @Test
    public void destroyCleansUpEveryAdapter() throws Exception {
        R1AdServer adServer = startAdServer("{banner: {rule: waterfall, order: [admob]},"
                + " interstitial: {rule: waterfall, order: [mopub]}}");
        adServer.showBanner(container, 0, ids("admob", "unit-1"));
        adServer.showInterstitial(ids("mopub", "unit-2"));
        // Destroying with a banner and an interstitial pending cleans up both adapters, and no
        // callback reaches the app.
        adServer.destroy();
        idle();
        assertEquals("[]", heard.toString());
    }

    /** Records each load as network:adId and leaves its outcome to the test. */
    private static class RecordingAdapter extends R1MediationBaseAdapter {
        private final String name;
        private final List<String> loads;

        RecordingAdapter(String name, List<String> loads) {
            this.name = name;
            this.loads = loads;
        }

        @Override
        public void initAdapter(Activity activity) {
        }

        @Override
        public void loadBannerAd(ViewGroup containerView, int bannerSize, R1MediationCallback callback, String adWidgetId) {
            loads.add(name + ":" + adWidgetId);
        }

        @Override
        public void loadInterstitialAd(R1MediationCallback callback, String adWidgetId) {
            loads.add(name + ":" + adWidgetId);
        }

        @Override
        public void loadOfferwall(R1MediationCallback callback, String adWidgetId) {
            loads.add(name + ":" + adWidgetId);
        }

        @Override
        public void loadVideo(R1MediationCallback callback, String adWidgetId) {
            loads.add(name + ":" + adWidgetId);
        }

        @Override
        public void cleanUp() {
        }
    }

    /**
     * Sends an adapter event for the video type as though the named network raised it, with a
     * reward of 3. It then idles so the resulting callback reaches heard.
     */
    private static void event(String switcher, String network) {
        Bundle options = new Bundle();
        options.putString(R1MediationBaseAdapter.AD_NETWORK_NAME, network);
        options.putInt("reward", 3);
        R1AdProxy.getInstance().notifyAdProxy(R1MediationCallback.AD_TYPE_VIDEO, switcher, options, null);
        idle();
    }

    @Test
    public void waterfallRules() throws Exception {
        R1AdServer adServer = startAdServer(null);
        List<String> loads = new ArrayList<>();
        HashMap<String, R1MediationBaseAdapter> adapters = new HashMap<>();
        adapters.put("a", new RecordingAdapter("a", loads));
        adapters.put("b", new RecordingAdapter("b", loads));
        R1AdProxy.getInstance().setAdaptersMap(adapters);
        // missing sits in the order but has no adapter in the map.
        R1RuleArbitrater.getInstance().initWithRules("video", R1RuleArbitrater.RULE_WATERFALL,
                new ArrayList<>(Arrays.asList("a", "missing", "b")));

        // Next network on error, from the current network only, passing one with no adapter
        adServer.showVideo(ids("a", "id-a", "b", "id-b"));
        event(R1MediationCallback.AD_ERROR, "b");
        // Trace: a loads id-a. The error from b is ignored while a is current. The error from a
        // skips missing and loads b with id-b.
        assertEquals("[a:id-a]", loads.toString());
        event(R1MediationCallback.AD_ERROR, "a");
        assertEquals("[a:id-a, b:id-b]", loads.toString());

        // The end of the order: no offers when that was the last answer, else an error
        event(R1MediationCallback.AD_NO_OFFERS, "b");
        // b's no-offers at the end of the order gave noOffers. The next show starts again at a
        // with no ids; a answers no offers and b then errors last, giving error.
        adServer.showVideo(ids());
        event(R1MediationCallback.AD_NO_OFFERS, "a");
        event(R1MediationCallback.AD_ERROR, "b");
        assertEquals("[noOffers, error]", heard.toString());

        // Closed and rewarded reach the app whichever network sends them
        heard.clear();
        event(R1MediationCallback.AD_CLOSED, "b");
        event(R1MediationCallback.AD_REWARDED, "a");
        event(R1MediationCallback.AD_LOADED, "a");
        // AD_LOADED reaches the app as offers followed by the ad type's name.
        assertEquals("[closed, reward:3, offers:video]", heard.toString());
    }

    @Test(expected = org.json.JSONException.class)
    public void malformedRulesAreRejected() throws Exception {
        // A rule without an order is expected to throw JSONException.
        R1RuleArbitrater.getInstance().parseRuleObject(new JSONObject("{banner: {rule: waterfall}}"));
    }
}
