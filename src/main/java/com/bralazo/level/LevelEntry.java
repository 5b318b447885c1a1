/*
 * Models one row of the level table and parses it from JSON; listFromJson turns an array into a
 * list by calling fromJson on each element.
 */
package com.bralazo.level;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 等级详情的bean
 *
 */
public class LevelEntry {

	// 等级
	public int level;
	// 该等级的等级名称
	public String levelName;
	// 该等级的等级图标
	public String levelIcon;
	// 升级所需经验
	public int needExp;
	// 红包状态，1可领取，2已领取
	public int coupon;

	/**
	 * All five keys are required. A missing or mistyped key logs the exception and yields null, as
	 * does a null json.
	 */
	public static LevelEntry fromJson(JSONObject json) {
		LevelEntry entry = null;
		if (json != null) {
			try {
				entry = new LevelEntry();
				entry.coupon = json.getInt("coupon");
				entry.needExp = json.getInt("need_exp");
				entry.levelName = json.getString("level_name");
				entry.levelIcon = json.getString("level_icon");
				entry.level = json.getInt("level");
			} catch (JSONException e) {
				e.printStackTrace();
				entry = null;
			}
		}
		return entry;
	}

	/**
	 * Never returns null: a null array gives an empty list and entries that fail to parse are
	 * skipped. A non-object element stops the loop, keeping the entries read before it.
	 */
	public static List<LevelEntry> listFromJson(JSONArray jsonArray) {
		List<LevelEntry> list = new ArrayList<LevelEntry>();
		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					LevelEntry item = fromJson(jsonArray.getJSONObject(i));
					if (item != null) {
						list.add(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
