/*
 * Holds a single long that starts at 0 and is reached through a shared instance. The public
 * constructor also allows separate instances.
 */
package com.api.cache;

public class LongStore {

	private static LongStore instance = new LongStore();
	
	private long value;
	
	public static LongStore getInstance() {
		return instance;
	}
	public LongStore() {
		value = 0;
	}
	public void setValue(long value) {
		this.value = value;
	}
	public long getValue() {
		return this.value;
	}
}
