/*
 * Full detail of one auction, built by fromJson. It reads the top-level fields first, then three
 * optional blocks: "goods" for name, description, cover and images; "my" for the current user's
 * count, lucky price, balance, auto-bid count, winner flag and up to ten numbers; and "announced"
 * for the result and winner. A missing block leaves its fields at null, 0 or false. Like the other
 * auction models, it caches the remaining time in milliseconds under the shared gid, id and status
 * key.
 */
package com.bralazo.Auction.model;

import java.util.ArrayList;
import java.util.List;

import com.api.cache.ExpiringCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拍卖品详细内容<br>
 */
public class AuctionInfo {
	/** 商品gid */
	public int gid;
	/** 拍卖品ID */
	public int id;
	/** 期号 */
	public int term;
	/** 最新期号 */
	public int latestTerm;
	/** 状态 */
	public int status;
	/** 当前拍卖价格 */
	public double currentPrice;
	/** 出价最高的用户 */
	public String currentUser;
	/** 出价最高的用户id */
	public String currentUid;
	/** 结束价格 */
	public int endPrice;
	/** 价格 */
	public double price;
	/** 加价价格 */
	public double upPrice;
	/** 加价消耗 */
	public int upConsume;
	/** 拍卖剩余时间 */
	public long remainTs;
	/** 商品名称 */
	public String goodsName;
	/** 拍品封面图*/
	public String cover;
	/** 拍品介绍*/
	public String desc;
	/** 拍品图片*/
	public String images;
	/** 单位 */
	public int unit;
	/** 费率 */
	public double rate;
	/** 我的参与次数 */
	public int myNumCount;
	/** 我的号码，最多取前10个 */
	public List<String> numbers;
	/** 我的余额*/
	public long balance;
	/** 我的幸运价格*/
	public double myLuckyPrice;
	/** 总参与次数*/
	public int totalApply;
	/** 自动出价次数*/
	public int autoCount;
	/** 是否是获拍者*/
	public boolean isWinner;
	/** 获拍价格*/
	public double luckyPrice;
	/**公布时间*/
	public String announcedTime;
	/**获拍者uid*/
	public String winnerUid;
	/**获拍者头像*/
	public String winnerAvatar;
	/**获拍者昵称*/
	public String winnerNickName;
	/**获拍者ip*/
    public String winnerIp;
	/**获拍者地点*/
    public String winnerAddr;
	/**获拍者参与次数*/
    public int winnerNumCount;
	/**获拍者时间*/
    public String winnerTime;
    
   
	/**
	 * 从json中解析AuctionInfo对象<br>
	 */
	public static AuctionInfo fromJson(JSONObject json) {
	    // Null input gives null, not an empty object.
	    if (null == json) {
	        return null;
	    }
	    AuctionInfo auction = new AuctionInfo();
	    int id = json.optInt("id");
	    int gid = json.optInt("gid");
	    int term = json.optInt("term");
	    int latestTerm = json.optInt("latest_term");
	    int status = json.optInt("status");
	    int unit = json.optInt("unit");
	    // price is read with optInt although the field is a double, so a JSON value such as 12.5
	    // arrives as 12.0.
	    int price = json.optInt("price");
	    
	    double currentPrice = json.optDouble("current_price");
	    String currentUser = json.optString("current_user");
	    String currentUid = json.optString("current_uid");
	    int endPrice = json.optInt("end_price");
	    // up_price, current_price and rate become NaN when missing; the int fields default to 0.
	    double upPrice = json.optDouble("up_price");
	    int upConsume = json.optInt("up_consume");
	    double rate = json.optDouble("rate");
	    int totalApply = json.optInt("total_apply");
	    
	    // Seconds read as an int and widened, so the remainTs * 1000 below cannot overflow int;
	    // for example, 30 is cached as 30000.
	    long remainTs = json.optInt("remain_ts");
	    
	    auction.id = id;
	    auction.gid = gid;
	    auction.term = term;
	    auction.latestTerm = latestTerm;
	    auction.status = status;
	    auction.unit = unit;
	    auction.price = price;
	    auction.currentPrice = currentPrice;
	    auction.endPrice = endPrice;
	    auction.currentUser = currentUser;
	    auction.currentUid = currentUid;
	    auction.upPrice = upPrice;
	    auction.upConsume = upConsume;
	    auction.rate = rate;
	    auction.totalApply = totalApply;
	    auction.remainTs = remainTs;
	    
	    // Same key format as AuctionBrief and AuctionItem, so each parse overwrites the entry for
	    // that gid, id and status.
	    String cacheKey = String.format("auction_gid_%s_id_%s_status_%s", gid, id, status);
	    ExpiringCache cache = ExpiringCache.getInstance();
	    //以毫秒记录剩余时间
	    if ( null != cache) {
	        
	    	 cache.put(cacheKey, remainTs * 1000);
	    }
	    
	   
	    
	    JSONObject goods = json.optJSONObject("goods");
	    if ( null != goods) {
            auction.goodsName = goods.optString("name");
            auction.desc = goods.optString("desc");
            auction.cover = goods.optString("cover");
            // The images value is kept as one raw string and is not split.
            auction.images = goods.optString("images");
        }

	    JSONObject my = json.optJSONObject("my");
	    if( null != my ) 
	    {
	    	int myTme = my.optInt("num_count");
	    	double winningNumber = my.optDouble("lucky_price");
	    	// A missing balance gives 0, and a missing i_am_winner gives false.
	    	long myAmount = my.optLong("balance");
	    	int autoCount = my.optInt("auto_count");
	    	boolean isWinner = my.optBoolean("i_am_winner");
	    	JSONArray jsonArray = my.optJSONArray("numbers");
	    	
	    	 // numbers is created only when the array exists. Otherwise it stays null, which is
	    	 // distinct from an empty list.
	    	 if(null != jsonArray) 
	    	 {
	    		 auction.numbers = new ArrayList<String>();
	    		 // The count is min(10, length): 25 numbers keep the first 10, and 4 numbers keep
	    		 // all 4.
	    		 int size = 10;
	    		 if(10 > jsonArray.length())
	    		 {
	    			 size = jsonArray.length();
	    		 }
		        for (int i = 0; i < size; i++) {
		        	// optString turns each element into text, so numeric entries become strings.
		        	auction.numbers.add(jsonArray.optString(i));
		        }
		     }
	    	
	    	 auction.myNumCount = myTme;
	    	 auction.myLuckyPrice = winningNumber;
	    	 auction.balance = myAmount; 
	    	 auction.autoCount = autoCount;
	    	 auction.isWinner = isWinner;
	    }
	    
	    // luckyPrice and announcedTime are set only when "announced" is present. The winner fields
	    // also need the nested "winner" object.
	    JSONObject announced = json.optJSONObject("announced");
	    if( null != announced )
	    {
	    	double luckyPrice = announced.optDouble("lucky_price");
	    	String announcedTime = announced.optString("announced_time");
	    	
	    	auction.luckyPrice = luckyPrice;
	    	auction.announcedTime = announcedTime;

	    	 JSONObject winner = announced.optJSONObject("winner");
	    	 if( null != winner )
	    	 {
	    		 String uid = winner.optString("uid");
		    	 String avatar = winner.optString("avatar"); // 用户头像
		    	 // The winner nickname is read from "nick_name", while bid records read
		    	 // "nickname".
		    	 String nickName = winner.optString("nick_name");  //用户昵称
		    	 String ip = winner.optString("ip");
		    	 // addr is stored as read; AuctionItem, by contrast, replaces a "null" address
		    	 // with an empty string.
		    	 String addr = winner.optString("addr");
		    	 int numCount = winner.optInt("num_count");
		    	 String time = winner.optString("time");
		    	 
		    	 auction.winnerUid = uid;
		    	 auction.winnerAvatar = avatar;
		    	 auction.winnerNickName = nickName;
		    	 auction.winnerIp = ip;
		    	 auction.winnerAddr = addr;
		    	 auction.winnerNumCount = numCount;
		    	 auction.winnerTime = time;
	    	 }
	    }
	    
	    return auction;
	}

}
