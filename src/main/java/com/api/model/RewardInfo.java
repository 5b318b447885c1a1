/*
 * Parses rewards from JSON, either one object or an array of them; all four fields are required.
 */
package com.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 奖励信息
 */
public class RewardInfo {

	public String rewardTime;
	public int partnerId;
	/** 关系等级 */
	public int relationLevel;
	/** 奖励金额 */
	public int amount;

	/**
	 * get* throws on a missing or mistyped key, so any such key makes this return null instead of
	 * a partial object.
	 */
	public static RewardInfo fromJson(JSONObject data) {
		if (data != null) {
			try {
				RewardInfo rewardInfo = new RewardInfo();
				rewardInfo.rewardTime = data.getString("reward_time");
				rewardInfo.partnerId = data.getInt("partner_id");
				rewardInfo.relationLevel = data.getInt("relation_level");
				rewardInfo.amount = data.getInt("amount");
				return rewardInfo;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static List<RewardInfo> listFromJson(JSONArray data) {
		List<RewardInfo> rewards = new ArrayList<>();

		if (data != null) {
			try {
				for (int i = 0; i < data.length(); i++) {
					// A null from fromJson is added as is; an exception from getJSONObject ends
					// the loop but keeps the earlier entries.
					RewardInfo info = RewardInfo.fromJson(data.getJSONObject(i));
					rewards.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return rewards;
	}
}
