/*
 * Stores string key-value data and boxed coordinates for a beacon, with a dirty flag and a sync
 * that reports to a notifier.
 */
package com.valdedex.beacon;

public interface BeaconData {

	void set(String key, String value);
	String get(String key);
	
	Double getLatitude();
	void setLatitude(Double latitude);
	Double getLongitude();
	void setLongitude(Double longitude);
	
	boolean isDirty();
	void sync(BeaconDataNotifier beaconDataListener);
}
