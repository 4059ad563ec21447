/*
 * Passes each received broadcast, with its context and intent, to a new InstallReferrerReceiver
 * instance.
 */
package com.velrorio.money.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sponsorpay.advertiser.InstallReferrerReceiver;

public class SponsorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new InstallReferrerReceiver().onReceive(context, intent);
		
	}

}
