/*
 * Covers push handling. A MESSAGE_RECEIVED broadcast reaches R1PushBroadcastReceiver, which builds
 * a notification with R1PushNotificationManager's builder and posts it. Tapping it broadcasts,
 * launches the app and starts R1ConnectService, which posts events and parameters to the server.
 * Helpers build push intents, deliver one and return its notification, run a started service by
 * hand, and replace the app's meta-data.
 */
package com.valdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.notification.R1NotificationBuilder;
import com.valdedex.emitter.notification.R1PushNotificationBuilder;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.push.R1ConnectService;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.utils.R1PrefStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class PushTest extends SdkTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent push(String... extras) {
        Intent intent = new Intent(R1PushBroadcastReceiver.MESSAGE_RECEIVED);
        // Extras alternate between key and value, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private Notification deliver(Intent push) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first leaves only the notification this push produced, or none, in which case
        // null is returned.
        manager.cancelAll();
        app.sendBroadcast(push);
        idle();
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    /** Runs the service for the intent that the SDK started, as Android would. */
    private void runStartedService(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        // Robolectric records started services without running them, so the action is checked and
        // onStartCommand is driven on a new service with start id 1.
        Robolectric.buildService(R1ConnectService.class, started).create().startCommand(0, 1);
    }

    private void setMetaData(Bundle metaData) {
        // Replaces the installed package's meta-data, where the tests put the notification icon
        // and the sender id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void pushMessagePostsItsNotification() {
        Notification notification = deliver(push("alert", "Sale today", "title", "Shop"));
        // The title and alert extras become the notification's title and text, all defaults are
        // on, and the tap intent is a broadcast.
        assertEquals("Shop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
    }

    @Test
    public void builderRules() {
        R1PushNotificationBuilder builder = new R1PushNotificationBuilder();
        Notification untitled = builder.createNotification(app, push("alert", "Hi", "sound", "off"));
        // Without a title extra, the builder's fallback title is used. Sound off drops only
        // DEFAULT_SOUND.
        assertEquals("Valdedex SDK", untitled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, untitled.defaults);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                builder.createNotification(app, push("alert", "Hi", "sound", "bell")).defaults);
        // A push with no alert builds nothing, and the id counter counts only built notifications:
        // two so far.
        assertNull(builder.createNotification(app, push("title", "Shop")));
        assertEquals(2, builder.getLastNotificationId());

        Bundle metaData = new Bundle();
        metaData.putInt(R1PushConfig.NOTIFICATION_ICON, android.R.drawable.star_on);
        setMetaData(metaData);
        // The NOTIFICATION_ICON meta-data entry sets the notification's icon.
        assertEquals(android.R.drawable.star_on, builder.createNotification(app, push("alert", "Hi")).icon);
    }

    @Test
    public void deepLinkOpensItsActivityWhenOneCanHandleIt() {
        // With no activity for the deep link, the tap still goes to the broadcast. Once an
        // activity filters VIEW for the link's scheme, the tap opens it directly.
        assertTrue(shadowOf(deliver(push("alert", "Sale", "r1deep", "shop://sale")).contentIntent).isBroadcast());
        ComponentName handler = new ComponentName(app, "com.example.SaleActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, new IntentFilter(Intent.ACTION_VIEW) {{
            addCategory(Intent.CATEGORY_DEFAULT);
            addDataScheme("shop");
        }});
        Notification notification = deliver(push("alert", "Sale", "r1deep", "shop://sale"));
        assertTrue(shadowOf(notification.contentIntent).isActivity());
    }

    @Test
    public void appBuilderIsUsedInstead() {
        // An app builder set on the manager replaces the default one for every later push.
        R1PushNotificationManager.getNotificationManager().setNotificationBuilder(new R1NotificationBuilder() {
            @Override
            public Notification createNotification(Context context, Intent intent) {
                return new Notification.Builder(context).setContentTitle("Own").build();
            }

            @Override
            public int getLastNotificationId() {
                return 9;
            }
        });
        assertEquals("Own", deliver(push("alert", "Sale")).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void openedNotificationRecordsTheEventAndOpensTheApp() throws Exception {
        ComponentName launcher = new ComponentName(app, "com.example.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        // An earlier push with another campaign shows that opening a notification carries its own
        // campaign, c1, into both the launch intent and the opened event.
        app.sendBroadcast(push("alert", "Earlier", "campaign", "c0"));
        idle();
        deliver(push("alert", "Sale today", "campaign", "c1")).contentIntent.send();
        idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        assertEquals("c1", opened.getStringExtra("campaign"));
        runStartedService(R1ConnectService.SEND_EVENTS);
        await(() -> !server.posted(R1Defines.SEND_EVENTS_URL).isEmpty());
        JSONObject event = server.posted(R1Defines.SEND_EVENTS_URL).get(0).getJSONArray("events").getJSONObject(0);
        assertEquals("opened c1", event.getString("name") + " " + event.getJSONObject("params").getString("campaign"));
    }

    @Test
    public void sendParametersPostsThemOnlyWithASenderId() throws Exception {
        Bundle metaData = new Bundle();
        // With a sender id in the meta-data, SEND_PARAMETERS posts it along with the tags and the
        // package name.
        metaData.putInt(R1PushConfig.SENDER_ID, 1234);
        setMetaData(metaData);
        R1PrefStorage.getInstance().setTag("level", "5");
        assertTrue(R1ConnectService.startService(app, R1ConnectService.SEND_PARAMETERS));
        runStartedService(R1ConnectService.SEND_PARAMETERS);
        await(() -> !server.posted(R1Defines.SEND_PARAMETERS_URL).isEmpty());
        JSONObject parameters = server.posted(R1Defines.SEND_PARAMETERS_URL).get(0);
        assertEquals("1234 5 " + app.getPackageName(), parameters.getString("senderId") + " "
                + parameters.getJSONObject("tags").getString("level") + " " + parameters.getString("packageName"));

        // Without a sender id nothing is posted; the events sent after it show it was handled
        setMetaData(new Bundle());
        R1Emitter.getInstance().emitEvent("after", new JSONObject());
        R1ConnectService.startService(app, R1ConnectService.SEND_PARAMETERS);
        R1ConnectService.startService(app, R1ConnectService.SEND_EVENTS);
        ServiceController<R1ConnectService> service = Robolectric.buildService(R1ConnectService.class).create();
        // The two starts are taken in the order they were queued and run on one service instance
        // with start ids 1 and 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> !server.posted(R1Defines.SEND_EVENTS_URL).isEmpty());
        // The only parameters post is still the one from the first part.
        assertEquals(1, server.posted(R1Defines.SEND_PARAMETERS_URL).size());
    }

    @Test
    public void startServiceRefusesWithoutContextActionOrDeclaredService() {
        // A null context, a null action or an undeclared service each make startService return
        // false without starting anything.
        assertFalse(R1ConnectService.startService(null, R1ConnectService.SEND_EVENTS));
        assertFalse(R1ConnectService.startService(app, null));
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, R1ConnectService.class));
        assertFalse(R1ConnectService.startService(app, R1ConnectService.SEND_EVENTS));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
