/*
 * Reads an order's status and, from the optional "extend" object, its type, price, quantity,
 * activity id and the number of referenced order numbers. Without "extend" those fields keep their
 * defaults.
 */
package com.api.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetail implements Serializable {

  public static OrderDetail parse(JSONObject jo) {
    if (null == jo) {
      return null;
    }
    OrderDetail detail = new OrderDetail();
    detail.status = jo.optInt("status");
    JSONObject jsonObject = jo.optJSONObject("extend");
    if (null != jsonObject) {
      int type = jsonObject.optInt("type");
      int price = jsonObject.optInt("price");
      int quantity = jsonObject.optInt("quantity");
      String activityId = jsonObject.optString("activity_id");
      detail.type = type;
      detail.price = price;
      detail.quantity = quantity;
      detail.activityId = activityId;
      // "refer_order_numbers" may be an array, counted by its length, or a single value, counted
      // as 1 when its string form is not empty. For example, ["a","b"] gives 2, "a" gives 1 and an
      // absent key gives 0.
      JSONArray referOrders = jsonObject.optJSONArray("refer_order_numbers");
      if (null != referOrders) {
        detail.referCount = referOrders.length();
      } else {
        String referString = jsonObject.optString("refer_order_numbers");
        if (!TextUtils.isEmpty(referString)) {
          detail.referCount = 1;
        }
      }
    }
    return detail;
  }

  public int status;
  public int type = 0;
  public int price = 0;
  public String activityId = null;
  public int quantity = 0;
  public int referCount = 0;
}
