/*
 * Parses a calculation result. The top-level object must hold "lucky_number" and "reveal_time",
 * while an optional "calc" object supplies the url, the two results as strings and an "a_list"
 * array that becomes CalcEntry objects. Without "calc", url and both results stay null and entries
 * is empty. A missing top-level key prints the trace and gives null.
 */
package com.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalcResult {
	public String luckyNumber;
	public String url;
	public String resultA;
	public String resultB;
	public String revealTime;
	public List<CalcEntry> entries = new ArrayList<CalcEntry>();
	
	public static CalcResult parse(JSONObject data) {
		if (null == data)
			return null;
		try {
			CalcResult result = null;
			List<CalcEntry> entries = new ArrayList<CalcEntry>();
			String url = null, resultA = null, resultB = null;
			
			JSONObject calc = data.optJSONObject("calc");
			if (null != calc) {
				url = calc.optString("url");
				resultA = calc.optString("result_a");
				resultB = calc.optString("result_b");
				JSONArray list = calc.optJSONArray("a_list");
				if (null != list) {
					int count = list.length();
					for (int i = 0; i < count; i++) {
						// An element that is not an object throws JSONException here, which
						// discards the whole result and returns null instead of skipping that
						// entry.
						JSONObject item = list.getJSONObject(i);
						
						if (null != item) {
							CalcEntry entry = new CalcEntry();
							entry.code = item.optString("code");
							entry.name = item.optString("name");
							entry.time = item.optString("time");
							entry.uid = item.optString("uid");
							entries.add(entry);
						}
					}
				}
			}
				
			String luckyNumber = data.getString("lucky_number");
			String revealTime = data.getString("reveal_time");
			
			result = new CalcResult();
			result.entries = entries;
			result.url = url;
			result.luckyNumber = luckyNumber;
			result.resultA = resultA;
			result.resultB = resultB;
			result.revealTime = revealTime;
			
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
