/*
 * Sets up each test in order: reset the SDK singletons by reflection, start an EngageServer, and
 * create an Activity whose content view is an empty container. The server is stopped after the
 * test. startAdServer creates R1AdServer as an app would and makes this class its notifier. The
 * await helpers poll while idling the main looper, so background requests and posted callbacks can
 * finish.
 */
package com.valdedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.R1RuleArbitrater;
import com.valdedex.engage.mediation.mediationInteface.R1MediationRulesFetch;
import com.valdedex.engage.publisher.R1EngageNotifier;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.engage.publisher.R1TransactionManager;
import com.valdedex.engage.publisher.storage.R1AdListStorage;
import com.valdedex.standin.EngageServer;
import com.valdedex.utils.R1PrefStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test as a new app process: fresh SDK singletons, the stand-in server, and an Activity
 * as the host. The test is the app's notifier and hears each callback in {@link #heard}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase implements R1EngageNotifier, R1MediationRulesFetch {
    /**
     * A CopyOnWriteArrayList, so callbacks can append from any thread while await polls it.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Counts requests finished on the SDK's queue. The first one is the rules fetch that
     * startAdServer waits for.
     */
    protected final AtomicInteger requestsFinished = new AtomicInteger();
    protected EngageServer server;
    protected Activity activity;
    protected FrameLayout container;

    @Before
    public void startApp() throws Exception {
        for (Class<?> type : new Class<?>[] {R1AdServer.class, R1AdProxy.class, R1RuleArbitrater.class,
                R1ProfileInfo.class, R1AdListStorage.class, R1TransactionManager.class, R1PrefStorage.class,
                R1Emitter.class, R1Push.class, R1PushNotificationManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Any static field typed as its own class counts as the singleton. Eager ones get
                // a fresh instance from a no-argument constructor that newInstance must be able to
                // call.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    // R1AdServer and R1Push are cleared to null instead, which leaves their
                    // creation to the code under test.
                    boolean lazy = type == R1AdServer.class || type == R1Push.class;
                    field.set(null, lazy ? null : type.getDeclaredConstructor().newInstance());
                }
            }
        }
        server = new EngageServer().start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Banner tests expect their ad view to be added to this container.
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the SDK as an app does; with rules, mediation is on and they are fetched first.
     */
    protected R1AdServer startAdServer(String rules) throws Exception {
        // Rules go on the server and mediation is switched on before getInstance, so the fetch
        // started on creation sees them. The wait for one finished request covers that fetch.
        if (rules != null) {
            server.rules = new JSONObject(rules);
            R1Emitter.getInstance().setMediationEnabled(true);
        }
        R1AdServer adServer = R1AdServer.getInstance(activity);
        adServer.setR1EngageNotifier(this);
        adServer.getQueue().addRequestFinishedListener(request -> requestsFinished.incrementAndGet());
        if (rules != null) {
            await(() -> requestsFinished.get() == 1);
        }
        return adServer;
    }

    protected static Bundle ids(String... networkAndId) {
        Bundle bundle = new Bundle();
        // Arguments alternate between network name and id, and an odd count throws.
        for (int i = 0; i < networkAndId.length; i += 2) {
            bundle.putString(networkAndId[i], networkAndId[i + 1]);
        }
        return bundle;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Checks first, then polls every 5 ms for up to 10 seconds, idling the main looper each
        // round so posted work runs. A timeout fails the test with an AssertionError.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    protected void awaitHeard(String callback) throws InterruptedException {
        await(() -> heard.contains(callback));
    }

    protected Intent awaitStartedActivity() throws InterruptedException {
        // peek waits without consuming the intent, then get consumes it, so a later wait sees only
        // a newer start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Each notifier callback appends one token, such as reward:5 or offers:interstitial, which
     * tests compare as an ordered list.
     */
    @Override
    public void didAdReceiveNewReward(int reward) {
        heard.add("reward:" + reward);
    }

    @Override
    public void didAdHasNoOffers() {
        heard.add("noOffers");
    }

    @Override
    public void didAdError() {
        heard.add("error");
    }

    @Override
    public void didAdHasOffers(String adFormat) {
        heard.add("offers:" + adFormat);
    }

    @Override
    public void didAdClosed() {
        heard.add("closed");
    }

    @Override
    public void onRulesFetched() {
        heard.add("rulesFetched");
    }

    @Override
    public void onRulesFetchedError() {
        heard.add("rulesFetchedError");
    }
}
