/*
 * Holds the current user's level state: icons, experience figures, the current level and the full
 * level table, all parsed from one JSON object. The table is built by LevelEntry.listFromJson.
 */
package com.bralazo.level;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户等级信息的bean
 *
 */
public class LevelInfo {

	// 当前等级图标
	public String levelIcon;
	// 当前等级大图标
	public String levelIconBig;

	// 升级列表
	public List<LevelEntry> levelList;

	// 经验值
	public int experience;

	// 升到下一级还需要的经验值
	public int expToNextLevel;

	// 当前等级
	public int currentLevel;

	/**
	 * A missing top-level key yields null for the whole object. Entries inside the list that fail
	 * to parse are only dropped, so levelList may be shorter than the array or empty.
	 */
	public static LevelInfo fromJson(JSONObject json) {
		LevelInfo info = null;

		if (json != null) {
			try {
				info = new LevelInfo();
				info.levelIcon = json.getString("level_icon");
				info.levelIconBig = json.getString("level_icon_big");
				info.levelList = LevelEntry.listFromJson(json
						.getJSONArray("list"));
				info.experience = json.getInt("exp");
				info.expToNextLevel = json.getInt("exp_to_next_level");
				info.currentLevel = json.getInt("current_level");
			} catch (JSONException e) {
				e.printStackTrace();
				info = null;
			}
		}

		return info;
	}

}
