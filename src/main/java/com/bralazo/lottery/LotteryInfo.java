/*
 * Builds a LotteryInfo from a lottery status JSON object, or returns null for null input.
 * Top-level keys give the term, status and remaining seconds. The optional "my" object gives the
 * user's award, coin, credit and two risk flags, and its optional "part" object gives six amounts
 * keyed "0" to "5". Missing keys leave fields at 0 or false, the defaults of the opt getters.
 */
package com.bralazo.lottery;

import org.json.JSONObject;

public class LotteryInfo {
	public int termNumber;
	public int status;
	public long remainSeconds;
	public int winIndex;

	public long award;
	public long coin;
	public long credit;

	public boolean singleRisk;
	public boolean todayRisk;

	public long betPart0;
	public long betPart1;
	public long betPart2;
	public long betPart3;
	public long betPart4;
	public long betPart5;


	public static LotteryInfo parse(JSONObject jsonObject){
        if(jsonObject==null){
            return null;
        }

        LotteryInfo lotteryInfo = new LotteryInfo();

        int term_number = jsonObject.optInt("term_number");
        int status = jsonObject.optInt("status");
        // Read as an int and then widened, so values are limited to int range.
        int remain_ts = jsonObject.optInt("remain_ts");

        lotteryInfo.termNumber = term_number;
        lotteryInfo.status = status;
        lotteryInfo.remainSeconds = remain_ts;

        // win_index is only read for status 4
        if(4==status){
        	int win_index = jsonObject.optInt("win_index");
        	// For any other status winIndex stays 0, which cannot be told apart from index 0, so
        	// check status first.
        	lotteryInfo.winIndex = win_index;
        }

        JSONObject myObject = jsonObject.optJSONObject("my");
        if(myObject != null){
        	long award = myObject.optLong("award");
        	long coin = myObject.optLong("coin");
        	long credit = myObject.optLong("credit");
        	boolean single_risk = myObject.optBoolean("single_risk");
        	boolean today_risk = myObject.optBoolean("today_risk");

        	lotteryInfo.award = award;
        	lotteryInfo.coin = coin;
        	lotteryInfo.credit = credit;
        	lotteryInfo.singleRisk = single_risk;
        	lotteryInfo.todayRisk = today_risk;

        	JSONObject partObject = myObject.optJSONObject("part");
        	if(partObject != null){
        		long part0 = partObject.optLong("0");
        		long part1 = partObject.optLong("1");
        		long part2 = partObject.optLong("2");
        		long part3 = partObject.optLong("3");
        		long part4 = partObject.optLong("4");
        		long part5 = partObject.optLong("5");
        		lotteryInfo.betPart0 = part0;
        		lotteryInfo.betPart1 = part1;
        		lotteryInfo.betPart2 = part2;
        		lotteryInfo.betPart3 = part3;
        		lotteryInfo.betPart4 = part4;
        		lotteryInfo.betPart5 = part5;
			}

        }

        return lotteryInfo;
	}
	
}
