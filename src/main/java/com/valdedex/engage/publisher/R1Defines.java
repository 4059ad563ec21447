/*
 * Holds the SDK's fixed identity values and the endpoint configuration. The server bases, page
 * paths and service paths are public mutable statics, so they can be replaced at runtime, and
 * callers are left to join bases and paths. SDK_VERSION, OS_NAME and DEBUG are the only constants.
 */
package com.valdedex.engage.publisher;

public final class R1Defines {

    public static final String SDK_VERSION = "3.2";
    public static final String OS_NAME = "Android";
    public static final boolean DEBUG = false;

    /*Services:*/
    public static String R1_ENGAGE_SERVER = "https://panel.example/network-node/api/v3";
    public static String R1_ENGAGE_STATIC_SERVER = "https://static.example/network-node/sdk/";

    /*Pages:*/
    public static String OFFERWALL_PAGE = "/offerwall.html";
    public static String INTERSTITIAL_PAGE = "/mobile-interstitial.html";
    public static String BANNER = "/display-banner.html";
    public static String PLAY_VIDEO_PAGE = "/video-offer.html";

    /*Mediation rules page*/
    public static String MEDIATION_RULES = "/mediation";

    /*Service urls*/
    public static String NOTIFY_IMPRESSION = "/notify/impression";

    public static String LIST_OFFERWALL = "/list/offerwall";
    public static String LIST_BANNERS = "/list/banner";
    public static String LIST_INTERSTITIAL = "/list/interstitial";
    public static String LIST_VIDEO = "/list/video";

    public static String CHECK_COMPLETIONS_URL = "/check";

    public static String SEND_EVENTS_URL = "/events";
    public static String SEND_PARAMETERS_URL = "/parameters";

    /**
     * Derived from SDK_VERSION by replacing dots with underscores and adding a "v" prefix: "3.2"
     * becomes "v3_2". Every dot is replaced, so "3.2.1" would give "v3_2_1".
     */
    public static String getVersionString() {
        String version = SDK_VERSION.replace(".", "_");
        return "v" + version;
    }
}
