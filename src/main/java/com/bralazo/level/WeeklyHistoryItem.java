/*
 * Describes one past weekly ranking period, parsed from JSON singly or as a list: its date range,
 * the top user's avatar, and its year and week.
 */
package com.bralazo.level;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 往期每周排名信息
 *
 */
public class WeeklyHistoryItem {

	// 本期周，开始、结束日期
	public String startDate;
	public String endDate;

	// 榜首用户头像
	public String topUserAvatarId;

	// 该榜单的年度
	public int year;
	// 该榜单的第几周
	public int week;

	/**
	 * All five keys are required. start and end are kept as strings with no date parsing, and a
	 * missing key or a null json gives null.
	 */
	public static WeeklyHistoryItem fromJson(JSONObject json) {
		WeeklyHistoryItem item = null;
		if (json != null) {
			try {
				item = new WeeklyHistoryItem();
				item.startDate = json.getString("start");
				item.endDate = json.getString("end");
				item.topUserAvatarId = json.getString("top_user_avatar_id");

				item.year = json.getInt("year");
				item.week = json.getInt("week");
			} catch (JSONException e) {
				e.printStackTrace();
				item = null;
			}
		}
		return item;
	}

	/**
	 * Returns an empty list for a null array and skips items that fail fromJson. A non-object
	 * element stops the loop, and the items already parsed are kept.
	 */
	public static List<WeeklyHistoryItem> listFromJson(JSONArray jsonArray) {
		List<WeeklyHistoryItem> items = new ArrayList<WeeklyHistoryItem>();
		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					WeeklyHistoryItem item = fromJson(jsonArray
							.getJSONObject(i));
					if (item != null) {
						items.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return items;
	}

}
