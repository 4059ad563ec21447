/*
 * Holds the most recent ad list JSON for each ad type in one process-wide instance, with the
 * AD_TYPE_ constants as array indexes. setList replaces an entry and the four typed getters read
 * it back, all locking the same instance.
 */
package com.valdedex.engage.publisher.storage;

import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

import org.json.JSONObject;

/**
 * The last ad list the server gave for each ad type, as it came.
 */
public class R1AdListStorage {

    private static R1AdListStorage sInstance = new R1AdListStorage();

    /**
     * Each slot starts as an empty JSONObject, so a getter answers {} instead of null before any
     * list is set.
     */
    private final JSONObject[] lists = {new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject()};

    public static R1AdListStorage getInstance() {
        return sInstance;
    }

    /*adType is one of R1MediationCallback's AD_TYPE_ values*/
    public synchronized void setList(int adType, JSONObject list) {
        // A type outside 0 to 3 throws ArrayIndexOutOfBoundsException. A null list is stored as
        // given and later returned by its getter.
        lists[adType] = list;
    }

    public synchronized JSONObject getBannerList() {
        return lists[R1MediationCallback.AD_TYPE_BANNER];
    }

    public synchronized JSONObject getInterstitialList() {
        return lists[R1MediationCallback.AD_TYPE_INTERSTITIAL];
    }

    public synchronized JSONObject getOfferwallList() {
        return lists[R1MediationCallback.AD_TYPE_OFFERWALL];
    }

    public synchronized JSONObject getVideoList() {
        return lists[R1MediationCallback.AD_TYPE_VIDEO];
    }
}
