// Stand-in for the MoPub SDK's error codes (MoPub, an ad service, is not served here).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * MoPub's enum has many more codes.
     */
    MISSING_AD_UNIT_ID
}
