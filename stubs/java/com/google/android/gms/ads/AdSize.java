// Stand-in for the AdMob SDK's AdSize (AdMob, an ad service, is not served here).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * These sizes carry no width or height, unlike AdMob's.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
}
