/*
 * Holds one quick entry and turns JSON text into a list of them. parseJsonList parses the text as
 * an array and passes it to parseArray, which runs parse on each object; at every level a JSON
 * error is printed and results in fewer entries instead of being thrown.
 */
package com.bralazo.quickentry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickEntry {
	public String command;
	public String tips;
	public String icon;
	public String title;

	/**
	 * command, icon and title are required, so a missing one gives null; tips is optional and
	 * becomes an empty string when absent. A null object also gives null.
	 */
	public static QuickEntry parse(JSONObject json) {
		if (json != null) {
			try {
				QuickEntry entry = new QuickEntry();
				entry.command = json.getString("command");
				entry.icon = json.getString("icon");
				entry.title = json.getString("title");
				entry.tips = json.optString("tips");
				return entry;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Entries that parse rejects are skipped, and an element that is not an object ends the loop
	 * while keeping what was parsed before it.
	 */
	public static List<QuickEntry> parseArray(JSONArray jsonArray) {
            List<QuickEntry> result = new ArrayList<QuickEntry>();

	        if (jsonArray != null) {
	            try {
	                for (int index = 0; index < jsonArray.length(); index++) {
	                    QuickEntry entry = QuickEntry.parse(jsonArray.getJSONObject(index));
	                    if (entry != null) {
	                        result.add(entry);
	                        }
	                    }
	            } catch (JSONException e){
	                  e.printStackTrace();
	            }
	        }
	    return result;
	}

	/**
	 * Text that is not a JSON array gives an empty list.
	 */
	public static List<QuickEntry> parseJsonList(String jsonText) {
		List<QuickEntry> entries;
		try {
			entries = QuickEntry.parseArray(new JSONArray(jsonText));
		} catch (JSONException e) {
			e.printStackTrace();
			entries = new ArrayList<QuickEntry>(0);
		}
		return entries;
	}

}
