/*
 * Tracks a start time and a duration for each string key, and reports how much of that duration is
 * left, through one eagerly created shared instance. Calling put again on a key restarts its
 * countdown, and nothing here removes entries.
 */
package com.api.cache;

import java.util.HashMap;

public class ExpiringCache {

	private static ExpiringCache instance = new ExpiringCache();
	
	private HashMap<String, Long> timestamps;
	private HashMap<String, Long> durations;
	
	public static ExpiringCache getInstance() {
		return instance;
	}
	
	private ExpiringCache() {
		timestamps = new HashMap<String, Long>();
		durations = new HashMap<String, Long>();
	}
	
	public void put(String key, long duration) {
		long timestamp = System.currentTimeMillis();
		if (timestamps == null) {
			timestamps = new HashMap<String, Long>();
		}
		
		if (durations == null) {
			durations = new HashMap<String, Long>();
		}
		
		timestamps.put(key, timestamp);
		durations.put(key, duration);
	}
	
	/**
	 * Returns the duration minus the elapsed milliseconds, clamped at 0, so an unknown key and an
	 * expired key both give 0. Example: put(k, 5000) at time 1000 gives 3000 at time 3000, and
	 * gives 0 at time 7000.
	 */
	public long remainingTime(String key) {
		long time = 0;
		if (timestamps == null || durations == null 
				|| !timestamps.containsKey(key) 
				|| !durations.containsKey(key)) {
			return time;
		}
		
		long timestamp = timestamps.get(key);
		long duration = durations.get(key);
		
		time = duration - (System.currentTimeMillis() - timestamp);
		if (time < 0) {
			return 0;
		}
		return time;
	}
}
