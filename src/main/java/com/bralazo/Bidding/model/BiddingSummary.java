/*
 * A lighter form of a bidding record: term data, goods strings and only the current user's number
 * count. It has no winner or announcement fields. parseList turns a JSON array into a list through
 * parse, and each parse writes the remaining time to the shared ExpiringCache. It uses the same
 * key format as the other bidding models, so entries for the same gid, id and status overwrite
 * each other.
 */
package com.bralazo.Bidding.model;

import com.api.cache.ExpiringCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiddingSummary {

    public int id;
    public int gid;
    public int term;
    public int status;
    public int unit;
    public int price;
    public long remainTs;
    public double rate;
    public int totalApply;

    public int myNumCount;

    public String goodsDesc;
    public String goodsName;
    public String goodsCover;

    /**
     * Returns an empty list, never null, for a null or empty array. Items that are not objects are
     * skipped.
     */
    public static List<BiddingSummary> parseList(JSONArray bidding) {
        List<BiddingSummary> itemList = new ArrayList<>();
        if (bidding == null || bidding.length() <= 0) {
            return itemList;
        }

        for (int i = 0; i < bidding.length(); i++) {
            JSONObject jsonObject = bidding.optJSONObject(i);
            if (jsonObject != null) {
                BiddingSummary summary = parse(jsonObject);
                if (summary != null) {
                    itemList.add(summary);
                }
            }
        }
        return itemList;
    }

    /**
     * Public and null-safe: a null object gives null, which parseList filters out. Missing int
     * keys read as 0 and a missing "rate" reads as NaN.
     */
    public static BiddingSummary parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        BiddingSummary item = new BiddingSummary();
        int id = jsonObject.optInt("id");
        int gid = jsonObject.optInt("gid");
        int term = jsonObject.optInt("term");
        int status = jsonObject.optInt("status");
        int unit = jsonObject.optInt("unit");
        int price = jsonObject.optInt("price");
        double rate = jsonObject.optDouble("rate");
        int totalApply = jsonObject.optInt("total_apply");
        long remainTs = jsonObject.optInt("remain_ts");

        // The cache is written before the fields are assigned. It stores remainTs times 1000, for
        // example 0 when "remain_ts" is absent.
        String key = String.format("bidding_gid_%s_id_%s_status_%s", gid, id, status);
        ExpiringCache cache = ExpiringCache.getInstance();
        if (cache != null) {
            cache.put(key, remainTs * 1000);
        }
        item.id = id;
        item.gid = gid;
        item.term = term;
        item.status = status;
        item.unit = unit;
        item.price = price;
        item.rate = rate;
        item.totalApply = totalApply;
        item.remainTs = remainTs;

        JSONObject goodsObject = jsonObject.optJSONObject("goods");
        if (goodsObject != null) {
            String goodsName = goodsObject.optString("name");
            String goodsDesc = goodsObject.optString("desc");
            String goodsCover = goodsObject.optString("cover");

            item.goodsName = goodsName;
            item.goodsDesc = goodsDesc;
            item.goodsCover = goodsCover;
        }

        // From "my" only "num_count" is kept. Without that object, myNumCount stays 0.
        JSONObject myObject = jsonObject.optJSONObject("my");
        if (myObject != null) {
            int myNumCount = myObject.optInt("num_count");
            item.myNumCount = myNumCount;
        }
        return item;
    }
}
