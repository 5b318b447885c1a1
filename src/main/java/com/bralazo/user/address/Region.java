/*
 * Holds one node of a region hierarchy parsed from the API's JSON, with a parent id and a list of
 * child regions; level is fixed at NONE for every instance.
 */
package com.bralazo.user.address;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region{
    public final RegionLevel level = RegionLevel.NONE;
    public long id;
    public long parentId;
    public String name;
    public String fullName;
    public List<Region> children = new ArrayList<>();

    public static enum RegionLevel {
        NONE,
        PROVINCE,
        CITY,
        DISTRICT,
        STREET
    }

    public String getName() {
        return name;
    }

    public static Region fromJson(JSONObject json) {
        Region region = null;

        if (json != null) {
            try {
                region = new Region();
                // get getters throw on a missing or mistyped key, so any absent field makes
                // fromJson log and return null.
                region.id = json.getLong("id");
                region.parentId = json.getLong("parent_id");
                region.name = json.getString("name");
                region.fullName = json.getString("full_name");
            } catch (JSONException e) {
                e.printStackTrace();
                region = null;
            }
        }

        return region;
    }

    public static List<Region> listFromJson(JSONArray jsonArray) {
        List<Region> list = new ArrayList<>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A malformed object is added as null rather than skipped, so callers may find
                    // null entries.
                    Region region = Region.fromJson(jsonArray.getJSONObject(i));
                    list.add(region);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
