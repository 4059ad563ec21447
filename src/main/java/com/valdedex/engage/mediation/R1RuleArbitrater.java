/*
 * Keeps, for each ad format, the ordered list of network names that the mediation waterfall
 * follows. parseRuleObject reads the server's rules into a staging map and then stores each
 * format's order through initWithRules. R1AdProxy reads the orders with getOrder and maps its
 * integer ad types to format names through getAdFormat.
 */
package com.valdedex.engage.mediation;

import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the network order of each ad format. Waterfall is the only rule, so the order is all
 * R1AdProxy reads.
 */
public class R1RuleArbitrater {

    public static final String RULE_WATERFALL = "waterfall";

    /**
     * The position in this array is the ad type, since getAdFormat indexes it directly; the ad
     * type constants must follow this order.
     */
    private static final String[] AD_FORMATS = {
            R1MediationCallback.AD_STR_BANNER,
            R1MediationCallback.AD_STR_INTERSTITIAL,
            R1MediationCallback.AD_STR_OFFERWALL,
            R1MediationCallback.AD_STR_VIDEO
    };

    private static R1RuleArbitrater sInstance = new R1RuleArbitrater();

    /**
     * Guarded by this object's monitor through the synchronized methods.
     */
    private final HashMap<String, ArrayList<String>> orders = new HashMap<String, ArrayList<String>>();

    public static R1RuleArbitrater getInstance() {
        return sInstance;
    }

    public synchronized void initWithRules(String adFormat, String rule, ArrayList<String> order) {
        orders.put(adFormat, order);
    }

    /**
     * Reads {"interstitial": {"rule": "waterfall", "order": ["admob", "engage"]}, ...}. A format
     * the answer lacks keeps its rules; a malformed answer throws before any rule is changed.
     */
    public void parseRuleObject(JSONObject rules) throws JSONException {
        HashMap<String, String> formatRules = new HashMap<String, String>();
        HashMap<String, ArrayList<String>> formatOrders = new HashMap<String, ArrayList<String>>();
        // Only these four keys are read; any other key in the answer is ignored.
        for (String adFormat : AD_FORMATS) {
            if (rules.has(adFormat)) {
                JSONObject formatRule = rules.getJSONObject(adFormat);
                formatRules.put(adFormat, formatRule.getString("rule"));
                JSONArray networks = formatRule.getJSONArray("order");
                // Kept in the server's order with duplicates included; an empty array stores an
                // empty order, which makes R1AdProxy report an error at once.
                ArrayList<String> order = new ArrayList<String>();
                for (int i = 0; i < networks.length(); i++) {
                    order.add(networks.getString(i));
                }
                formatOrders.put(adFormat, order);
            }
        }
        for (String adFormat : formatOrders.keySet()) {
            initWithRules(adFormat, formatRules.get(adFormat), formatOrders.get(adFormat));
        }
    }

    public synchronized ArrayList<String> getOrder(String adFormat) {
        // Returns the stored list itself, not a copy.
        return orders.get(adFormat);
    }

    static String getAdFormat(int adType) {
        return AD_FORMATS[adType];
    }
}
