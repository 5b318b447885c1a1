/*
 * Represents one user row of a level ranking, parsed from JSON singly or as a list; listFromJson
 * skips bad elements rather than failing the whole list.
 */
package com.bralazo.level;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户排名信息
 *
 */
public class LevelRankingUser {

	// 用户ID
	public String userId;
	// 用户昵称
	public String nickname;
	// 用户头像
	public String avatarId;
	// 经验值
	public int experience;
	// 等级名称
	public String levelName;
	// 等级图标
	public String levelIcon;
	// 等级
	public int currentLevel;

	/**
	 * Returns null for a null json or when any key other than exp is missing or mistyped.
	 */
	public static LevelRankingUser fromJson(JSONObject json) {
		LevelRankingUser data = null;

		if (json != null) {
			try {
				data = new LevelRankingUser();
				data.avatarId = json.getString("avatar_id");
				// Unlike the other keys, exp is optional: optInt gives 0 when it is missing or not
				// a number, so a row without exp still parses.
				data.experience = json.optInt("exp");
				data.levelName = json.getString("level_name");
				data.levelIcon = json.getString("level_icon");
				data.currentLevel = json.getInt("current_level");
				data.userId = json.getString("user_id");
				data.nickname = json.getString("nickname");
			} catch (JSONException e) {
				e.printStackTrace();
				data = null;
			}
		}

		return data;
	}

	/**
	 * Always returns a list, empty for a null array. A non-object element ends parsing at that
	 * point, and the earlier rows are kept.
	 */
	public static List<LevelRankingUser> listFromJson(JSONArray array) {
		List<LevelRankingUser> list = new ArrayList<LevelRankingUser>();
		if (array != null) {
			try {
				for (int i = 0; i < array.length(); i++) {
					LevelRankingUser item = fromJson(array.getJSONObject(i));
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
