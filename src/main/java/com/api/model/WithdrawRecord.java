/*
 * Parses the "list" array of a withdrawal-history response into WithdrawRecord objects carrying
 * amount, status, timestamps and payout account details. Unlike BalanceRecord.parseList, this one
 * never returns null. A null input, a missing "list" or an empty array all give an empty list.
 */
package com.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawRecord {

	public String createdAt;
	public int price;
	public int status;
	public String updatedAt;
	public String id;
	public String alipayNum;
	public String bankAddr;
	public String bankNo;
	public String name;
	public String phone;
	public int type;
	public String qqNo;
	public String wechatNo;
	
	public static List<WithdrawRecord> parseList(JSONObject json){
		List<WithdrawRecord> list = new ArrayList<WithdrawRecord>();
		if (json != null) {
			JSONArray jsonArray = json.optJSONArray("list");
			if (jsonArray != null) {
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					WithdrawRecord record = new WithdrawRecord();
					JSONObject item = null;
					try {
						// An element that is not an object, or that fails to read, leaves item
						// null and is skipped instead of aborting the whole list.
						item = (JSONObject) jsonArray.get(i);
					} catch (Exception e) {
					}
					if (item != null) {
						// Missing keys default to an empty string for strings and 0 for ints.
						record.createdAt = item.optString("created_at");
						record.price = item.optInt("price");
						record.status = item.optInt("status");
						record.updatedAt =item.optString("updated_at");
						record.id =item.optString("id");
						record.alipayNum =item.optString("alipay_num");
						record.bankAddr =item.optString("bank_addr");
						record.bankNo =item.optString("bank_no");
						record.name =item.optString("name");
						record.phone =item.optString("phone");
						record.type =item.optInt("type");
						record.qqNo =item.optString("qq_no");
						record.wechatNo =item.optString("wechat_no");
						list.add(record);
					}
				}
			}
		}
		return list;
	}

}
