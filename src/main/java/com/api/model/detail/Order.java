/*
 * Builds an order from a JSON object, with shipping details parsed by ExpressInfo and the
 * receiver's address parsed by ReceiverInfo.
 */
package com.api.model.detail;

import com.api.model.ExpressInfo;
import com.bralazo.user.address.ReceiverInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    public String orderId;
    public int coinPrice;
    public int creditPrice;
    public int recyclePrice;
    /**
     * 活动id
     */
    public String activityId;

    /**
     * 状态
     */
    public int status;

    public int uid;

    public ExpressInfo shipping;

    /**
     * 收货人地址信息
     */
    public ReceiverInfo receiptInfo;

    /**
     * 购买物品的类型
     */
    public int shippingType;

    /**
     * 商品的show id
     */
    public long showId;
    /**
     * 买家留言
     */
    public String remark;
    
    public static Order fromJson(JSONObject json) {
        if (json != null) {
            try {
                Order p = new Order();
                // order_id, activity_id, status and uid are required: a missing one makes get*
                // throw and the method return null. The opt* fields default to 0 or an empty
                // string.
                p.orderId = json.getString("order_id");
                p.coinPrice = json.optInt("coin_price");
                p.creditPrice = json.optInt("credit_price");
                p.recyclePrice = json.optInt("recycle_price");
                p.activityId = json.getString("activity_id");
                p.status = json.getInt("status");
                p.uid = json.getInt("uid");
                p.shipping = ExpressInfo.parse(json.optJSONObject("shipping"));
                p.shippingType = json.optInt("shipping_type");
                p.showId = json.optLong("show_id");
                // The order's shipping_type is written into the receipt_info object before
                // ReceiverInfo parses it, so the receiver data carries it. This changes the input
                // JSON, and an absent receipt_info is passed on as null.
                JSONObject receiver = json.optJSONObject("receipt_info");
                if(receiver != null){
                    receiver.put("shipping_type", p.shippingType);
                }
                p.receiptInfo = ReceiverInfo.fromJson(receiver);
                p.remark = json.optString("remark");
                return p;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
