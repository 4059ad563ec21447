/*
 * Shared contract between ad adapters and the ad proxy. Adapters report an event by passing an
 * AD_TYPE_* number and one of the switcher strings to notifyAdProxy.
 */
package com.valdedex.engage.mediation.mediationInteface;

import android.os.Bundle;
import android.view.ViewGroup;

public interface R1MediationCallback {
    /*Mediation callback switchers*/
    String AD_LOADED = "adLoded";
    String AD_ERROR = "adError";

    String AD_CLOSED = "adClosed";
    String AD_REWARDED = "adRewarded";

    String AD_NOT_SUPPORTED = "adNotSupoorted";
    String AD_NO_OFFERS = "adNoOffers";

    /*Engage-sdk-core's-mediation callback switchers*/
    int AD_TYPE_BANNER = 0x00;
    int AD_TYPE_INTERSTITIAL = 0x01;
    int AD_TYPE_OFFERWALL = 0x02;
    int AD_TYPE_VIDEO = 0x03;

    /*Engage-sdk-core's ad names*/
    String AD_STR_BANNER = "banner";
    String AD_STR_INTERSTITIAL = "interstitial";
    String AD_STR_OFFERWALL = "offerwall";
    String AD_STR_VIDEO = "video";

    /**
     * adNetworkOptions holds the reporting network's name or is null; placeholder is the banner's
     * parent view or null.
     */
    void notifyAdProxy(int type, String switcher, Bundle adNetworkOptions, ViewGroup placeholder);

}
