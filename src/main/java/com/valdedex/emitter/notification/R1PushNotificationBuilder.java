/*
 * Turns a push intent's extras into a system notification: the message fills the ticker and text,
 * the title falls back to the app label, the sound extra chooses defaults or a raw resource, and a
 * deep link may become the tap action. A counter numbers each built notification so the manager
 * can read it back.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;

public class R1PushNotificationBuilder implements R1NotificationBuilder {
	public static final String SOUND_DEFAULT = "default";
	public static final String SOUND_OFF = "off";

	/**
	 * Grows by one for each notification built from a message, and only when nothing throws before
	 * the increment.
	 */
	private int lastId;
	
	@Override
	public Notification createNotification(Context context, Intent intent) {
		Notification notification = null;
		
		if (context == null || intent == null)
			return null;
		
		try {
			String message = intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_KEY);
			String title = intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_TITLE);
			String sound = intent.getStringExtra(R1PushNotificationManager.NOTIFICATION_SOUND);
			String deepLink = intent.getStringExtra(R1PushNotificationManager.DEEP_LINK);
			
			if (message != null) {
				
				String appName = null;
				int icon = -1;
				
				ApplicationInfo appInfo = context.getApplicationInfo();
				if (appInfo != null) {
					icon = appInfo.icon;
					PackageManager pm = context.getPackageManager();
					if (pm != null)
						appName = (String) pm.getApplicationLabel(appInfo);
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setTicker(message)
				.setContentText(message)
				.setWhen(System.currentTimeMillis());
				
				if (!TextUtils.isEmpty(title)) {
					builder.setContentTitle(title);
				} else if (appName != null) {
					builder.setContentTitle(appName);
				} else {
					// A single space keeps a title set when neither the extra nor the app label is
					// available.
					builder.setContentTitle(" ");
				}
				
				//allow push to override sound settings
				if (TextUtils.isEmpty(sound) || SOUND_DEFAULT.equals(sound)) {
					builder.setDefaults(Notification.DEFAULT_ALL);
					
				} else {
					// Example: sound "chime" with a raw resource named chime plays that resource
					// alongside vibrate and lights; if getIdentifier returns 0 the default sound
					// is added instead; "off" leaves only vibrate and lights.
					int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
					if (!SOUND_OFF.equals(sound)) {
						int soundRes = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
						
						if (soundRes == 0) {
							defaults |= Notification.DEFAULT_SOUND;
						} else {
							Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundRes);
							builder.setSound(soundUri);
						}
					}
					
					builder.setDefaults(defaults);
				}
				
				
				// A configured id other than -1 takes precedence over the application icon, which
				// is used when it is non-zero.
				int notificationResourceId = R1PushConfig.getInstance(context).getNotificationResourceId();
				if (notificationResourceId != -1) {
					builder.setSmallIcon(notificationResourceId);
				} else if (icon != 0) {
					builder.setSmallIcon(icon);
				}

				notification = builder.build();
				
				// Links starting with sms, mailto or tel are skipped, leaving contentIntent empty
				// so the manager adds its broadcast tap action.
				if (!TextUtils.isEmpty(deepLink) && !(deepLink.startsWith("sms") || deepLink.startsWith("mailto") || deepLink.startsWith("tel"))) {
					Uri uri = Uri.parse(deepLink);
					
					Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);				
					deepLinkIntent.setData(uri);
					
					if (deepLinkIntent.resolveActivity(context.getPackageManager()) != null) {
						// lastId + 1 equals the value after the increment below, which the manager
						// reads as the notification id.
						PendingIntent contentIntent = PendingIntent.getActivity(R1Push.getInstance(context).getApplicationContext(), 
							lastId + 1, deepLinkIntent, PendingIntent.FLAG_ONE_SHOT);
						
						if (contentIntent != null)
							notification.contentIntent = contentIntent;
					}
				}
				lastId++;
			}			 
		} catch (Exception ex) {
			notification = null;
		}
		
		return notification;
	}

	@Override
	public int getLastNotificationId() {
		return lastId;
	}

}
