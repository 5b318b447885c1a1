package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity2 implements Serializable{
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

	public Activity2() {
		type = 0;
	}

	/**
	 * id, title, desc, price, status, start_date and end_date are required. cmd, condition_price,
	 * type and remark default to "" or 0.
	 */
	public static Activity2 parse(JSONObject data) {
		if (null == data)
			return null;
		try {
			Activity2 activity = new Activity2();
			activity.id = data.getInt("id");
			activity.title = data.getString("title");
			activity.desc = data.getString("desc");
			activity.price = data.getInt("price");
			activity.status = data.getInt("status");
			activity.startDate = data.getString("start_date");
			activity.endDate = data.getString("end_date");
			activity.cmd = data.optString("cmd");
			activity.conditionPrice = data.optInt("condition_price");
			activity.type = data.optInt("type");
			activity.remark = data.optString("remark");
			return activity;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Activity2> parseList(JSONArray array) {
		List<Activity2> list = new ArrayList<Activity2>();
		if (null != array) {
			// The try sits inside the loop, so a bad element is skipped and the rest are still
			// parsed. A null array gives an empty list.
			for (int i = 0; i < array.length(); i++) {
				try {
					Activity2 activity = parse(array.getJSONObject(i));
					if (null != activity)
						list.add(activity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
