/*
 * Builds the list entries for shared posts from a JSON array. Each entry holds post fields, the
 * goods name, description and cover, a top-level winner summary and a highlight value. When the
 * item has "revealed", it also holds a Lottery parsed from it.
 */
package com.api.model.detail;

import android.text.TextUtils;

import com.api.model.Lottery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductItem implements Serializable {

    public long id;
    public long gid;
    public long term;
    public long unit;
    public String content;
    public String showTime;
    public long verifiedAt;
    /**
     * 商品名称，描述，封面图片
     */
    public String goodsName;
    public String goodsDesc;
    public String goodsCover;
    /**
     * 状态
     */
    public int status;
    /**
     * 标题
     */
    public String title;

    public int pk;
    /**
     * 中奖者
     */
    public String winnerUid;
    public String winnerAvatar;
    public String winnerNickName;

    /**
     * 晒照图片
     */
    public String[] images;

    /**
     * Highlight values are powers of two: NONE is 0, FLAG_1, FLAG_2, FLAG_4 and FLAG_8 are 1, 2, 4
     * and 8, and DEFAULT equals FLAG_1. They are plain statics set in the block below, not
     * constants.
     */
    public static int HIGHLIGHT_NONE, HIGHLIGHT_DEFAULT, HIGHLIGHT_FLAG_1, HIGHLIGHT_FLAG_2, HIGHLIGHT_FLAG_4, HIGHLIGHT_FLAG_8;
    static {
        HIGHLIGHT_FLAG_2 = 2;
        HIGHLIGHT_FLAG_4 = 4;
        HIGHLIGHT_FLAG_8 = 8;
        HIGHLIGHT_NONE = 0;
        HIGHLIGHT_FLAG_1 = 0x01;
        HIGHLIGHT_DEFAULT = HIGHLIGHT_FLAG_1;
    }

    /**
     * Taken from "highlight", defaulting to HIGHLIGHT_NONE (0) when absent.
     */
    public int highlight;

    /**
     * Null unless the item carries a "revealed" object; also null when Lottery.fromJson fails.
     */
    public Lottery lottery;

    public long orderId;

    /**
     * Null for a null array. Otherwise, elements that are not JSON objects are skipped, so [{...},
     * 3, {...}] yields two items.
     */
    public static List<ProductItem> listFromJson(JSONArray data) {
        List<ProductItem> list = null;
        if (data != null) {
            list = new ArrayList<>();
            int len = data.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) {
                    ProductItem product = fromJson(item);
                    list.add(product);
                }
            }
        }
        return list;
    }

    /**
     * Returns null only for null data. All reads use opt*, so absent keys give 0, empty strings or
     * null sub-objects, and nothing throws.
     */
    public static ProductItem fromJson(JSONObject data) {
        ProductItem product = null;
        if (data != null) {
            product = new ProductItem();

            /**
             * 商品id
             */
            long id = data.optLong("id");
            /**
             * 商品gid
             */
            long gid = data.optLong("gid");
            /**
             * 期数
             */
            long term = data.optLong("term");
            // Read as an int and widened to long.
            long unit = data.optInt("unit");

            String title = data.optString("title");
            String content = data.optString("content");

            String imagesUrl = data.optString("images");

            String[] images = null;
            // Only an empty string leaves images null; any other text is split on commas, so
            // "a.jpg,b.jpg" gives two entries.
            if (!TextUtils.isEmpty(imagesUrl)) {
                images = imagesUrl.split(",");
            }
            /**
             * 晒单状态
             */
            int status = data.optInt("status");
            String showTime = data.optString("show_time");
            long verifiedAt = data.optLong("verified_at");

            product.id = id;
            product.gid = gid;
            product.term = term;
            product.unit = unit;
            product.title = title;
            product.content = content;
            product.images = images;
            product.status = status;
            product.showTime = showTime;
            product.verifiedAt = verifiedAt;
            product.highlight = data.optInt("highlight", HIGHLIGHT_NONE);
            product.orderId = data.optLong("order_id");
            product.pk = data.optInt("pk");

            JSONObject goods = data.optJSONObject("goods");
            if (goods != null) {
                String goodsName = goods.optString("name");
                String goodsDesc = goods.optString("desc");
                String goodsCover = goods.optString("cover");
                product.goodsName = goodsName;
                product.goodsDesc = goodsDesc;
                product.goodsCover = goodsCover;
            }

            // Only the winner's uid, avatar and nickname are kept, read from the top-level
            // "winner" object.
            JSONObject winner = data.optJSONObject("winner");
            if (winner != null) {
                String winnerUid = winner.optString("uid");
                String winnerAvatar = winner.optString("avatar");
                String winnerNickName = winner.optString("nick_name");
                product.winnerAvatar = winnerAvatar;
                product.winnerUid = winnerUid;
                product.winnerNickName = winnerNickName;
            }

            JSONObject lottery = data.optJSONObject("revealed");
            if (lottery != null) {
                product.lottery = Lottery.fromJson(lottery);
            }
        }
        return product;
    }
}
