/*
 * Data holder for one hot-sale activity read from JSON: flat activity fields, goods fields copied
 * from a nested "goods" object and the user's own order fields from a nested "my" object.
 * parseList runs each array element through parse and drops elements that are not JSON objects.
 * parse reads every field with opt* getters, so a missing key gives 0 or an empty string instead
 * of throwing.
 */
package com.api.hotsale;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotSaleItem {

    public int id;
    public int gid;
    public int term;
    public int status;
    public int price;
    /**
     * Read from the "remain_ts" key.
     */
    public long remainTime;

    /**
     * These five stay null when the JSON has no "goods" object.
     */
    public String goodsName;
    public String desc;
    public String cover;
    public String images;
    public String graphics;
    public int unit;

    /**
     * These stay 0 or null when the JSON has no "my" object, i.e. the activity carries no order
     * for the user.
     */
    public long orderId;
    public int orderStatus;
    public String buyTime;
    public int shippingType;

    /**
     * Never returns null: a null or empty array gives an empty list, and [{...}, 5, {...}] gives
     * two items because the number is not an object.
     */
    public static List<HotSaleItem> parseList(JSONArray list) {
        List<HotSaleItem> itemList = new ArrayList<>();
        if (list != null && list.length() > 0) {
            for (int i = 0; i < list.length(); i ++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null) {
                    continue;
                }

                HotSaleItem item = HotSaleItem.parse(o);
                if (item == null) {
                    continue;
                }

                itemList.add(item);
            }
        }

        return itemList;
    }

    /**
     * Returns null only for null input; any non-null object gives an item, even {}, whose fields
     * are then all 0 or null.
     */
    public static HotSaleItem parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            HotSaleItem item = new HotSaleItem();

            int id = jsonObject.optInt("id");
            int gid = jsonObject.optInt("gid");
            int term = jsonObject.optInt("term");
            int status = jsonObject.optInt("status");
            int unit = jsonObject.optInt("unit");
            int price = jsonObject.optInt("price");
            long remainTime = jsonObject.optLong("remain_ts");

            item.id = id;
            item.gid = gid;
            item.term = term;
            item.status = status;
            item.unit = unit;
            item.price = price;
            item.remainTime = remainTime;

            // optJSONObject returns null when "goods" is missing or is not an object, and the
            // goods block is then skipped.
            JSONObject goods = jsonObject.optJSONObject("goods");
            if (goods != null) {
                String goods_name = goods.optString("name");
                String desc = goods.optString("desc");
                String cover = goods.optString("cover");
                String images = goods.optString("images");
                String graphics = goods.optString("graphics");

                item.goodsName = goods_name;
                item.desc = desc;
                item.cover = cover;
                item.images = images;
                item.graphics = graphics;
            }

            // Same rule for "my": when it is missing or not an object, the order fields are left
            // untouched.
            JSONObject my = jsonObject.optJSONObject("my");
            if (my != null) {
                int orderStatus = my.optInt("order_status");
                long orderId = my.optLong("order_id");
                String buyTime = my.optString("buy_time");
                int shippingType = my.optInt("shipping_type");

                item.orderId = orderId;
                item.orderStatus = orderStatus;
                item.buyTime = buyTime;
                item.shippingType = shippingType;
            }

            return item;
        }

        return null;
    }
}
