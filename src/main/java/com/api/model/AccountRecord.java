/*
 * Converts a JSON array of account entries into records that hold title, time, amount, balance and
 * status.
 */
package com.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRecord {
    public String title;
    public String time;
    public double price;
    public double balance;
    public int status;
	
    /**
     * Expects a non-null array. Missing keys take opt defaults: empty strings, NaN for price and
     * balance, and 0 for status. An element that is not an object throws JSONException and is
     * skipped, while the loop continues with the next index.
     */
    public static List<AccountRecord> parseList(JSONArray jsonArray){
    	List<AccountRecord> records = new ArrayList<AccountRecord>();
    	for (int i = 0,size=jsonArray.length(); i < size; i++) {
			try {
				JSONObject obj = jsonArray.getJSONObject(i);
				String time = obj.optString("time");
				String title = obj.optString("title");
				double price = obj.optDouble("price");
				double balance = obj.optDouble("balance");
				int status = obj.optInt("status");
				AccountRecord record = new AccountRecord();
				record.title = title;
				record.time = time;
				record.price = price;
				record.balance = balance;
				record.status = status;
				records.add(record);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return records;
    }
}
