package com.api.model;

/**
 * One message group row: its name and icon, the unread count shown as a badge, and the title and
 * time of the group's newest message.
 */
public class GroupItem {
	public String name;
	public int iconRes;
	public String count;
	public String time;
	public String title;

	public GroupItem(String name, int iconRes, String count, String time, String title) {
		this.name = name;
		this.iconRes = iconRes;
		this.count = count;
		this.time = time;
		this.title = title;
	}
}
