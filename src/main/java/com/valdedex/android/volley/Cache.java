/*
 * Defines a keyed store of cached entries, each holding body bytes, an etag, a server date and two
 * absolute expiry times in epoch milliseconds.
 */
package com.valdedex.android.volley;

import java.util.Collections;
import java.util.Map;

public interface Cache {
    public Entry get(String key);

    public void put(String key, Entry entry);

    public void invalidate(String key, boolean fullExpire);

    public void remove(String key);

    public void clear();
        
    public void initialize();
        
    public static class Entry{
    		public byte[] data;
    		public String etag;
    		public long serverDate;
    		/**
    		 * isExpired compares ttl with the current clock, and refreshNeeded does the same with
    		 * softTtl.
    		 */
    		public long ttl;
    		public long softTtl;
    		public Map<String, String> responseHeaders = Collections.emptyMap();
	    		
    		public boolean isExpired(){
    			return this.ttl < System.currentTimeMillis();
    		}
	    		
    		public boolean refreshNeeded(){
    			return this.softTtl < System.currentTimeMillis();
    		}
    }
}
