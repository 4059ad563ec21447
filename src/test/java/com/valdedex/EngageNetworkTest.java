/*
 * Drives the engage web page end to end under Robolectric. Each test asks R1AdServer to show an ad
 * and lets the started R1Publisher activity come up. It then calls the page's JavaScript bridge
 * the way the page would and checks the script evaluated in reply, the loaded URL and the notifier
 * tokens collected in heard. openPage must follow a show call, because it consumes the intent that
 * call started, and call needs page to be set.
 */
package com.valdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.R1AndroidNativeInterface;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.R1WebView;
import com.valdedex.utils.R1PrefStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EngageNetworkTest extends SdkTestBase {
    private R1Publisher publisher;
    private R1WebView page;

    /** Opens the engage page that the SDK started, as Android would. */
    private void openPage() throws InterruptedException {
        publisher = Robolectric.buildActivity(R1Publisher.class, awaitStartedActivity()).setup().get();
        // The R1WebView is expected to be the first child of the activity's content view, and the
        // cast fails otherwise.
        page = (R1WebView) ((ViewGroup) publisher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the bridge as the page does, on a thread of its own, and gives what the SDK answered it. */
    private String call(String name, String parameters) throws InterruptedException {
        // The bridge runs off the main thread, as a page's JavaScript thread would. The third
        // argument, 7, is the id that the reply echoes in nativeCallComplete(7, ...).
        Thread bridge = new Thread(() -> ((R1AndroidNativeInterface) shadowOf(page)
                .getJavascriptInterface("R1AndroidNativeInterface")).execute("1", name, "7", parameters));
        bridge.start();
        bridge.join();
        // join waits for the bridge thread, then idle runs what it posted to the main looper, so
        // the reply has been evaluated before it is read.
        idle();
        // Only the latest evaluated script is visible, so a call that evaluates nothing returns
        // the previous script.
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void offerwallPageReportsOffersAndCloses() throws Exception {
        startAdServer(null).showOfferwall(ids("engage", "track-1"));
        openPage();
        // The offerwall type loads offerwall.html from the static server with no query.
        assertEquals(R1Defines.R1_ENGAGE_STATIC_SERVER + "v3_2/offerwall.html", shadowOf(page).getLastLoadedUrl());

        // notifyOffersAvailable is answered with an empty object and reported to the app as
        // offers:offerwall.
        assertEquals("R1InternalSocialBridge.nativeCallComplete(7, {});", call("notifyOffersAvailable", null));
        call("close", null);
        assertEquals("[offers:offerwall, closed]", heard.toString());
        assertTrue(publisher.isFinishing());
    }

    @Test
    public void pageNoOffersLoadErrorAndFailedListsMoveTheWaterfallOn() throws Exception {
        R1AdServer adServer = startAdServer(null);
        adServer.showInterstitial(null);
        openPage();
        // The interstitial page's notifyNoOffers reaches the app as noOffers, and the video page's
        // notifyLoadError reaches it as error.
        call("notifyNoOffers", null);
        adServer.showVideo(null);
        openPage();
        assertEquals(R1Defines.R1_ENGAGE_STATIC_SERVER + "v3_2/video-offer.html", shadowOf(page).getLastLoadedUrl());
        call("notifyLoadError", null);
        assertEquals("[noOffers, error]", heard.toString());

        // With the server stopped, the offerwall request fails and the app hears error without any
        // page opening. The callback is asynchronous, hence the wait for a third token.
        server.stop();
        adServer.showOfferwall(null);
        await(() -> heard.size() == 3);
        assertEquals("error", heard.get(2));
    }

    @Test
    public void pageGetsProfileTagsAndCachedLists() throws Exception {
        // checkCachedOfferwall later answers exactly this list, which shows the list fetched for a
        // show is kept per ad type.
        server.lists.put(R1Defines.LIST_OFFERWALL, new JSONObject("{offers: [{id: 1}]}"));
        R1AdServer adServer = startAdServer(null);
        adServer.setUserId("user-1");
        adServer.setAge(30);
        adServer.setGender(1);
        R1PrefStorage.getInstance().setTag("level", "5");
        adServer.showOfferwall(null);
        openPage();

        JSONObject profile = answer(call("getProfile", null));
        assertEquals("user-1 30 1", profile.get("userId") + " " + profile.get("age") + " " + profile.get("gender"));
        // getSegmentationData gives the tag keys under tags and each tag as its own field.
        assertEquals("{\"tags\":[\"level\"],\"level\":\"5\"}", answer(call("getSegmentationData", null)).toString());
        assertEquals("{\"offers\":[{\"id\":1}]}", answer(call("checkCachedOfferwall", null)).toString());
        // No video list was requested in this test, so the cached video answer is expected to be
        // an empty object.
        assertEquals("{}", answer(call("checkCachedVideo", null)).toString());
    }

    private static JSONObject answer(String javascript) throws Exception {
        // Cuts the JSON object out of a nativeCallComplete(...) script, from the first { to the
        // last }. A reply with no braces makes substring throw.
        return new JSONObject(javascript.substring(javascript.indexOf('{'), javascript.lastIndexOf('}') + 1));
    }

    @Test
    public void bannerShowsTheEngagePageWithItsSize() throws Exception {
        // Banner size 2 is expected to reach the page as bannerSize predefined, together with a
        // width and a height.
        startAdServer(null).showBanner(container, 2, ids("engage", "track-1"));
        // A banner page is added to the container, not opened as an activity, and this happens
        // asynchronously.
        await(() -> container.getChildCount() == 1);
        page = (R1WebView) container.getChildAt(0);
        assertEquals(R1Defines.R1_ENGAGE_STATIC_SERVER + "v3_2/display-banner.html", shadowOf(page).getLastLoadedUrl());

        JSONObject profile = answer(call("getProfile", null));
        assertEquals("predefined", profile.get("bannerSize"));
        assertTrue(profile.has("width") && profile.has("height"));
    }

    @Test
    public void alertShowsThePageButtonsAndAnswersTheChosenTitle() throws Exception {
        startAdServer(null).showOfferwall(null);
        openPage();
        call("alert", "{message: 'Leave?', buttons: ['Stay', 'Leave']}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With two buttons, the first becomes the negative button and the second the neutral one.
        // Clicking answers the page with that button's title as a JSON string.
        assertEquals("Stay", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("R1InternalSocialBridge.nativeCallComplete(7, \"Leave\");", shadowOf(page).getLastEvaluatedJavascript());

        call("alert", "{message: 'Done'}");
        // With no buttons given, a single neutral OK button is shown.
        assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void backAndConnectionCallbacksReachThePage() throws Exception {
        startAdServer(null).showOfferwall(null);
        openPage();
        call("registerBackCallback", null);
        // Once a back callback is registered, back is forwarded to the page and the activity stays
        // open.
        publisher.onBackPressed();
        assertEquals("R1InternalSocialBridge.nativeBackPressed();", shadowOf(page).getLastEvaluatedJavascript());
        assertFalse(publisher.isFinishing());

        call("registerConnectionCallback", null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast is forwarded to the page as
        // nativeConnectionChanged(false).
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("R1InternalSocialBridge.nativeConnectionChanged(false);", shadowOf(page).getLastEvaluatedJavascript());
        call("unregisterConnectionCallback", null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // After unregistering, the broadcast evaluates nothing, so the last script is still the
        // unregister call's reply.
        assertEquals("R1InternalSocialBridge.nativeCallComplete(7, {});", shadowOf(page).getLastEvaluatedJavascript());

        call("unregisterBackCallback", null);
        // Without a back callback, back finishes the activity and the app hears closed only once.
        publisher.onBackPressed();
        idle();
        assertTrue(publisher.isFinishing());
        assertEquals("[closed]", heard.toString());
    }

    @Test
    public void clickedOffersAreTrackedUntilCompleted() throws Exception {
        R1AdServer adServer = startAdServer(null);
        // The completion listener receives the track ids of tracked offers that the server reports
        // completed.
        adServer.setCheckCompletion(trackIds -> heard.add("completed:" + trackIds));
        adServer.showOfferwall(ids("engage", "track-1"));
        openPage();
        // Each click tracks its sid with the show call's track id, track-1. The server marks only
        // s1 complete, so the first check reports [track-1].
        call("click", "{sid: 's1'}");
        call("click", "{sid: 's2'}");
        server.completedSids.add("s1");
        adServer.checkCompletions(activity);
        awaitHeard("completed:[track-1]");

        // complete passes the reward of 5 to the app. s1 left tracking when reported and s2 on
        // complete, so the second check posts an empty sid list and reports no track ids.
        call("complete", "{sid: 's2', reward: 5}");
        assertEquals("reward:5", heard.get(1));
        adServer.checkCompletions(activity);
        awaitHeard("completed:[]");
        assertEquals("{\"sids\":[]}", server.posted(R1Defines.CHECK_COMPLETIONS_URL).get(1).toString());
    }

    @Test
    public void bridgeAnswersEmptyUnparsableOrSidlessClicksWithoutTracking() throws Exception {
        R1AdServer adServer = startAdServer(null);
        adServer.setCheckCompletion(trackIds -> heard.add("completed:" + trackIds));
        adServer.showOfferwall(null);
        openPage();
        // Empty, literal null, truncated and sid-less parameters are each answered with an empty
        // object, and none is tracked: s3 is the only sid the check posts.
        for (String parameters : new String[] {"", "null", "{sid", "{}"}) {
            assertEquals("R1InternalSocialBridge.nativeCallComplete(7, {});", call("click", parameters));
        }
        call("click", "{sid: 's3'}");
        adServer.checkCompletions(activity);
        // s3 is not marked completed on the server, so no track ids come back.
        awaitHeard("completed:[]");
        assertEquals("{\"sids\":[\"s3\"]}", server.posted(R1Defines.CHECK_COMPLETIONS_URL).get(0).toString());
    }

    @Test
    public void openCustomUrlShowsTheOfferwallWithTheAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // openCustomUrl is expected to open the offerwall page with the device's ANDROID_ID as its
        // parameters query.
        startAdServer(null).openCustomUrl(activity);
        openPage();
        assertEquals(R1Defines.R1_ENGAGE_STATIC_SERVER + "v3_2/offerwall.html?parameters=android-1",
                shadowOf(page).getLastLoadedUrl());
    }
}
