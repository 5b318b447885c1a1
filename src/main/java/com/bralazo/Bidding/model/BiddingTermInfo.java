/*
 * Details of a single bidding term, parsed from one JSON object. It adds latest_term, goods
 * images, the user's balance and up to 10 of the user's numbers to the usual term, goods and
 * winner fields. parse returns null only for a null object. Otherwise each optional nested object
 * fills its own group of fields. Like the other bidding models, parse writes remainTs times 1000
 * to ExpiringCache under a gid, id and status key.
 */
package com.bralazo.Bidding.model;

import com.api.cache.ExpiringCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每期夺宝的活动信息
 */
public class BiddingTermInfo {

    public int id;
    public int gid;
    public int term;
    public int latestTerm;
    public int status;
    public int unit;
    public int price;
    public double rate;
    public int totalApply;
    public long remainTs;

    public String goodsName;
    public String goodsDesc;
    public String goodsCover;
    public String goodsImages;

    // my
    public int myNumCount;
    public int myLuckyPrice;
    public long myBalance;
    /**
     * Stays null when "my" or its "numbers" array is missing. When the array is present the list
     * is created and holds at most 10 entries.
     */
    public List<String> myNumbers;

    // announced
    public int announcedLuckyPrice;
    public String announcedTime;

    public String winnerUid;
    public String winnerAvatar;
    public String winnerNickName;
    public String winnerIp;
    public String winnerAddr;
    public int winnerNumCount;
    public String winnerTime;

    /**
     * Missing int keys become 0, a missing "rate" becomes NaN and missing strings become empty.
     */
    public static BiddingTermInfo parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        BiddingTermInfo info = new BiddingTermInfo();
        int id = jsonObject.optInt("id");
        int gid = jsonObject.optInt("gid");
        int term = jsonObject.optInt("term");
        int latestTerm = jsonObject.optInt("latest_term");
        int status = jsonObject.optInt("status");
        int unit = jsonObject.optInt("unit");
        int price = jsonObject.optInt("price");
        double rate = jsonObject.optDouble("rate");
        int totalApply = jsonObject.optInt("total_apply");
        // Read with optInt, so the value fits in the int range even though the field is a long.
        long remainTs = jsonObject.optInt("remain_ts");

        info.id = id;
        info.gid = gid;
        info.term = term;
        info.latestTerm = latestTerm;
        info.status = status;
        info.unit = unit;
        info.price = price;
        info.rate = rate;
        info.totalApply = totalApply;
        info.remainTs = remainTs;

        // Example: gid 3, id 7, status 2 writes "bidding_gid_3_id_7_status_2" with remain_ts times
        // 1000. A record from the list parsers with the same three values shares this entry.
        String key = String.format("bidding_gid_%s_id_%s_status_%s", gid, id, status);
        ExpiringCache cache = ExpiringCache.getInstance();
        if (cache != null) {
            cache.put(key, remainTs * 1000);
        }

        JSONObject goodsObject = jsonObject.optJSONObject("goods");
        if (goodsObject != null) {
            String goodsName = goodsObject.optString("name");
            String goodsDesc = goodsObject.optString("desc");
            String goodsCover = goodsObject.optString("cover");
            // "images" is kept as one raw string, not split into a list.
            String goodsImages = goodsObject.optString("images");

            info.goodsName = goodsName;
            info.goodsDesc = goodsDesc;
            info.goodsCover = goodsCover;
            info.goodsImages = goodsImages;
        }

        JSONObject myObject = jsonObject.optJSONObject("my");
        if (myObject != null) {
            int myNumCount = myObject.optInt("num_count");
            int myLuckyPrice = myObject.optInt("lucky_price");
            long myBalance = myObject.optLong("balance");

            JSONArray numsArray = myObject.optJSONArray("numbers");
            if (numsArray != null) {
                info.myNumbers = new ArrayList<>();
                // 最多取前10个号码
                int max = 10;
                // max becomes the smaller of 10 and the array length. For example, 25 numbers keep
                // the first 10 and 3 numbers keep all 3. An empty array gives an empty list, not
                // null.
                if (max > numsArray.length()) {
                    max = numsArray.length();
                }
                for (int i = 0; i < max; i++) {
                    // optString turns each item into text whatever its JSON type, and a non-string
                    // item becomes its string form.
                    String num = numsArray.optString(i);
                    info.myNumbers.add(num);
                }
            }

            info.myNumCount = myNumCount;
            info.myLuckyPrice = myLuckyPrice;
            info.myBalance = myBalance;
        }

        JSONObject announcedObject = jsonObject.optJSONObject("announced");
        if (announcedObject != null) {
            // If there is no "announced" object, the lucky price stays 0 and every winner field
            // stays null.
            int announcedLuckyPrice = announcedObject.optInt("lucky_price");
            String announcedTime = announcedObject.optString("announced_time");
            info.announcedLuckyPrice = announcedLuckyPrice;
            info.announcedTime = announcedTime;

            JSONObject winnerObject = announcedObject.optJSONObject("winner");
            if (winnerObject != null) {
                String winnerUid = winnerObject.optString("uid");
                String winnerAvatar = winnerObject.optString("avatar");
                String winnerNickName = winnerObject.optString("nick_name");
                String winnerIp = winnerObject.optString("ip");
                // Unlike BiddingRecord, the address is stored as read here, so a JSON null address
                // comes through as the text "null".
                String winnerAddr = winnerObject.optString("addr");
                int winnerNumCount = winnerObject.optInt("num_count");
                String winnerTime = winnerObject.optString("time");

                info.winnerUid = winnerUid;
                info.winnerAvatar = winnerAvatar;
                info.winnerNickName = winnerNickName;
                info.winnerIp = winnerIp;
                info.winnerAddr = winnerAddr;
                info.winnerNumCount = winnerNumCount;
                info.winnerTime = winnerTime;
            }
        }

        return info;
    }


}
