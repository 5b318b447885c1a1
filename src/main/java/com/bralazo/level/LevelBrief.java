/*
 * Holds a short summary of one level: its number, its name and two icon strings, filled from a
 * JSON object by fromJson.
 */
package com.bralazo.level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简要等级数据
 *
 */
public class LevelBrief {

	// 等级信息
	public int level;
	public String levelName;
	public String levelIcon;
	public String levelIconBig;

	/**
	 * Returns null when json is null or when any of the four keys is missing or has the wrong
	 * type; the partly filled object is dropped in that case.
	 */
	public static LevelBrief fromJson(JSONObject json) {
		LevelBrief levelBrief = null;
		if (json != null) {
			try {
				levelBrief = new LevelBrief();
				levelBrief.level = json.getInt("level");
				levelBrief.levelIcon = json.getString("level_icon");
				levelBrief.levelName = json.getString("level_name");
				levelBrief.levelIconBig = json.getString("level_icon_big");
			} catch (JSONException e) {
				e.printStackTrace();
				levelBrief = null;
			}
		}
		return levelBrief;
	}

}
