/*
 * A shared map from string keys to Lottery models. get yields null for an unknown key, and calling
 * put on an existing key replaces its model.
 */
package com.api.cache;

import com.api.model.Lottery;

import java.util.HashMap;

public class ModelCache {

    private static ModelCache instance = new ModelCache();

    public static ModelCache getInstance() {
        return instance;
    }

    private HashMap<String, Lottery> models;

    public ModelCache() {
        models = new HashMap<>();
    }

    public void put(String key,Lottery model) {
        models.put(key,model);
    }

    public Lottery get(String key) {
        return models.containsKey(key) ? models.get(key) : null;
    }

}
