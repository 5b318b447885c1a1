/*
 * One bid on an auction, plus a converter from a JSON array to a list of bids. parseList walks the
 * array and passes each object element to parse. parse reads every field with opt getters, so
 * missing keys give default values instead of exceptions.
 */
package com.bralazo.Auction.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拍卖品出价记录<br>
 */
public class AuctionBidRecord {
	/** 用户UID */
	public String uid;
	/** 用户昵称 */
	public String nickName;
	/** 用户地址 */
	public String addr;
	/** 用户IP地址 */
	public String ip;
	/** 用户头像id */
	public String avatarId;
	/** 出价价格 */
	public double price;
	/** 出价时间 */
	public String time;

	/**
	 * 将json转换成AuctionBidRecord 的列表对象
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static List<AuctionBidRecord> parseList(JSONArray jsonArray) {
		// The result is never null; a null or empty array gives an empty list.
		List<AuctionBidRecord> auctions = new ArrayList<AuctionBidRecord>();
		
		if (null == jsonArray || jsonArray.length() <= 0) {
			return auctions;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			// optJSONObject yields null for elements that are not objects, and those are skipped,
			// so the list can be shorter than the array.
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			if (null != jsonObject) {
				AuctionBidRecord auction = parse(jsonObject);
				if (null != auction) auctions.add(auction);
			}
		}
		
		return auctions;
	}

	/**
     * 将json转换成AuctionBidRecord 对象
     * 
     * @param jsonObject
     * @return
     */
	private static AuctionBidRecord parse(JSONObject jsonObject){
		AuctionBidRecord auction = new AuctionBidRecord();

		// A missing string key is read as an empty string.
		String uid = jsonObject.optString("uid");
		String nickName = jsonObject.optString("nickname");
		String addr = jsonObject.optString("addr");
		String ip = jsonObject.optString("ip");
		String avatarId = jsonObject.optString("avatar_id");
		String time = jsonObject.optString("time");
		// optDouble without a fallback gives NaN when "price" is missing or not numeric.
		double price = jsonObject.optDouble("price");
		    
		auction.uid = uid;
		auction.nickName = nickName;
		auction.ip = ip;
		auction.addr = addr;
		auction.avatarId = avatarId;
		auction.time = time;
    	auction.price = price;

		return auction;
	}
}
