/*
 * Parses an order from a JSONObject: its id, number count, status, shipping type and list of
 * numbers. fromJson returns null only for a null input, and missing scalar keys become zero.
 */
package com.api.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderInfo implements Serializable {

	public long orderId;
	public int numCount;
	public int orderStatus;
	public int shippingType;
	public String[] numbers;

	public static OrderInfo fromJson(JSONObject json) {
		OrderInfo info = null;
		if (json != null) {
			long orderId = json.optLong("order_id");
			int numCount = json.optInt("num_count");
			int orderStatus = json.optInt("order_status");
			int shippingType = json.optInt("shipping_type");
			// When "numbers" is absent or is not an array, numbers stays null rather than becoming
			// an empty array, so readers must check it.
			JSONArray jsonNumbers = json.optJSONArray("numbers");
			info = new OrderInfo();
			if (jsonNumbers != null) {
				int size = jsonNumbers.length();
				String[] numArray = new String[size];
				for (int i = 0; i < size; i++) {
					// Each element is read as a string; for example, [1001, "1002"] becomes
					// {"1001", "1002"}.
					numArray[i] = jsonNumbers.optString(i);
				}
				info.numbers = numArray;
			}
			info.numCount = numCount;
			info.orderId = orderId;
			info.orderStatus = orderStatus;
			info.shippingType = shippingType;
		}
		return info;
	}
}
