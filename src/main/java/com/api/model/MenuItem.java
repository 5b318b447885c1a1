/*
 * Flattens menu groups from JSON into one list of MenuItem and sets lastInGroup on the final item
 * of each group, so group boundaries survive the flattening. Each group is an object whose "group"
 * array holds item objects, and parse reads every item field as optional.
 */
package com.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItem {
	public String title;
	public String icon;
    public String cmd;
    public String light;
    public String des;
    public int dot;
    public int type;

	public boolean lastInGroup;

	/**
	 * Returns null for a null or empty input array, but an empty list when no group yields items.
	 * Elements that are not objects or that lack "group" are skipped.
	 */
	public static List<MenuItem> parseGroups(JSONArray groups) {
        if (null == groups || groups.length() <= 0) {
            return null;
        }
        List<MenuItem> list = new ArrayList<MenuItem>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (null == group || !group.has("group")) {
                continue;
            }
            try {
                JSONArray array = group.getJSONArray("group");
                if (null == array || array.length() <= 0) {
                    continue;
                }
                for (int j = 0; j < array.length(); j++) {
                    // If an item is not an object, the JSONException ends this group and keeps the
                    // items already added, none of them marked last; parsing then moves on to the
                    // next group.
                    MenuItem item = parse(array.getJSONObject(j));
                    // In a group of 3 items only index 2 gets lastInGroup; a group of one item
                    // marks that item.
                    if (j == array.length() - 1) {
                        item.lastInGroup = true;
                    }
                    list.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
	
	public static MenuItem parse(JSONObject data) {
        if (null == data) {
            return null;
        }
        MenuItem item = new MenuItem();
        item.icon = data.optString("icon");
        item.title = data.optString("title");
        item.type = data.optInt("type");
        item.des = data.optString("des");
        item.dot = data.optInt("dot");
        item.light = data.optString("light");
        item.cmd = data.optString("cmd");
        return item;
    }
}
