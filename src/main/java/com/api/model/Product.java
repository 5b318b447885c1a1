/*
 * Parses products from the "list" array of the given object, which must not be null. Each element
 * needs name, cover and gid, while count and left_p default to 0. An element missing a required
 * key is printed and skipped, so the list keeps the rest in order. An absent or empty array gives
 * an empty list.
 */
package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {
    public String name;
    public String cover;
    public int gid;
    public int count;
    public int leftP;
    
    public static List<Product> parseList(JSONObject data) {
        List<Product> list = new ArrayList<Product>();
        JSONArray array = data.optJSONArray("list");
        if (null != array && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jo = array.getJSONObject(i);
                    Product product = new Product();
                    product.name = jo.getString("name");
                    product.cover = jo.getString("cover");
                    product.count = jo.optInt("count");
                    product.gid = jo.getInt("gid");
                    product.leftP = jo.optInt("left_p");
                    list.add(product);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
