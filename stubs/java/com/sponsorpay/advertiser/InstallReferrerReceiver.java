// Replacement for SponsorPay's InstallReferrerReceiver (SponsorPay is not served here): it keeps
// the install referrer of the broadcast in the app's SharedPreferences.
package com.sponsorpay.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    public static final String PREFERENCES_NAME = "InstallReferrerReceiver";
    public static final String REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(REFERRER);
        if (referrer != null) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(REFERRER, referrer).apply();
        }
    }
}
