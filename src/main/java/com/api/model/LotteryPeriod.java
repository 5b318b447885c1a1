/*
 * Holds one period of a goods draw, built from a JSONObject by fromJson. fromJson returns null
 * only for a null input. Otherwise it fills every field, using empty strings or zero for missing
 * keys. The nested "goods" object is passed to Issue.parse together with the term that was already
 * read.
 */
package com.api.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LotteryPeriod implements Serializable {

	/**
	 * Kept as a string, while goodsId is an int.
	 */
	public String id;
	public int goodsId;
	public int term;
	public int status;
	public int unit;
	public int targetAmount;
	public int currentAmount;
	public long remainMs;
	public String luckyNumber;
	public int price;
	public int buyLimit;
	public int pk;
	public Issue goods;

	public static LotteryPeriod fromJson(JSONObject json) {
		LotteryPeriod issue = null;
		if (json != null) {
			issue = new LotteryPeriod();
			issue.id = json.optString("id");
			issue.goodsId = json.optInt("gid");
			issue.term = json.optInt("term");
			issue.status = json.optInt("status");
			// term must be set before this line because Issue.parse receives it. Moving this call
			// above the term read would pass 0.
			issue.goods = Issue.parse(json.optJSONObject("goods"),issue.term);
			issue.unit = json.optInt("unit");
			issue.targetAmount = json.optInt("target_amount");
			issue.currentAmount = json.optInt("current_amount");
			// Read as a long so large millisecond counts do not overflow an int.
			issue.remainMs = json.optLong("remain_ms");
			issue.luckyNumber = json.optString("lucky_number");
			issue.price = json.optInt("price");
			issue.buyLimit = json.optInt("buy_limit");
			issue.pk = json.optInt("pk");
		}
		return issue;
	}
}
