/*
 * Turns a JSON object of home-screen sections into an ordered list of type and count entries. The
 * JSON comes either from a response body passed to parseList or from the bundled preset asset,
 * which loadPresetList reads and hands to parseList. The output follows the fixed key list below,
 * not the order of the JSON, and keys outside that list are dropped.
 */
package com.bralazo.theme;

import android.content.Context;

import com.bralazo.util.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeViewConfig {
    public String type;
    /**
     * Taken from the JSON value with optInt, so a missing or non-numeric value becomes 0.
     */
    public int count;

    public HomeViewConfig(String type) {
        this.type = type;
    }

    /**
     * Returns null only for a null body. Malformed JSON goes to the catch and returns the empty
     * list, because the JSONObject constructor fails before anything is added.
     */
    public static List<HomeViewConfig> parseList(String body) {
        // parse
        List<HomeViewConfig> configs = null;
        if (body == null) {
            return null;
        }
        configs = new ArrayList<HomeViewConfig>();
        try {
            JSONObject jsonObject = new JSONObject(body);
            String[] ps = new String[]{"zero_fresh", "banner", "shortcut", "revealed",
                    "scrolling", "boldline", "sell_goods", "bidding_goods", "auction_goods"};
            for (String p : ps) {
                if (jsonObject.has(p)) {
                    // Only "boldline" may carry an array. For example, {"boldline":[2,3]} yields
                    // two entries with counts 2 and 3, while {"boldline":4} yields one entry with
                    // count 4.
                    if (p == "boldline") {
                        JSONArray array = jsonObject.optJSONArray(p);
                        if (array != null) {
                            int size = array.length();
                            for (int i = 0; i < size; i++) {
                                HomeViewConfig config = new HomeViewConfig(p);
                                config.count = array.optInt(i);
                                configs.add(config);
                            }
                        } else {
                            HomeViewConfig config = new HomeViewConfig(p);
                            config.count = jsonObject.optInt(p, 0);
                            configs.add(config);
                        }
                    } else {
                        HomeViewConfig config = new HomeViewConfig(p);
                        config.count = jsonObject.optInt(p, 0);
                        configs.add(config);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        // return
        return configs;
    }

    /**
     * Returns null when the asset can't be opened or read; otherwise whatever parseList gives,
     * including its empty list for malformed content.
     */
    public static List<HomeViewConfig> loadPresetList(Context mContext) {
        List<HomeViewConfig> configs = null;
        try {
            InputStream is = mContext.getAssets().open("preset_home_viewconfig");
            String content = StreamUtils.readString(is);
            configs = parseList(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configs;
    }
}
