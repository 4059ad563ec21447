/*
 * Runs queued background work on a worker thread: one action sends pending emitter events, and
 * another sends push parameters only when a sender id is configured. startService checks that the
 * service is declared in the manifest before starting it, and returns false otherwise.
 */
package com.valdedex.emitter.push;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;

public class R1ConnectService extends IntentService {
	public static final String SEND_EVENTS = "com.valdedex.r1connect.SEND_EVENTS";
	public static final String SEND_PARAMETERS = "com.valdedex.r1connect.SEND_PARAMETERS";

	public R1ConnectService() {
		super("R1ConnectService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		// Actions other than the two constants are ignored.
		String action = intent.getAction();
		if (SEND_EVENTS.equals(action)) {
			R1Emitter.getInstance().send();
		} else if (SEND_PARAMETERS.equals(action) 
				&& !TextUtils.isEmpty(R1PushConfig.getInstance(this).getSenderId())) {
			R1Push.getInstance(getApplicationContext()).sendParameters(getApplicationContext());
		}
	}

	/**
	 * Returns false for null arguments, a missing package manager or an undeclared service; true
	 * only means startService was called, not that the work finished.
	 */
	public static boolean startService(Context context, String action) {
		if (context == null || action == null)
			return false;

		Intent intent = new Intent();
		intent.setAction(action);
		intent.setClass(context, R1ConnectService.class);

		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		ComponentName component = new ComponentName(packageName, R1ConnectService.class.getCanonicalName());

		if (packageManager == null)
			return false;

		try {
			packageManager.getServiceInfo(component, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("MC", "AndroidManifest.xml must contain service " + R1ConnectService.class.getCanonicalName());
			return false;
		}

		context.startService(intent);
		return true;
	}
}
