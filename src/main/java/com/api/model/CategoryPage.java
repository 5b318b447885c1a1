/*
 * Wraps a paged category listing. "total" defaults to 0 when absent, and the "category" array goes
 * to CreditGroup.parseList, which yields an empty list when the array is missing. Null input
 * returns null.
 */
package com.api.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryPage implements Serializable {
    public long total;
    public List<CreditGroup> categories;
    
    public static CategoryPage parse(JSONObject data) {
        if (null != data) {
            try {
                CategoryPage page = new CategoryPage();
                
                page.total = data.optLong("total", 0);
                JSONArray array = data.optJSONArray("category");
                page.categories = CreditGroup.parseList(array);
                
                return page;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
}
