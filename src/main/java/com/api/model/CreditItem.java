/*
 * Parses credit activity entries. title, content, tips, command and the integer "enable" are
 * required and make parse return null when missing; icon is optional and defaults to "".
 */
package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditItem implements Serializable {
    public String title;
    public String content;
    public String tips;
    public String command;
    public boolean enabled;
    public String icon;
    
    public static CreditItem parse(JSONObject data) {
        if (null == data)
            return null;
        try {
            CreditItem item = new CreditItem();
            item.title = data.getString("title");
            item.content = data.getString("content");
            item.tips = data.getString("tips");
            item.command = data.getString("command");
            // enabled is true only when "enable" equals 1; any other number, such as 0 or 2, gives
            // false.
            item.enabled = 1 == data.getInt("enable");
            item.icon = data.optString("icon");
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The array must not be null. An element that is not an object stops the loop and returns the
     * items read before it; elements that parse to null are skipped.
     */
    public static List<CreditItem> parseList(JSONArray array) {
        List<CreditItem> list = new ArrayList<CreditItem>();
        try {
            for (int i = 0; i < array.length(); i++) {
                CreditItem item = CreditItem.parse(array.getJSONObject(i));
                if (null != item)
                    list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
