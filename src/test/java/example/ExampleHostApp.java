/*
 * Runs the SDK's ad flow against a local EngageServer inside Robolectric. The test gives the
 * server a waterfall rule, builds HostActivity, and then spins the main looper until an ad
 * callback lands. HostActivity turns on mediation in R1Emitter, registers itself with R1AdServer
 * as the notifier and asks for rules; onRulesFetched then requests an interstitial with one ad id
 * per adapter. Every callback except onRulesFetched goes through print, which sets answered, the
 * flag the test polls. After that, a push broadcast is sent, every posted notification is printed,
 * and the server stops.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.mediationInteface.R1MediationRulesFetch;
import com.valdedex.engage.publisher.R1EngageNotifier;
import com.valdedex.standin.EngageServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host app, run under Robolectric: an Activity that starts the SDK with mediation on,
 * prints each ad callback, shows an interstitial, and receives one push message.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    public static class HostActivity extends Activity implements R1EngageNotifier, R1MediationRulesFetch {
        /**
         * Set by print once any ad callback or a rules error arrives, and polled by run();
         * onRulesFetched prints directly and does not set it, so the wait goes on until the
         * interstitial itself reports.
         */
        boolean answered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            R1Emitter.getInstance().setMediationEnabled(true);
            R1AdServer adServer = R1AdServer.getInstance(this);
            adServer.setR1EngageNotifier(this);
            // Passing this as the R1MediationRulesFetch means the answer comes back through
            // onRulesFetched or onRulesFetchedError.
            adServer.refreshMediationRulesForDemo("MediationRulesActivity", this);
        }

        @Override
        public void onRulesFetched() {
            System.out.println("onRulesFetched()");
            // The ad ids are keyed by adapter: one for AdMob and one for engage, the two networks
            // that the rule set in run() orders.
            Bundle adIds = new Bundle();
            adIds.putString(R1AdServer.ADAPTER_ADMOB, "example-admob-unit");
            adIds.putString(R1AdServer.ADAPTER_ENGAGE, "example-track-id");
            R1AdServer.getInstance(this).showInterstitial(adIds);
        }

        @Override
        public void onRulesFetchedError() {
            print("onRulesFetchedError()");
        }

        @Override
        public void didAdReceiveNewReward(int reward) {
            print("didAdReceiveNewReward(" + reward + ")");
        }

        @Override
        public void didAdHasNoOffers() {
            print("didAdHasNoOffers()");
        }

        @Override
        public void didAdError() {
            print("didAdError()");
        }

        @Override
        public void didAdHasOffers(String adFormat) {
            print("didAdHasOffers(" + adFormat + ")");
        }

        @Override
        public void didAdClosed() {
            print("didAdClosed()");
        }

        private void print(String callback) {
            System.out.println(callback);
            answered = true;
        }
    }

    @Test
    public void run() throws Exception {
        EngageServer server = new EngageServer().start();
        // This rule is set before the activity is built because onCreate already asks for the
        // rules; it puts admob ahead of engage for interstitials.
        server.rules = new JSONObject("{\"interstitial\": {\"rule\": \"waterfall\", \"order\": [\"admob\", \"engage\"]}}");
        // setup() drives the activity through creation and resume, so onCreate has run and the
        // rules request is out when this returns.
        HostActivity app = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Polls up to 500 rounds of 10 ms, about 5 seconds: idle() runs the main-looper tasks,
        // such as the stubs' posted ad callbacks, and the sleep gives the server thread time to
        // reply; if nothing answers, the loop simply ends without failing.
        for (int i = 0; i < 500 && !app.answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The push carries alert and title extras, and the idle() after it runs the broadcast
        // delivery that was queued on the main looper.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", "Sale today").putExtra("title", "Shop"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints each notification as title, a colon, then text; if none were posted, nothing
        // prints and the test still passes.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        server.stop();
    }
}
