/*
 * Parses notices. title, desc, icon and cmd are required, and a missing one makes parse return
 * null; notify, tag and group default to 0 or "". parseList keeps the well-formed notices in array
 * order and skips the rest.
 */
package com.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice {
	public String title;
	public String desc;
	public String icon;
	public String cmd;
	public int notify;
	public String tag;
	public int group;
	
	/**
	 * expanded is not read from JSON; it starts false and is left for the caller to set.
	 */
	public boolean expanded;

	public Notice() {
		expanded = false;
	}

	public static Notice parse(JSONObject data) {
		if (null == data)
			return null;
		try {
			Notice notice = new Notice();
			notice.title = data.getString("title");
			notice.desc = data.getString("desc");
			notice.icon = data.getString("icon");
			notice.cmd = data.getString("cmd");
			notice.notify = data.optInt("notify");
			notice.tag = data.optString("tag");
			notice.group = data.optInt("group");
			return notice;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Notice> parseList(JSONArray array) {
		List<Notice> list = new ArrayList<Notice>();
		if (null != array) {
			for (int i = 0; i < array.length(); i++) {
				try {
					Notice notice = parse(array.getJSONObject(i));
					if (null != notice)
						list.add(notice);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
