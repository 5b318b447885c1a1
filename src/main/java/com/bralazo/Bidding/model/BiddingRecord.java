/*
 * Holds one bidding record: term numbers, goods data, the current user's part and the revealed
 * winner. parseList builds these records from a JSON array. Every nested object ("goods", "my",
 * "announced", "winner") is optional, and a missing one leaves its fields at their defaults: 0, or
 * null for strings. parse also stores each record's remaining time in the shared ExpiringCache
 * under a key built from gid, id and status. The class is Serializable, so a record can be passed
 * between screens.
 */
package com.bralazo.Bidding.model;

import android.text.TextUtils;

import com.api.cache.ExpiringCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 夺宝记录
 */
public class BiddingRecord implements Serializable {

    // bidding
    public int gid;
    public int id;
    public int term;
    public int unit;
    public int status;   // 状态
    public int price;    // 金额

    /**
     * Filled from "remain_ts". It is the value the cache entry is built from.
     */
    public long remainTs; // 剩余时间
    public double rate;

    //goods
    public String goodsName;    // 名字
    public String goodsDesc;    // 概要
    public String goodsCover;    // 图片

    //my
    public int myNumCount;   //本期数量
    public int myLuckyPrice;
    public long myOrderId;
    public int myOrderStatus;
    public int shippingType;
    public int totalApply;

    // announced
    public int announcedLuckyPrice;
    public String announcedTime;
    public String winnerUid;  // 中奖者uid
    public String winnerAvatar;  // 中奖者头像
    public String winnerNickName;  // 中奖者昵称
    public String winnerIp;  // 中奖者IP
    public String winnerAddr;  // 中奖者地址
    public int winnerNumCount;
    public String winnerTime;

    /**
     * Always returns a list, never null. It is empty for a null or empty array. Array items that
     * are not JSON objects are skipped, so the result can be shorter than the array.
     */
    public static List<BiddingRecord> parseList(JSONArray jsonArray) {
        List<BiddingRecord> items = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() <= 0) {
            return items;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                BiddingRecord entry = parse(jsonObject);
                if (entry != null) {
                    items.add(entry);
                }
            }
        }
        return items;
    }

    private static BiddingRecord parse(JSONObject jsonObject) {
        BiddingRecord item = new BiddingRecord();
        int id = jsonObject.optInt("id");
        int gid = jsonObject.optInt("gid");
        int term = jsonObject.optInt("term");
        int status = jsonObject.optInt("status");
        int unit = jsonObject.optInt("unit");
        int price = jsonObject.optInt("price");
        // optDouble gives NaN, not 0, when "rate" is missing or not a number.
        double rate = jsonObject.optDouble("rate");
        int totalApply = jsonObject.optInt("total_apply");
        // A missing "remain_ts" reads as 0, so the cached value is 0 too.
        long remainTs = jsonObject.optInt("remain_ts");

        item.id = id;
        item.gid = gid;
        item.term = term;
        item.status = status;
        item.unit = unit;
        item.price = price;
        item.rate = rate;
        item.totalApply = totalApply;
        item.remainTs = remainTs;

        // Example: gid 5, id 12, status 1 gives the key "bidding_gid_5_id_12_status_1". With
        // remain_ts 30 the stored value is 30000. BiddingSummary and BiddingTermInfo build the
        // same key, so parsing the same term through any of them writes to one entry.
        String key = String.format("bidding_gid_%s_id_%s_status_%s", gid, id, status);
        ExpiringCache cache = ExpiringCache.getInstance();
        if (cache != null) {
            cache.put(key, remainTs * 1000);
        }

        // When "goods" is absent the goods strings stay null, not empty.
        JSONObject goodsObject = jsonObject.optJSONObject("goods");
        if (goodsObject != null) {
            String goodsName = goodsObject.optString("name");
            String goodsDesc = goodsObject.optString("desc");
            String goodsCover = goodsObject.optString("cover");

            item.goodsName = goodsName;
            item.goodsDesc = goodsDesc;
            item.goodsCover = goodsCover;
        }

        JSONObject myObject = jsonObject.optJSONObject("my");
        if (myObject != null) {
            int myNumCount = myObject.optInt("num_count");
            int myLuckyPrice = myObject.optInt("lucky_price");
            // The order id is read as a long. The other "my" fields are read as ints.
            long myOrderId = myObject.optLong("order_id");
            int myOrderStatus = myObject.optInt("order_status");
            int shippingType = myObject.optInt("shipping_type");

            item.myLuckyPrice = myLuckyPrice;
            item.myNumCount = myNumCount;
            item.myOrderId = myOrderId;
            item.myOrderStatus = myOrderStatus;
            item.shippingType = shippingType;
        }

        JSONObject announcedObject = jsonObject.optJSONObject("announced");
        if (announcedObject != null) {
            // The row view treats a lucky price of 0 or less as not yet revealed. A missing
            // "announced" object or "lucky_price" key leaves it at 0.
            int announcedLuckyPrice = announcedObject.optInt("lucky_price");
            String announcedTime = announcedObject.optString("announced_time");
            item.announcedLuckyPrice = announcedLuckyPrice;
            item.announcedTime = announcedTime;

            JSONObject winnerObject = announcedObject.optJSONObject("winner");
            if (winnerObject != null) {
                String winnerUid = winnerObject.optString("uid");
                String winnerAvatar = winnerObject.optString("avatar");
                String winnerNickName = winnerObject.optString("nick_name");
                String winnerIp = winnerObject.optString("ip");
                String winnerAddr = winnerObject.optString("addr");
                // On Android, optString gives the text "null" for a JSON null value. It is turned
                // into an empty string here so that the row view does not show "null" as an
                // address.
                if (winnerAddr == null || TextUtils.equals("null", winnerAddr)) {
                    winnerAddr = "";
                }
                int winnerNumCount = winnerObject.optInt("num_count");
                String winnerTime = winnerObject.optString("time");

                item.winnerUid = winnerUid;
                item.winnerAvatar = winnerAvatar;
                item.winnerNickName = winnerNickName;
                item.winnerIp = winnerIp;
                item.winnerAddr = winnerAddr;
                item.winnerNumCount = winnerNumCount;
                item.winnerTime = winnerTime;
            }
        }
        return item;
    }

}
