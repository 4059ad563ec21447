/*
 * Checks that an INSTALL_REFERRER broadcast, received by InstallReferrerReceiver, stores its
 * referrer extra unchanged in that receiver's SharedPreferences under its REFERRER key.
 */
package com.valdedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sponsorpay.advertiser.InstallReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void installReferrerBroadcastKeepsTheReferrer() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=shop"));
        // The broadcast is only delivered when the main looper runs, so the looper is idled before
        // the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=shop", context.getSharedPreferences(InstallReferrerReceiver.PREFERENCES_NAME,
                Context.MODE_PRIVATE).getString(InstallReferrerReceiver.REFERRER, null));
    }
}
