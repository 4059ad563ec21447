package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the notification for a push message; an app may set its own through
 * R1PushNotificationManager.setNotificationBuilder.
 */
public interface R1NotificationBuilder {

	/*Returns null when nothing should be shown*/
	Notification createNotification(Context context, Intent intent);

	/*The id the last built notification is posted under*/
	int getLastNotificationId();
}
