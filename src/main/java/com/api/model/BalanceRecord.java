/*
 * Turns the "list" array of a response object into BalanceRecord entries holding amount, title and
 * time. parseList returns null for a null input and an empty list for an empty array.
 */
package com.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRecord {
	public int amount;
	public String title;
	public String time;

	public static List<BalanceRecord> parseList(JSONObject json) {
		List<BalanceRecord> list = null;
		if (json != null) {
			try {
				list = new ArrayList<BalanceRecord>();
				// getJSONArray throws when "list" is absent or is not an array, which makes the
				// whole result null.
				JSONArray jsonArray = json.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					BalanceRecord record = new BalanceRecord();
					JSONObject item = (JSONObject) jsonArray.get(i);
					// Missing keys give 0 or an empty string.
					record.amount = item.optInt("amount");
					record.title = item.optString("title");
					record.time = item.optString("time");
					list.add(record);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}

}
