/*
 * Serializable user and order details, parsed leniently from a single JSON object or from an array
 * of them.
 */
package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo implements Serializable{

	public String uid;
	public String avatar;
	public int level;
	public String levelIcon;
	public String nickName;
	public String ip;
	public String address;
	public String time;
	public String remark;
	public long orderId;
	public int numCount=0;
	public List<String> numbers;
	
	/**
	 * Absent keys fall back to opt defaults: an empty string or 0. numbers is always a non-null
	 * list, empty when the array is missing, and numCount comes from num_count rather than from
	 * that list's size. The "addr" key fills address. remark is not set here.
	 */
	public static UserInfo parse(JSONObject json){
		if (json == null) {
			return null;
		}else {
			UserInfo userInfo = new UserInfo();
			userInfo.uid = json.optString("uid");
			userInfo.time = json.optString("time");
			userInfo.numbers = new ArrayList<String>();
			userInfo.numCount = json.optInt("num_count");
			JSONArray arr = json.optJSONArray("numbers");
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					userInfo.numbers.add(arr.optString(i));
				}
			}
			userInfo.address = json.optString("addr");
			userInfo.avatar = json.optString("avatar");
			userInfo.ip = json.optString("ip");
			userInfo.nickName = json.optString("nick_name");
			userInfo.orderId = json.optLong("order_id");
			userInfo.level = json.optInt("level");
			userInfo.levelIcon = json.optString("level_icon");

			return userInfo;
		}
	}
	
	/**
	 * A non-object element makes optJSONObject return null, and parse passes that null through, so
	 * the list can contain nulls. Example: [{"uid":"a"}, 5] gives one UserInfo and one null.
	 */
	public static List<UserInfo> parseList(JSONArray arr){
		List<UserInfo> userInfos = new ArrayList<UserInfo>();
		if (arr != null) {
			for (int j = 0,size = arr.length(); j < size; j++) {
				userInfos.add(UserInfo.parse(arr.optJSONObject(j)));
			}
		}
		return userInfos;
	}
}
