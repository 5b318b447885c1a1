/*
 * Parses lottery activity entries. Each entry combines fields from a nested "goods" object with
 * its own counters, timing, lucky number and an optional winner. parseList walks the "list" array
 * and keeps every entry that parse returns as non-null. parse also stores each activity's
 * remaining time in ExpiringCache, keyed by its id, so parsing writes to that cache as well as
 * building objects.
 */
package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryItem implements Serializable {
	
	public String name;
	public String desc;
	public String cover;
	public String id;
	public String shortTitle;
	public long term;
	public long gid;
	public int unit;
	public int status;
	public int targetAmount;
	public int currentAmount;
	public int price;
	public int pk;
	public int buyLimit;
	public int myCount;
	public long remainMs;
	public String luckyNumber;
	public Lottery winner;
	
	/**
	 * status starts at -1 rather than 0, and remainMs at 0.
	 */
	public LotteryItem() {
		status = -1;
		remainMs = 0;
	}
	
	/**
	 * data must not be null. A JSONException on one element is printed and that element is
	 * skipped, so the rest still load.
	 */
	public static List<LotteryItem> parseList(JSONObject data){
		List<LotteryItem> list = new ArrayList<LotteryItem>();
		JSONArray itemList = data.optJSONArray("list");
		if (null != itemList) {
			int count = itemList.length();
			for (int i = 0; i < count; i++) {
				try {
					LotteryItem item = parse((JSONObject) itemList.get(i));
					if (null != item) {
						list.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	public static LotteryItem parse(JSONObject data){
		if(data==null)
			return null;
		LotteryItem item = null;
		try{
			// goods must be present: without it the next line throws, the catch swallows the
			// exception and parse returns null.
			JSONObject goods = data.optJSONObject("goods");
			String name = goods.optString("name");
			String desc = goods.optString("desc");
			String cover = goods.optString("cover");
			String shortTitle = goods.optString("short_title");

			String id = data.optString("id");
			// gid and term are read as int and widened to the long fields.
			int gid = data.optInt("gid");
			int term = data.optInt("term");
			int unit = data.optInt("unit");
			int status = data.optInt("status");
			int targetAmount = data.optInt("target_amount");
			int currentAmount = data.optInt("current_amount");
			long remainMs = data.optLong("remain_ms");
			int price = data.optInt("price");
			int pk = data.optInt("pk");
			int buyLimit = data.optInt("buy_limit");
			JSONObject my = data.optJSONObject("my");
			int myCount = 0;
			if (null != my) {
				myCount = my.optInt("num_count");
			}
			
			// For status 2 with time left, two seconds are added: a remain_ms of 5000 becomes
			// 7000, and 0 or negative values stay unchanged.
			if (2 == status) {
				if (remainMs > 0) {
					remainMs += 2000;

				}
			}
			// The cache receives the padded remainMs, keyed by the id string, which is "" when
			// "id" is absent.
			com.api.cache.ExpiringCache.getInstance().put(id, remainMs);

            String luckyNumber = data.optString("lucky_number");
			item = new LotteryItem();
			item.name = name;
			item.desc = desc;
			item.cover = cover;
			item.id = id;
			item.gid = gid;
			item.term = term;
			item.unit = unit;
			item.status = status;
			item.targetAmount = targetAmount;
			item.currentAmount = currentAmount;
			item.remainMs = remainMs;
			item.luckyNumber = luckyNumber;
			item.price = price;
			item.pk = pk;
			item.shortTitle = shortTitle;
			item.buyLimit = buyLimit;
			item.myCount = myCount;
			
			// The winner's term, lucky number and activity id are copied from the entry itself.
			// Only nick_name, uid, avatar, num_count and time come from the "winner" object.
			JSONObject lt = data.optJSONObject("winner");
			if (lt != null) {
				Lottery winner = new Lottery();
				UserInfo buyer = new UserInfo();
				
				String buyName = lt.optString("nick_name");
				String buyId = lt.optString("uid");
				int bnumCount = lt.optInt("num_count");
				String buyAvatar = lt.optString("avatar");
				int terms = term;
				String luck = luckyNumber;
				String aid = id;

				buyer.nickName = buyName;
				buyer.uid = buyId;
				buyer.avatar = buyAvatar;
				buyer.numCount = bnumCount;

				winner.winner = buyer;
				winner.term = terms;
				winner.luckyNumber = luck;
				winner.activityId = aid;
				winner.revealTime = lt.optString("time");
				
				item.winner = winner;
			}
		}catch(Exception e){
		}
		// item is null if an exception happened before it was created; otherwise the filled item
		// is returned.
		return item;
	}
}
