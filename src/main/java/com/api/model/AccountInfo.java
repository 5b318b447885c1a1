/*
 * Converts an account record between JSON (a JSONObject or a JSON string) and a Serializable
 * object, and back to JSON text through toString. fromJson(String) parses the text and hands off
 * to fromJson(JSONObject). toString writes the same keys that fromJson reads, so its output can be
 * parsed back into the same fields. The token is private and exposed read-only through getToken.
 */
package com.api.model;

import android.text.TextUtils;

import com.bralazo.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo implements Serializable {

	public String nickName;
	public String id;
	public String phone;
	public String email;
	public String country;
	public String avatarId;
	public String avatarFile;
	public double balance;
	public String inviterId;
	public String inviterName;
	public String levelName;
	public int level;
	public String levelIcon;
	/**
	 * Set only by fromJson and read through getToken.
	 */
	private String token;

	public String getToken() {
		return token;
	}

	public static AccountInfo fromJson(JSONObject json) {
		AccountInfo userInfo = null;
		if (json != null) {
			try {
				userInfo = new AccountInfo();
				userInfo.nickName = json.optString("nick_name");
				// The only required key: getString throws when "phone" is missing, and the catch
				// turns that into a null result. Every other key falls back to an empty string or
				// zero.
				userInfo.phone = json.getString("phone");
				userInfo.avatarId = json.optString("avatar_id");
				userInfo.avatarFile = json.optString("avatar_file");
				// Keeps whole units only, so 12.75 is stored as 12.0. A missing balance gives
				// optDouble's NaN, which floor keeps as NaN.
				userInfo.balance = Math.floor(json.optDouble("balance"));
				userInfo.country = json.optString("country");
				userInfo.email = json.optString("email");
				userInfo.id = json.optString("id");
				userInfo.token = json.optString("token");
				userInfo.inviterId = json.optString("inviter_id");
				userInfo.levelName = json.optString("level_name");
				userInfo.level = json.optInt("level");
				userInfo.levelIcon = json.optString("level_icon");
				userInfo.inviterName = json.optString("inviter_name");
			} catch (Exception e) {
				Logger.warnWithThrowable("UserInfo", e);
				userInfo = null;
			}
		}
		return userInfo;
	}

	public static AccountInfo fromJson(String json) {
		AccountInfo userInfo = null;
		// Null or empty text yields null without parsing. Malformed JSON is printed and also
		// yields null.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				userInfo = fromJson(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return userInfo;
	}

	/**
	 * JSONObject.put drops null values, so null fields come back as empty strings when parsed
	 * again. A NaN balance makes put throw, and the method then returns null.
	 */
	public String toString() {
		String jsonString = null;
		try {
			JSONObject json = new JSONObject();
			json.put("nick_name", nickName);
			json.put("avatar_id", avatarId);
			json.put("avatar_file", avatarFile);
			json.put("balance", balance);
			json.put("phone", phone);
			json.put("email", email);
			json.put("country", country);
			json.put("id", id);
			json.put("token", token);
			json.put("inviter_id", inviterId);
			json.put("level_name", levelName);
			json.put("level", level);
			json.put("level_icon", levelIcon);
			json.put("inviter_name", inviterName);
			jsonString = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

}
