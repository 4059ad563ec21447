/*
 * Keeps the app's segmentation tags in an in-memory map in one shared instance. Readers get
 * copies, either a JSON array of the keys in no fixed order or a new HashMap, taken under the same
 * lock as writes.
 */
package com.valdedex.utils;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * The segmentation tags that the app sets and the engage page and push parameters read.
 */
public class R1PrefStorage {

    private static R1PrefStorage sInstance = new R1PrefStorage();

    private final HashMap<String, String> tags = new HashMap<String, String>();

    public static R1PrefStorage getInstance() {
        return sInstance;
    }

    public synchronized void setTag(String key, String value) {
        // Setting an existing key replaces its value.
        tags.put(key, value);
    }

    public synchronized JSONArray getTagKeys() {
        return new JSONArray(tags.keySet());
    }

    public synchronized HashMap<String, String> getTagKeyMap() {
        return new HashMap<String, String>(tags);
    }
}
