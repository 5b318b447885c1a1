/*
 * Reads a shipping carrier and a tracking number from JSON. Null input, or a missing "express" or
 * "express_num" key, yields null instead of a partly filled object.
 */
package com.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressInfo {
	public String express;
	public String expressNum;
	
	
	public static ExpressInfo parse(JSONObject json){
		if (json == null) {
			return null;
		}else {
			try {
				ExpressInfo express = new ExpressInfo();
				express.express = json.getString("express");
				express.expressNum = json.getString("express_num");
				
				return express;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
