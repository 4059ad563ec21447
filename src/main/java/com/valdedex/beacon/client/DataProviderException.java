package com.valdedex.beacon.client;

/**
 * The failure a BeaconDataFactory reports through BeaconDataNotifier.
 */
public class DataProviderException extends Exception {
}
