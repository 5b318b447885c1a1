/*
 * Builds the detail view of a shared post from JSON. Post fields come from the top level, the
 * goods name, description and cover from "goods", and the draw result with its winner from
 * "revealed" and its nested "winner". Each missing sub-object leaves its fields at null or 0.
 */
package com.api.model.detail;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 晒照详情
 * 
 */
public class ProductDetail implements Serializable {

    public String title;
    public long id;
    public long gid;
    public long term;
    public String activityId;
    public long unit;
    public String content;
    public String showTime;
    public String verifyComment;
    /**
     * 商品名称，描述，封面图片
     */
    public String goodsName;
    public String goodsDesc;
    public String goodsCover;
    public String luckyNumber;
    public String revealTime;
    /**
     * 状态
     */
    public int status;
    public int pk;
    /**
     * 中奖者
     */
    public String winnerUid;
    public String winnerAvatar;
    public String winnerNickName;

    /**
     * 购买数量，中奖ip、ip地址、购买时间
     */
    public int winnerNumCount;
    public String winnerIp;
    public String winnerAddr;
    public String winnerTime;
    /**
     * 晒照图片
     */
    public String[] images;
    public int price;

    /**
     * Returns null only for null data. Every read uses opt*, so nothing throws and absent keys
     * give 0 or an empty string.
     */
    public static ProductDetail fromJson(JSONObject data) {
        ProductDetail product = null;
        if (data != null) {
            product = new ProductDetail();
            /**
             * 晒单id
             */
            long id = data.optLong("id");
            /**
             * 商品gid
             */
            long gid = data.optLong("gid");
            // Read as an int and widened to long.
            long unit = data.optInt("unit");
            int price = data.optInt("price");

            String title = data.optString("title");
            String content = data.optString("content");

            String imagesUrl = data.optString("images");

            String[] images = null;
            // optString yields the text "null" for a JSON null, so both that and an empty value
            // leave images null. Otherwise the text is split on commas: "a.jpg,b.jpg" gives two
            // entries, and trailing empty parts are dropped.
            if (!TextUtils.isEmpty(imagesUrl) && !TextUtils.equals("null", imagesUrl)) {
                images = imagesUrl.split(",");
            }

            /**
             * 晒单状态
             */
            int status = data.optInt("status");
            String showTime = data.optString("show_time");
            String verifyComment = data.optString("verify_comment");

            product.id = id;
            product.gid = gid;
            product.unit = unit;
            product.price = price;
            product.title = title;
            product.content = content;

            product.images = images;
            product.status = status;
            product.showTime = showTime;
            product.verifyComment = verifyComment;

            // optJSONObject also returns null when "goods" holds a non-object value, which is
            // treated like an absent key.
            JSONObject goods = data.optJSONObject("goods");
            if (goods != null) {
                String goodsName = goods.optString("name");
                String goodsDesc = goods.optString("desc");
                String goodsCover = goods.optString("cover");
                product.goodsName = goodsName;
                product.goodsDesc = goodsDesc;
                product.goodsCover = goodsCover;
            }

            // 中奖信息
            JSONObject revealedInfo = data.optJSONObject("revealed");
            // term, activityId, luckyNumber, revealTime and pk come only from here, so a post
            // without "revealed" keeps them at null or 0.
            if (revealedInfo != null) {
                long term = revealedInfo.optLong("term");
                String activityId = revealedInfo.optString("activity_id");
                String luckyNumber = revealedInfo.optString("lucky_number");
                String revealTime = revealedInfo.optString("reveal_time");
                int pk = revealedInfo.optInt("pk");
                product.term = term;
                product.activityId = activityId;
                product.luckyNumber = luckyNumber;
                product.revealTime = revealTime;
                product.pk = pk;

                JSONObject winnerInfo = revealedInfo.optJSONObject("winner");
                // Here the winner sits inside "revealed", while ProductItem reads it from the top
                // level. The winner's ip, address, count and time are filled only on this path.
                if (winnerInfo != null) {
                    String winnerUid = winnerInfo.optString("uid");
                    String winnerAvatar = winnerInfo.optString("avatar");
                    String winnerNickName = winnerInfo.optString("nick_name");
                    String winnerIp = winnerInfo.optString("ip");
                    String winnerAddr = winnerInfo.optString("addr");
                    int winnerNumCount = winnerInfo.optInt("num_count");
                    String winnerTime = winnerInfo.optString("time");

                    product.winnerUid = winnerUid;
                    product.winnerAvatar = winnerAvatar;
                    product.winnerNickName = winnerNickName;
                    product.winnerIp = winnerIp;
                    product.winnerAddr = winnerAddr;
                    product.winnerNumCount = winnerNumCount;
                    product.winnerTime = winnerTime;
                }
            }

            long verifiedAt = data.optLong("verified_at");
        }
        return product;
    }
}
