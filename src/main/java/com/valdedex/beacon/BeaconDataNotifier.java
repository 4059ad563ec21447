/*
 * Callback that receives a beacon, its data and any provider exception from a data request.
 */
package com.valdedex.beacon;

import com.valdedex.beacon.client.DataProviderException;

public interface BeaconDataNotifier {

	public void iBeaconDataUpdate(Beacon iBeacon, BeaconData iBeaconData, DataProviderException exception);

}
