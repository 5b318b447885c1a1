/*
 * Summary of one auction, parsed from JSON. As a side effect, parse stores the remaining time in
 * milliseconds in the shared ExpiringCache, under a key built from gid, id and status. parseList
 * applies parse to each object in an array. The nested "goods" and "my" objects fill their fields
 * only when present.
 */
package com.bralazo.Auction.model;

import java.util.ArrayList;
import java.util.List;

import com.api.cache.ExpiringCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拍卖品摘要信息<br>
 * 
 *
 */
public class AuctionBrief {
	/** 拍卖品ID */
	public int id;
	/** 拍卖品gid */
	public int gid;
	/** 期号 */
	public int term;
	/** 状态 */
	public int status;
	/** 当前价格 */
	public double currentPrice;
	/** 当前用户 */	
	public String currentUser;
	/** 当前用户的Uid */	
	public String currentUid;
	/** 结束价格 */
	public int endPrice;
	/** 价格 */
	public int price;
	/**剩余时间**/
	public long remainTs;
	/**拍品名称**/
	public String goodsName;
	/**封面**/
	public String cover;
	/**简介**/
	public String desc;
	/**单位**/
	public int unit;	
	/**拍品比例**/
	public double rate;
	/**我的参与次数**/
	public int myNumCount;	
	/**总参与次数**/
	public int totalApply;		

	/**
	 * 从json中解析AuctionBrief列表<br>
	 */
	public static List<AuctionBrief> parseList(JSONArray jsonArray) {
		// The result is never null; a null or empty array gives an empty list.
		List<AuctionBrief> auctions = new ArrayList<AuctionBrief>();
		
		if (null == jsonArray || jsonArray.length() <= 0) {
			return auctions;
		}
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			if (null != jsonObject) {
				AuctionBrief auction = parse(jsonObject);
				if (null != auction) auctions.add(auction);
			}
		}
		
		return auctions;
	}
	
	/**
	 * 从json中解析AuctionBrief对象<br>
	 */
	public static AuctionBrief parse(JSONObject json) {
	    // Returning null for null input is why parseList checks each result before adding it.
	    if (null == json) {
	        return null;
	    }
	    AuctionBrief auction = new AuctionBrief();
	    int id = json.optInt("id");
	    int gid = json.optInt("gid");
	    int term = json.optInt("term");
	    int status = json.optInt("status");
	    int unit = json.optInt("unit");
	    int price = json.optInt("price");
	    
	    // A missing current_price or rate becomes NaN, while the optInt fields default to 0.
	    double currentPrice = json.optDouble("current_price");
	    String currentUser = json.optString("current_user");
	    String currentUid = json.optString("current_uid");
	    int endPrice = json.optInt("end_price");
	    double rate = json.optDouble("rate");
	    int totalApply = json.optInt("total_apply");
	    
	    // remain_ts is read as an int and then widened, so remainTs * 1000 below is computed in
	    // long arithmetic; for example, 90 seconds is cached as 90000.
	    long remainTs = json.optInt("remain_ts");
	    
	    // For example, gid 3, id 17 and status 1 give "auction_gid_3_id_17_status_1". AuctionInfo
	    // and AuctionItem build the same key, so a later parse of the same auction in the same
	    // status overwrites the entry.
	    String cacheKey = String.format("auction_gid_%s_id_%s_status_%s", gid, id, status);
	    ExpiringCache cache = ExpiringCache.getInstance();
	    //以毫秒记录剩余时间
	    if ( null != cache) {
	        
	    	 cache.put(cacheKey, remainTs * 1000);
	    }
	    
	    auction.id = id;
	    auction.gid = gid;
	    auction.term = term;
	    auction.status = status;
	    auction.unit = unit;
	    auction.price = price;
	    auction.currentPrice = currentPrice;
	    auction.endPrice = endPrice;
	    auction.currentUser = currentUser;
	    auction.currentUid = currentUid;
	    auction.rate = rate;
	    auction.totalApply = totalApply;
	    auction.remainTs = remainTs;
	    
	    // Without "goods", goodsName, desc and cover stay null.
	    JSONObject goods = json.optJSONObject("goods");
	    if ( null != goods) {
	        auction.goodsName = goods.optString("name");
	        auction.desc = goods.optString("desc");
	        auction.cover = goods.optString("cover");
	    }
	    
	    // Without "my", myNumCount stays 0.
	    JSONObject my = json.optJSONObject("my");
	    if( null != my ) 
	    {
	        auction.myNumCount = my.optInt("num_count");
	    }
	    return auction;
	}
}
