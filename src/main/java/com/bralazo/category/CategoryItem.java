/*
 * Holds one goods category and turns server JSON into it: fromJson builds a single item, and
 * listFromJson applies it to each array element and drops the ones that fail. Items are also built
 * directly, without JSON, for synthetic grid cells.
 */
package com.bralazo.category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItem {

    /**
     * Remote icon URL, read from the required "icon" key; CategoryView uses it in preference to
     * iconRes.
     */
    public String iconUrl;
    public int iconRes;         // icon resource
    public long id;             // category id
    public String name;         // category name
    public String tag;

    public static CategoryItem fromJson(JSONObject json) {
        if (json != null) {
            try {
                CategoryItem item = new CategoryItem();
                item.iconUrl = json.getString("icon");
                item.id = json.getLong("id");
                item.name = json.getString("name");
                // optString gives an empty string instead of throwing when "tag" is absent, so
                // only icon, id and name are required.
                item.tag = json.optString("tag");
                return item;
            } catch (JSONException e) {
                // A missing required key ends up here, and the method then falls through to return
                // null.
                e.printStackTrace();
            }
        }
        return null;
    }

    public static List<CategoryItem> listFromJson(JSONArray array) {
        List<CategoryItem> list = new ArrayList<CategoryItem>();
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    // A null from fromJson is skipped. An element that is not an object makes
                    // getJSONObject throw, which ends the loop and returns the items collected so
                    // far.
                    CategoryItem item = fromJson(array.getJSONObject(i));
                    if (item != null) {
                        list.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
