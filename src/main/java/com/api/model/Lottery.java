/*
 * Holds the result of one revealed draw of an item and fills it from a JSON object;
 * ProductItem.fromJson uses it for its "revealed" entry.
 */
package com.api.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Lottery implements Serializable {

	/** 期数 */
	public int term;

	/** 计算信息 */
	public CalcInfo cal;

	/** 商品的名称 */
	public String name;

	/** 目标次数 */
	public int targetAmount;

	/** 活动id */
	public String activityId;

	/** 幸运云购号 */
	public String luckyNumber;

	/** 揭晓时间 */
	public String revealTime;

	/** 中奖者 */
	public UserInfo winner;

	/**
	 * Not read from JSON, so fromJson leaves it at 0.
	 */
	public int index;

	/**
	 * Returns null for a null argument or if parsing throws; missing keys become 0 or empty
	 * strings.
	 */
	public static Lottery fromJson(JSONObject json) {
		if (json != null) {
			try {
				Lottery l = new Lottery();
				l.term = json.optInt("term");
				l.cal = CalcInfo.parse(json.optJSONObject("cal"));
				l.name = json.optString("name");
				l.targetAmount = json.optInt("target_amount");
				l.activityId = json.optString("activity_id");
				l.luckyNumber = json.optString("lucky_number");
				l.revealTime = json.optString("reveal_time");
				l.winner = UserInfo.parse(json.optJSONObject("winner"));
				return l;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
