/*
 * A serializable summary of one lottery round, built from JSON. It holds the round details, the
 * winner's info, the current user's order, and an activeCode bit field that the flag helpers test.
 */
package com.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryResult implements Serializable {

    public int activeCode;
    public LotteryPeriod refer;
    public UserInfo winner;
    public OrderInfo mine;

    public int thirdRefer;
    
    public String note;

    /**
     * An entry that is not an object raises JSONException, which ends the loop. Results parsed
     * before that entry are kept.
     */
    public static List<LotteryResult> parseList(JSONArray array){
    	List<LotteryResult> list = new ArrayList<>();
    	if (array != null) {
    		try {
    			for (int i = 0; i < array.length(); i++) {
    				LotteryResult result = LotteryResult.parse(array.getJSONObject(i));
    				if (result != null) {
    					list.add(result);
    				}
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	return list;
    }
    
    // 最低位为0时返回true
    public static boolean isFlagA(int status) {
        return ((status & 0x01) == 0);
    }

    /**
     * Example: activeCode 2 makes isFlagA true, because 2 & 1 is 0, and hasFlagB false, because 2
     * & 2 is 2.
     */
    public boolean hasFlagB() {
        return isFlagB(activeCode);
    }

    // 第二位为0时返回true
    public static boolean isFlagB(int status) {
        return ((status & 0x02) == 0);
    }

    public static LotteryResult parse(JSONObject response) {
    	if (response != null) {
    		LotteryResult result = new LotteryResult();
    		JSONObject winnerObj = response.optJSONObject("winner");
    		JSONObject myObj = response.optJSONObject("my");
    		result.activeCode = response.optInt("active_code");
    		result.thirdRefer=response.optInt("third_refer", 0);
    		// refer is built from the whole response, not from a nested key. activeCode and
    		// thirdRefer default to 0 when absent.
    		result.refer = LotteryPeriod.fromJson(response);
    		result.winner = UserInfo.parse(winnerObj);
    		result.mine = OrderInfo.fromJson(myObj);
    		return result;
    	}
        return null;

    }
}
