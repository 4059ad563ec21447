/*
 * A single shared manager posts push notifications. It asks a builder for the notification, by
 * default R1PushNotificationBuilder. It adds a broadcast tap intent when none is set and posts the
 * notification under the builder's last id. The tap broadcast goes to R1PushBroadcastReceiver with
 * the push extras copied over.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;

public class R1PushNotificationManager {
	private static R1PushNotificationManager instance = new R1PushNotificationManager();
	private R1NotificationBuilder builder;
	
	public static final String NOTIFICATION_KEY = "alert";
	public static final String NOTIFICATION_TITLE = "title";
	public static final String NOTIFICATION_SOUND = "sound";
	public static final String DEEP_LINK = "r1deep";

	/**
	 * The default builder is installed lazily on access, so a builder set earlier through
	 * setNotificationBuilder is kept, while a null one is replaced by the default.
	 */
	public static R1PushNotificationManager getNotificationManager() {
		if (instance != null && instance.builder == null) {
			instance.builder = new R1PushNotificationBuilder();
		}
		return instance;
	}

	public void setNotificationBuilder(R1NotificationBuilder builder) {
		this.builder = builder;
	}

	@SuppressWarnings("deprecation")
	public void createNotification(Context context, Intent intent) {
		if (builder != null && context != null) {
			NotificationManager notificationMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = builder.createNotification(context, intent);
			if (notification != null) {
				if (notification.contentIntent == null) {
					// Only reached when the builder attached no tap action, such as when the deep
					// link was absent, skipped or resolved to no activity.
					Intent notificationClicked = getNotificationManager().getPendingIntent(context, intent);
					if (context != null) {
						PendingIntent contentIntent = PendingIntent.getBroadcast(R1Push.getInstance(context).getApplicationContext(), 
								builder.getLastNotificationId(), notificationClicked,	PendingIntent.FLAG_ONE_SHOT);
						if (contentIntent != null)
							notification.contentIntent = contentIntent;
					}
				}
				
				// The builder's counter is the id, so a repeated id replaces the earlier
				// notification. It is the request code too, so each notification keeps its own tap.
				notificationMgr.notify(builder.getLastNotificationId(), notification);
			}
		}
	}

	public void messageDeleted(Context context, Intent intent) {

	}

	public void messageError(Context context, Intent intent) {

	}

	/**
	 * Builds the explicit intent for the tap broadcast and copies every extra of the push intent
	 * so the receiver sees the original payload; intent must not be null.
	 */
	public Intent getPendingIntent(Context context, Intent intent) {
		Intent openIntent = new Intent(R1PushBroadcastReceiver.OPENED_INTERNAL);
		openIntent.setClass(context.getApplicationContext(), R1PushBroadcastReceiver.class);
		if (intent.getExtras() != null) {
			openIntent.putExtras(intent.getExtras());
		}
		return openIntent;
	}
}
