/*
 * Starts a data request for a beacon and reports the outcome through the given notifier.
 */
package com.valdedex.beacon.client;

import com.valdedex.beacon.Beacon;
import com.valdedex.beacon.BeaconDataNotifier;

public interface BeaconDataFactory {

	void requestIBeaconData(Beacon iBeacon, BeaconDataNotifier notifier);
	
}
