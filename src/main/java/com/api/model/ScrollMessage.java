/*
 * Builds entries of id, text and cmd from the "list" array of a JSON object. The object is either
 * passed in or read from the preset_scroll_message asset.
 */
package com.api.model;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bralazo.util.StreamUtils;

public class ScrollMessage {
	
	public int id;
	public String text;
	public String cmd;
	
	/**
	 * Null input gives null, not an empty list. The object must contain a "list" array. A
	 * non-object element ends parsing through the ignored JSONException, and earlier entries are
	 * kept.
	 */
	public static List<ScrollMessage> parseList(JSONObject json) {
		if (json == null) {
			return null;
		}
		List<ScrollMessage> msgs = new ArrayList<ScrollMessage>();
		
		try {
			JSONArray arr = json.optJSONArray("list");
			final int len = arr.length();
			for (int i=0; i<len; i++) {
				ScrollMessage msg = new ScrollMessage();
				JSONObject obj = (JSONObject)arr.get(i);
				msg.id = obj.optInt("id");
				msg.text = obj.optString("text");
				msg.cmd = obj.optString("cmd");
				msgs.add(msg);
			}
		} catch (JSONException e) {
			// ignore
		}
		
		return msgs;
	}
	
	/**
	 * Expects the asset to wrap the payload in a "data" object. Any read or parse failure returns
	 * null.
	 */
	public static List<ScrollMessage> loadPreset(Context context) {
		List<ScrollMessage> msgs = null;
		
		try {
			InputStream in = context.getAssets().open("preset_scroll_message");
			String s = StreamUtils.readString(in);
			JSONObject obj = new JSONObject(s);
			if (obj != null) {
				obj = obj.optJSONObject("data");
				
				msgs = parseList(obj);
			}
		} catch (Exception e) {
			
		}
		
		
		return msgs;
	}

}
