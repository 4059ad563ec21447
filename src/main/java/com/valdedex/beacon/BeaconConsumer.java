/*
 * Lets a component bind and unbind a service and be told when the beacon service connects.
 */
package com.valdedex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {

	boolean bindService(Intent intent, ServiceConnection conn, int mode);
	Context getApplicationContext();
    void unbindService(ServiceConnection conn);
	
	void onIBeaconServiceConnect();

}
