/*
 * Turns titled groups of credit activities into CreditGroup objects and hands each
 * "credit_activity" array to CreditItem.parseList. parse needs both "title" and the array, and
 * returns null without them.
 */
package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditGroup implements Serializable {
    public String title;
    public List<CreditItem> items;

    public static CreditGroup parse(JSONObject data) {
        if (null == data)
            return null;
        try {
            CreditGroup group = new CreditGroup();
            group.title = data.getString("title");
            JSONArray array = data.getJSONArray("credit_activity");
            group.items = CreditItem.parseList(array);
            return group;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A single element that is not an object ends the whole loop through the outer catch. Groups
     * before it are kept and groups after it are dropped. A null array gives an empty list.
     */
    public static List<CreditGroup> parseList(JSONArray array) {
        List<CreditGroup> list = new ArrayList<CreditGroup>();
        if (null != array) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    CreditGroup group = CreditGroup.parse(array.getJSONObject(i));
                    if (null != group)
                        list.add(group);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
