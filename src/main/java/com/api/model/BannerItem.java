/*
 * Builds banner entries from JSON, either from a bundled asset read through StreamUtils or from an
 * object the caller already parsed. loadPreset reads the whole asset as text, takes its "data"
 * object and passes it to parseList. parseList turns each element of that object's "list" array
 * into a BannerItem holding id, image and cmd.
 */
package com.api.model;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bralazo.util.StreamUtils;

public class BannerItem {
    public int id;
    public String image;
    public String cmd;

    /**
     * Returns null when the asset cannot be opened or read, or when its text is not valid JSON,
     * because every exception is swallowed here.
     */
    public static List<BannerItem> loadPreset(Context context) {
        try {
            InputStream in = context.getAssets().open("preset_banner_message");
            String json = StreamUtils.readString(in);
            JSONObject data = new JSONObject(json);
            if (null != data) {
                JSONObject jsonObject = data.optJSONObject("data");
                return parseList(jsonObject);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Null input gives null. Items keep the array order, and absent keys become 0 or "" through
     * the opt accessors.
     */
    public static List<BannerItem> parseList(JSONObject data) {
        if (data == null) {
            return null;
        }
        List<BannerItem> list = new ArrayList<BannerItem>();
        try {
            JSONArray jsonArray = data.optJSONArray("list");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                BannerItem item = new BannerItem();
                JSONObject jo = (JSONObject) jsonArray.get(i);
                item.id = jo.optInt("id");
                item.image = jo.optString("image");
                item.cmd = jo.optString("cmd");
                list.add(item);
            }
        } catch (JSONException e) {

        }

        return list;
    }
}
