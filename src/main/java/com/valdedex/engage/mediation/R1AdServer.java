/*
 * Mediation entry point that decides which ad network serves each banner, interstitial, offerwall
 * or video request. A single instance is built from the first context passed in. It sets up the ad
 * proxy and the profile, then registers the engage adapter as the only waterfall entry for all
 * four ad types. If mediation is enabled, it posts the profile to the rules endpoint through a
 * Volley queue. A successful reply loads the AdMob and MoPub adapters by reflection and hands the
 * rules to R1RuleArbitrater; a failed reply sets a flag that makes the next show call request the
 * rules again. The notify methods forward ad events to at most one registered R1EngageNotifier.
 */
package com.valdedex.engage.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.mediation.mediationInteface.R1MediationRulesFetch;
import com.valdedex.engage.publisher.R1CheckAdCompletion;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1EngageAdapter;
import com.valdedex.engage.publisher.R1EngageNotifier;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.R1TransactionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class R1AdServer {


    /**
     * Default Ad network.
     */
    public static final String ADAPTER_ENGAGE = "engage";

    /**
     * Admob Ad network.
     */
    public static final String ADAPTER_ADMOB = "admob";


    /**
     * Mopub Ad network.
     */
    public static final String ADAPTER_MOPUB = "mopub";



    private static R1AdServer sInstance;


    private static final String TAG = "Mediation  R1AdServer";
 


    // Sets the amount of time an idle thread waits before terminating
    private static final int KEEP_ALIVE_TIME = 1;
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    // Sets the initial threadpool size to 10
    private static final int CORE_POOL_SIZE = 10;
    // Sets the maximum threadpool size to 20
    private static final int MAX_POOL_SIZE = 20;

    /**
     * A single instance of ThreadPoolExecutor, used to manage all background tasks
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
            new LinkedBlockingDeque<Runnable>());

    /**
     * Keyed by the network name constants. The engage entry is added once, during construction;
     * the admob and mopub entries are replaced on every successful rules fetch.
     */
    private HashMap<String, R1MediationBaseAdapter> adapterHashMap;

    private R1EngageNotifier notifier;
    /**
     * Created lazily by getQueue, so read it through getQueue rather than directly.
     */
    private RequestQueue mRequestQueue;
    private Context mContext;
    public static final String R1ENGAGE_PARAMETERS = "com.r1engage.parameters";
    /**
     * Set true by a failed rules request and false by a successful one, and read by the show
     * methods to decide whether to fetch again. It is volatile so a write from a response callback
     * is visible to whichever thread calls a show method.
     */
    private volatile boolean isMediationRulesFetchedError;

    /**
     * The context must be an Activity, because initEngageAdapter, reached from getMediationRules
     * below, casts it.
     */
    private R1AdServer(Context context) {
        mContext = context;

        R1AdProxy.getInstance().initAdProxy(mContext);
        adapterHashMap = new HashMap<String, R1MediationBaseAdapter>();
        R1ProfileInfo.getInstance().initProfile(context);

        // Runs last because it writes to adapterHashMap and R1AdProxy, both set up above. The map
        // is still empty here, so the engage adapter is installed synchronously before any network
        // request starts.
        getMediationRules(null);

    }

    /**
     * Returns the instance built by the first call; the context passed on any later call is not
     * used.
     */
    public static R1AdServer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new R1AdServer(context);
        }
        return sInstance;
    }

    /**
     * This is one static pool shared by all callers. Because its queue is unbounded, tasks wait in
     * the queue once the 10 core threads are busy, and the pool does not grow toward 20.
     */
    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public RequestQueue getQueue() {
        // Creates the Volley queue from the stored context on first use and reuses it afterwards.
        return mRequestQueue != null ? mRequestQueue : (mRequestQueue = Volley.newRequestQueue(mContext));
    }

    /**
     * Runs on each successful rules response. The adapters are created and the map is given to the
     * proxy before the rules are parsed. If a JSONException is thrown here, the catch in
     * onResponse handles it, and onRulesFetched is then not called.
     */
    public void parseResponse(JSONObject response) throws JSONException {

        // Each call builds new AdMob and MoPub instances that replace earlier entries under the
        // same keys. If a network's adapter fails to load, its previous entry, if any, stays in
        // the map.
        initThirdPartyAdapters(R1AdServer.ADAPTER_ADMOB);
        initThirdPartyAdapters(R1AdServer.ADAPTER_MOPUB);
        R1AdProxy.getInstance().setAdaptersMap(adapterHashMap);
        R1RuleArbitrater.getInstance().parseRuleObject(response);

    }

    /**
     * Fallback setup: a single engage adapter, listed alone in a waterfall order for banner,
     * interstitial, offerwall and video, so ads can be served before or without mediation rules.
     * The Activity cast throws ClassCastException if mContext is any other kind of Context.
     */
    private void initEngageAdapter() {
        Log.i(TAG, "Initializing the Engage because rules are not fetched");
        ArrayList<String> adOrderList = new ArrayList<>();
        R1MediationBaseAdapter adapterObject = new R1EngageAdapter();
        adapterObject.initAdapter((Activity) mContext);
        adapterHashMap.put(R1AdServer.ADAPTER_ENGAGE, adapterObject);
        adOrderList.add(R1AdServer.ADAPTER_ENGAGE);

        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_BANNER, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_INTERSTITIAL, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_OFFERWALL, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_VIDEO, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1AdProxy.getInstance().setAdaptersMap(adapterHashMap);

    }

    public void destroy() {
        R1AdProxy.getInstance().cleanUp();
    }

    /**
     * Reflection keeps this class free of a compile-time reference to the AdMob adapter.
     * newInstance needs a public no-argument constructor, and getDeclaredMethod finds
     * initAdapter(Activity) only because AdmobAdapter declares it itself. Any failure throws
     * before the put, so an adapter whose init failed never enters the map.
     */
    private void initAdmobAdapter(Class admobClass) throws Exception {
        Log.d(TAG, "Initializing Admob Adapter");
        Object obj = admobClass.newInstance();
        Class[] arg = {
                Activity.class
        };
        Method method = admobClass.getDeclaredMethod("initAdapter", arg);
        method.invoke(obj, (Activity) mContext);
        adapterHashMap.put(R1AdServer.ADAPTER_ADMOB, (R1MediationBaseAdapter) obj);
    }

    /**
     * Same reflective steps as initAdmobAdapter, storing the result under ADAPTER_MOPUB.
     */
    private void initMopubAdapter(Class mopubClass) throws Exception {
        Log.d(TAG, "Initializing Mopub Adapter");
        Object obj = mopubClass.newInstance();
        Class[] arg = {
                Activity.class
        };
        Method method = mopubClass.getDeclaredMethod("initAdapter", arg);
        method.invoke(obj, (Activity) mContext);
        adapterHashMap.put(R1AdServer.ADAPTER_MOPUB, (R1MediationBaseAdapter) obj);
    }
    
 
    /**
     * Names are matched case-insensitively, and an unknown name does nothing. There are two
     * failure paths: ClassNotFoundException, when the adapter class is not in the build, is logged
     * as a missing SDK; any exception while creating or initializing the adapter is only printed.
     * In both cases mediation continues with the adapters already in the map.
     */
    private void initThirdPartyAdapters(String adapter) {

        if (adapter.equalsIgnoreCase(R1AdServer.ADAPTER_ADMOB)) {
            try {
                Class admobClass = Class
                        .forName("com.valdedex.engage.mediation.adapters.Admob.AdmobAdapter");
              
                try {
                    initAdmobAdapter(admobClass);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } catch (ClassNotFoundException ex) {
                Log.e(TAG, "Admob SDK not found");
                ex.printStackTrace();
            }
        }

        if (adapter.equalsIgnoreCase(R1AdServer.ADAPTER_MOPUB)) {
            try {
                Class mopubClass = Class
                        .forName("com.valdedex.engage.mediation.adapters.Mopub.MopubAdapter");
                try {
                    initMopubAdapter(mopubClass);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } catch (ClassNotFoundException ex) {
                Log.e(TAG, "Mopub SDK not found");

                ex.printStackTrace();
            }
        }

    }

    // Helper Method for Demo Apps
    public void refreshMediationRulesForDemo(String callingActivity, final R1MediationRulesFetch mediationRulesFetch) {
        // Fetches again only for the exact name "MediationRulesActivity"; any other name does
        // nothing, and a null name throws NullPointerException.
        if (callingActivity.equals("MediationRulesActivity")) {

            getMediationRules(mediationRulesFetch);
        }

    }

    /**
     * Makes sure the engage fallback exists, then fetches rules asynchronously.
     * mediationRulesFetch may be null. When one is given, it receives onRulesFetched or
     * onRulesFetchedError, but it hears nothing when mediation is disabled or the reply fails to
     * parse.
     */
    private void getMediationRules(final R1MediationRulesFetch mediationRulesFetch) {


        // The map is empty only on the first call, because the engage entry is never removed here.
        if (adapterHashMap.size() == 0) {
            initEngageAdapter();
        }


		// When mediation is disabled, no request is made, the error flag keeps its value, and the
		// engage waterfall stays in effect.
		if (R1Emitter.getInstance().getMediationEnabled()) {

            String url = R1Defines.R1_ENGAGE_SERVER + R1Defines.MEDIATION_RULES;

            JSONObject postObject = R1ProfileInfo.getInstance().createProfile();


            Log.i(TAG, "Going to get Mediation Rules");

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, postObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
					// The flag is cleared before parsing, so a reply that fails to parse still
					// counts as fetched and the show methods will not retry.
					isMediationRulesFetchedError= false;

                    try {
                        Log.d(TAG, "Mediation Rules fetched " + response);

						parseResponse(response);

						if (mediationRulesFetch != null)
							mediationRulesFetch.onRulesFetched();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

					// This makes the next show call start a new fetch.
					isMediationRulesFetchedError= true;

                    if (mediationRulesFetch != null)
                    mediationRulesFetch.onRulesFetchedError();

                    Log.e(TAG, "Error fetching mediation rules"+error);

                }
            });

            getQueue().add(req);
        }

    }

    /**
     * If the last rules request failed, a new one starts here. That request is asynchronous, so
     * this load still uses the rules the arbitrater holds now, and the refreshed rules apply only
     * to later calls. The other three show methods follow the same pattern.
     */
    public void showInterstitial(Bundle bundle) {


		if(isMediationRulesFetchedError){

			getMediationRules(null);

		}

        R1AdProxy.getInstance().loadInterstitial(R1AdProxy.EVENT_RESET,bundle);

    }

    public void showOfferwall(Bundle adid) {

        if(isMediationRulesFetchedError){

            getMediationRules(null);

        }

        R1AdProxy.getInstance().loadOfferWall(R1AdProxy.EVENT_RESET,adid);

    }

    public void showVideo(Bundle adid) {


        if(isMediationRulesFetchedError){

            getMediationRules(null);

        }

        R1AdProxy.getInstance().loadVideo(R1AdProxy.EVENT_RESET, adid);

    }

    public void showBanner(ViewGroup containerView, int size, Bundle adid) {

        if(isMediationRulesFetchedError){

            getMediationRules(null);

        }

        R1AdProxy.getInstance().loadBanner(containerView, size, R1AdProxy.EVENT_RESET,adid);
    }


    /**
     * A null context does nothing. Otherwise this starts R1Publisher and passes the Android ID
     * under the R1ENGAGE_PARAMETERS key.
     */
    public void openCustomUrl(Context activity){

        if(activity!=null){

            Intent r1OpenCustomURL = new Intent(activity, R1Publisher.class);
            r1OpenCustomURL.putExtra(R1ENGAGE_PARAMETERS, R1ProfileInfo.getInstance().getAndroidId());
            activity.startActivity(r1OpenCustomURL);

        }


    }

    public void setUserId(String userId){

        R1ProfileInfo.getInstance().setUserId(userId);

    }

    public void setAge(int age){

        R1ProfileInfo.getInstance().setAge(age);

    }

    /**
     * The gender is stored as its decimal string, so 1 becomes "1".
     */
    public void setGender(int gender){

        R1ProfileInfo.getInstance().setGender(String.valueOf(gender));

    }


    public void checkCompletions(Context context){

        R1TransactionManager.getInstance().checkCompletion(context);
    }

    public void setCheckCompletion(R1CheckAdCompletion checkAdCompletion){

        R1TransactionManager.getInstance().setCheckCompletion(checkAdCompletion);

    }

    /**
     * Only one listener is held: each call replaces the previous one, and passing null stops
     * notifications.
     */
    public void setR1EngageNotifier(R1EngageNotifier listener){

        notifier = listener;
    }


    public void notifyAboutReward(int reward){

        // Negative rewards such as -5 are still forwarded; only 0 is dropped.
        if (reward != 0) {    // If we are going to handle non-zero case only
            if (notifier != null)
                notifier.didAdReceiveNewReward(reward);
        }
    }

    /**
     * This method and the two below are package-private, so only code in this package can raise
     * these events. Every notify method drops the event when no notifier is set, and nothing is
     * queued for a listener registered later.
     */
    void notifyNoOffers(){
        if (notifier != null)
            notifier.didAdHasNoOffers();
    }

    void notifyLoadError() {
        if (notifier != null)
            notifier.didAdError();
    }

    void notifyOffersAvailable(String adFormat){
        if (notifier != null)
            notifier.didAdHasOffers(adFormat);
    }


    public void notifyDidClosed(){

        if (notifier != null)
            notifier.didAdClosed();
    }
}
