/*
 * Builds an Issue from JSON using only optional reads, so an object that is not null gives an
 * issue with "" for each absent key.
 */
package com.api.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Issue implements Serializable {
	public static Issue parse(JSONObject data, int term) {
		if (null != data) {
			try {
				Issue issue = new Issue();
				String title = data.optString("name");
				issue.name = title;
				// The term fills the first placeholder and the name the second; with term 12, the
				// number 12 appears in the prefix before the name.
				issue.title = String.format("第%s期: %s", term, title);
				issue.desc = data.optString("desc");
				issue.cover = data.optString("cover");
				issue.images = data.optString("images");
				issue.detailUrl = data.optString("detail_url");
				issue.graphics = data.optString("graphics");
				return issue;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String name;
	public String title;
	public String desc;
	public String cover;
	public String images;
	public String detailUrl;
	public String graphics;
}
