/*
 * Maps winner JSON to WinnerInfo objects. parse converts one object and returns null for null
 * input, and parseList applies it to each element of an array.
 */
package com.bralazo.lottery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WinnerInfo {

    public String uid;
    public String nickName;	//昵称
    public String avatarId;	//头像ID
    public int level;		//等级
    public String levelName; //等级称号
    public String levelIcon;	//等级标识
    public long winAmount;	//开奖金额
    /**
     * Kept as the raw string from JSON, not parsed into a time value.
     */
    public String time;

    public static WinnerInfo parse(JSONObject jsonObject){
        if(jsonObject==null){
            return null;
        }

        WinnerInfo winnerInfo = new WinnerInfo();

        String uid = jsonObject.optString("uid");// 用户ID
        String nick_name = jsonObject.optString("nick_name");// 昵称
        String avatar_id = jsonObject.optString("avatar_id");// 头像ID
        // Missing keys do not throw; numeric fields default to 0.
        int level = jsonObject.optInt("level"); // 等级
        String level_name = jsonObject.optString("level_name"); // 等级称号
        String level_icon = jsonObject.optString("level_icon");// 等级标识
        long win_amount = jsonObject.optLong("win_amount"); //获奖金额
        String time = jsonObject.optString("time"); //获奖时间

        winnerInfo.uid = uid;
        winnerInfo.nickName = nick_name;
        winnerInfo.avatarId = avatar_id;
        winnerInfo.level = level;
        winnerInfo.levelName = level_name;
        winnerInfo.levelIcon = level_icon;
        winnerInfo.winAmount = win_amount;
        winnerInfo.time = time;


        return winnerInfo;
    }


    /**
     * Never returns null. A null array gives an empty list, and elements that are not objects are
     * skipped because optJSONObject returns null and parse then returns null.
     */
    public static List<WinnerInfo> parseList(JSONArray jsonArray){

        List<WinnerInfo> listWinnerInfo = new ArrayList<WinnerInfo>();

        if(jsonArray==null){
            return listWinnerInfo;
        }

        int len = jsonArray.length();

        for(int i =0;i<len;i++){
            JSONObject item = jsonArray.optJSONObject(i);
            WinnerInfo one = parse(item);
            if(one != null){
                listWinnerInfo.add(one);
            }
        }


        return listWinnerInfo;
    }



}
