/*
 * Parses "url", "result_a" and "result_b" from one JSON object into a CalcInfo; a missing or
 * mistyped key prints the stack trace and yields null, as does null input.
 */
package com.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CalcInfo {
	public String url;
	public long resultA;
	public long resultB;

	public static CalcInfo parse(JSONObject data) {
		if (null == data)
			return null;
		try {
			CalcInfo info = new CalcInfo();
			info.url = data.getString("url");
			info.resultA = data.getLong("result_a");
			info.resultB = data.getLong("result_b");
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
