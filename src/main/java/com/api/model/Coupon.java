/*
 * Maps coupon JSON to Coupon objects. parse needs id, title, desc, price, status, start_date and
 * end_date, and returns null if any is missing; cmd, condition_price, type and remark fall back to
 * 0 or "". parseList skips elements that are not objects or that fail parse, so it keeps only the
 * well-formed coupons, in order.
 */
package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Serializable{
	public int id;
	public int price;
	public int status;
	public int type;
	public String title;
	public String desc;
	public String startDate;
	public String endDate;
	public String cmd;
	public String remark;
	public int conditionPrice;

	/**
	 * type starts at 0, and parse overwrites it with optInt's own default of 0 when the key is
	 * absent.
	 */
	public Coupon() {
		type = 0;
	}

	public static Coupon parse(JSONObject data) {
		if (null == data)
			return null;
		try {
			Coupon coupon = new Coupon();
			coupon.id = data.getInt("id");
			coupon.title = data.getString("title");
			coupon.desc = data.getString("desc");
			coupon.price = data.getInt("price");
			coupon.status = data.getInt("status");
			coupon.startDate = data.getString("start_date");
			coupon.endDate = data.getString("end_date");
			coupon.cmd = data.optString("cmd");
			coupon.conditionPrice = data.optInt("condition_price");
			coupon.type = data.optInt("type");
			coupon.remark = data.optString("remark");
			return coupon;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Coupon> parseList(JSONArray array) {
		List<Coupon> list = new ArrayList<Coupon>();
		if (null != array) {
			for (int i = 0; i < array.length(); i++) {
				try {
					Coupon coupon = parse(array.getJSONObject(i));
					if (null != coupon)
						list.add(coupon);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
