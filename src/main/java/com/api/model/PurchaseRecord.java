package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecord implements Serializable {
	public long quantity;
    public long timestamp;
    public boolean settled;
	public LotteryItem lite;

	/**
	 * The record is created before any field is read, so a missing "lite", "quantity" or "ts"
	 * still returns a partly filled record instead of null. lite can also be null when
	 * LotteryItem.parse fails. settled is not read from JSON.
	 */
	public static PurchaseRecord parse(JSONObject data) {
		PurchaseRecord record = null;
		try {
			record = new PurchaseRecord();
			record.lite = LotteryItem.parse(data.getJSONObject("lite"));
			record.quantity = data.getLong("quantity");
			record.timestamp = data.getLong("ts");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return record;
	}
	
	/**
	 * The array must not be null. An element that is not an object stops the loop and returns the
	 * records read so far.
	 */
	public static List<PurchaseRecord> parseList(JSONArray array){
		List<PurchaseRecord> list = new ArrayList<PurchaseRecord>();
		try{

			for(int i=0;i<array.length();i++){
				PurchaseRecord record = parse(array.getJSONObject(i));
				if(record!=null)
					list.add(record);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return list;
	}

}
