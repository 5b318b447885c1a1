/*
 * Serializable auction record used by list screens such as the revealed list. parseList and parse
 * read much the same JSON as AuctionInfo, but with fewer fields, and they add the user's order
 * data from "my". parse also caches the remaining time in milliseconds under the shared gid, id
 * and status key. It turns a winner address of "null" into an empty string, so the list row can
 * leave it out.
 */
package com.bralazo.Auction.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.api.cache.ExpiringCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 拍卖品数据对象<br>
 * <br>
 * 
 *
 */
public class AuctionItem implements Serializable{

	 /** 商品gid */
    public int gid;
    /** 拍卖品ID */
    public int id;
	/** 期号 */
	public int term;
	/** 状态 */
	public int status;
	/** 当前拍卖价格 */
	public int currentPrice;
	/** 出价最高的用户 */
	public String currentUser;
	/** 出价最高的用户id */
	public String currentUid;
	/** 价格 */
	public int price;
	/** 拍卖剩余时间 */
	public long remainTs;
	/** 商品名称 */
	public String goodsName;
	/** 拍品封面图 */
	public String cover;
	/** 拍品介绍 */
	public String desc;
	/** 单位 */
	public int unit;
	/** 费率 */
	public double rate;
	/** 我的参与次数 */
	public int myNumCount;
	/** 我的幸运价格 */
	public double myLuckyPrice;
	/** 订单id */
	public long orderId;
	/** 订单状态 */
	public int orderStatus;
	/** 总参与次数 */
	public int totalApply;
	/** 配送方式 */
	public int shippingType;
	/** 获拍价格 */
	public double luckyPrice;
	/** 公布时间 */
	public String announcedTime;
	/** 获拍者uid */
	public String winnerUid;
	/** 获拍者头像 */
	public String winnerAvatar;
	/** 获拍者昵称 */
	public String winnerNickName;
	/** 获拍者ip */
	public String winnerIp;
	/** 获拍者地点 */
	public String winnerAddr;
	/** 获拍者参与次数 */
	public int winnerNumCount;
	/** 获拍者时间 */
	public String winnerTime;
	
	/**
	 * 将json转换成AuctionItem 的列表对象
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static List<AuctionItem> parseList(JSONArray jsonArray) {
		// The result is never null; a null or empty array gives an empty list.
		List<AuctionItem> auctions = new ArrayList<AuctionItem>();                    // 创建list
		
		if (null == jsonArray || jsonArray.length() <= 0) {                           //当前数组为空 或者长度 是0 的话
			return auctions;                                                          //直接返回空
		}

		for (int i = 0; i < jsonArray.length(); i++) {                                // jsonArray 不为空, i遍历
			// optJSONObject yields null for elements that are not objects; those are skipped, so
			// the list can be shorter than the array.
			JSONObject jsonObject = jsonArray.optJSONObject(i);                       // 遍历该jsonObject[i]
			if (null != jsonObject) {
			    AuctionItem auctionItem = parse(jsonObject);                          // parse这个对象
				if (null != auctionItem) auctions.add(auctionItem);                   //auction中加入这个对象
			}
		}
		
		return auctions;
	}

	/**
     * 将json转换成AuctionItem 对象
     * 
     * @param jsonObject
     * @return
     */
	private static AuctionItem parse(JSONObject jsonObject){
        
        // parse does not check for null input; its only caller, parseList, passes only non-null
        // objects.
        AuctionItem item = new AuctionItem();
        
        int id = jsonObject.optInt("id");
        int gid = jsonObject.optInt("gid");
        int term = jsonObject.optInt("term");
        int status = jsonObject.optInt("status");
        int unit = jsonObject.optInt("unit");
        int price = jsonObject.optInt("price");
        
        
        // currentPrice is an int here, unlike the double in AuctionInfo and AuctionBrief, so
        // optInt turns 12.8 into 12.
        int   currentPrice = jsonObject.optInt("current_price");
        String currentUser = jsonObject.optString("current_user");
        String currentUid = jsonObject.optString("current_uid");
        
        double rate = jsonObject.optDouble("rate");
        int totalApply = jsonObject.optInt("total_apply");
        
        // Seconds read as an int and widened to long, so the multiplication by 1000 below is done
        // in long.
        long remainTs = jsonObject.optInt("remain_ts");
        
        item.id = id;
        item.gid = gid;
        item.term = term;
        item.status = status;
        item.unit = unit;
        item.price = price;
        item.currentPrice = currentPrice;
        item.currentUser = currentUser;
        item.currentUid = currentUid;
        item.rate = rate;
        item.totalApply = totalApply;
        item.remainTs = remainTs;
        
        // For example, gid 5, id 40, status 2 and remain_ts 45 put 45000 under
        // "auction_gid_5_id_40_status_2", overwriting any entry from AuctionBrief or AuctionInfo
        // with that key.
        String cacheKey = String.format("auction_gid_%s_id_%s_status_%s", gid, id, status);
        ExpiringCache cache = ExpiringCache.getInstance();
        //以毫秒记录剩余时间
        if ( null != cache) {
            
             cache.put(cacheKey, remainTs * 1000);
        }
        
       
        
        // Without "goods", goodsName, desc and cover stay null.
        JSONObject goods = jsonObject.optJSONObject("goods");
        if ( null != goods) {
            String name = goods.optString("name");
            String desc = goods.optString("desc");
            String cover = goods.optString("cover");

            item.goodsName = name;
            item.desc = desc;
            item.cover = cover;
        }

        JSONObject my = jsonObject.optJSONObject("my");
        if( null != my ) 
        {
            int myTme = my.optInt("num_count");
            // The fallback of 0 makes a missing lucky_price 0.0 rather than NaN.
            double winningNumber = my.optDouble("lucky_price", 0);
            // order_id is read as a long; it defaults to 0 when missing.
            long myWord = my.optLong("order_id");
            int orderStatus = my.optInt("order_status");
            int shippingType = my.optInt("shipping_type");
            
            item.myLuckyPrice = winningNumber;
            item.myNumCount = myTme;
            item.orderId = myWord;
            item.orderStatus = orderStatus;
            item.shippingType = shippingType;
         }
        
        JSONObject announced = jsonObject.optJSONObject("announced");
        if( null != announced )
        {
            // When "announced" exists but has no lucky_price, the value is NaN; when "announced"
            // is absent entirely, it stays 0.0.
            double luckyPrice = announced.optDouble("lucky_price");
            String announcedTime = announced.optString("announced_time");
            
            item.luckyPrice = luckyPrice;
            item.announcedTime = announcedTime;
    
             JSONObject winner = announced.optJSONObject("winner");
             if( null != winner )
             {
                String uid = winner.optString("uid");
                String avatar = winner.optString("avatar"); // 用户头像
                // Read from "nick_name"; a missing key gives an empty string.
                String nickName = winner.optString("nick_name");  //用户昵称
                String ip = winner.optString("ip");
                String addr = winner.optString("addr");
                
                // optString returns the text "null" for a JSON null. Mapping that, or a null, to
                // "" lets the list row's isEmpty check leave out the location.
                if(addr == null || TextUtils.equals("null", addr) )
                    addr = "";
                
                int numCount = winner.optInt("num_count");
                String time = winner.optString("time");
                
                item.winnerUid = uid;
                item.winnerAvatar = avatar;
                item.winnerNickName = nickName;
                item.winnerIp = ip;
                item.winnerAddr = addr;
                item.winnerNumCount = numCount;
                item.winnerTime = time;
             }
        }
        
        return item;
	}
}
