/*
 * A shared map from string keys to ints. get returns 0 for a missing key, so a stored 0 and an
 * absent key cannot be told apart. Because the constructor is public, separate instances can also
 * be created.
 */
package com.api.cache;

import java.util.HashMap;

public class IntCache {

    private static IntCache instance = new IntCache();

    private HashMap<String, Integer> values;

    public static IntCache getInstance() {
        return instance;
    }

    public IntCache() {
        values = new HashMap<>();
    }

    public void put(String key,int value) {
        values.put(key, value);
    }

    public int get(String key) {
        return values.containsKey(key) ? values.get(key) : 0;
    }

}
