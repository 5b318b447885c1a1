/*
 * Turns a result-history object into the last_bigbang string and a list of integers from "list".
 * Null input gives null, and a missing array gives an empty list.
 */
package com.bralazo.lottery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultHistory {
    public String lastBigbang;
    /**
     * Package-private, so only code in com.bralazo.lottery can read it.
     */
    List<Integer> numbers;

    public static ResultHistory parse(JSONObject jsonObject){
        if(jsonObject==null){
            return null;
        }

        ResultHistory resultHistory = new ResultHistory();

        String lastBigbang = null;
        JSONArray list = null;

        String last_bigbang = jsonObject.optString("last_bigbang");

        lastBigbang = last_bigbang;

        list = jsonObject.optJSONArray("list");

        List<Integer> resNumbers = new ArrayList<Integer>();
        if(list != null&&list.length()>0){

            int len = list.length();

            for(int i = 0;i<len;i++){
                // optInt gives 0 for entries that are not numbers, and the boxed value is never
                // null, so every entry is added, with non-numbers added as 0.
                Integer obj = list.optInt(i);
                if(obj != null){
                    resNumbers.add(obj);
                }
            }
        }

        resultHistory.lastBigbang = lastBigbang;
        resultHistory.numbers = resNumbers;

        return resultHistory;

    }
}
