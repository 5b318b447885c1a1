package com.api.model;

/**
 * Plain holder filled by CalcResult.parse from "a_list" entries.
 */
public class CalcEntry {
	public String code;
	public String name;
	public String time;
	public String uid;
}
