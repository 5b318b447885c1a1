/*
 * Singleton client for the lottery endpoints. Each request method builds a URL from a static
 * endpoint plus a "p" query parameter from DeviceInfo, runs a GetJsonTask or PostJsonTask, and
 * reports through one Callback method. The endpoints are computed from ApiUrls.baseUrl at class
 * load, so updateUrls must run after the base URL changes. Parsing goes to LotteryInfo,
 * ResultHistory and WinnerInfo, except bet amounts, which are read inline.
 */
package com.bralazo.lottery;

import android.content.Context;
import android.net.Uri;

import com.api.cache.http.GetJsonTask;
import com.api.cache.http.JsonCallback;
import com.api.cache.http.PostJsonTask;
import com.bralazo.ApiUrls;
import com.bralazo.util.DeviceInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsInit {
    /**
     * The instance has no fields; the only shared state is the static URLs.
     */
    private static StatsInit instance = new StatsInit();
    private static String baseUrl = ApiUrls.baseUrl;
    private static String freshUrl = baseUrl + "/api/v1/lottery/fresh/";
    private static String betFreshUrl = baseUrl + "/api/v1/lottery/bet/fresh/";
    private static String historyRevealUrl = baseUrl + "/api/v1/lottery/history/reveal/";
    private static String historyWinnerUrl = baseUrl + "/api/v1/lottery/history/winner/";
    private static String betUrl = baseUrl + "/api/v1/lottery/bet/";

    /**
     * Requests already started keep the URL they were built with.
     */
    public static void updateUrls() {
        baseUrl = ApiUrls.baseUrl;
        freshUrl = baseUrl + "/api/v1/lottery/fresh/";
        betFreshUrl = baseUrl + "/api/v1/lottery/bet/fresh/";
        historyRevealUrl = baseUrl + "/api/v1/lottery/history/reveal/";
        historyWinnerUrl = baseUrl + "/api/v1/lottery/history/winner/";
        betUrl = baseUrl + "/api/v1/lottery/bet/";
    }

    /**
     * Each request method reports through one of these; onLoginStatusChanged is driven only by
     * placeBet.
     */
    public interface Callback{
        public void onLoginStatusChanged(boolean isLogin);
        public void onUserBetsLoaded(long[] userBets);

        public void onLotteryInfoLoaded(LotteryInfo lotteryInfo);

        public void showHistory(ResultHistory resultHistory);

        public void showLastWinner(WinnerInfo winnerInfo, List<WinnerInfo> info);
    }



    public static StatsInit getInstance(){
        return instance;
    }

    public void fetchInfo(Context context,final Callback callback){
        String url = Uri.parse(freshUrl).buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, true, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject jsonObject) {
                // The callback must be non-null here, and a null response arrives as a null
                // LotteryInfo.
                callback.onLotteryInfoLoaded(LotteryInfo.parse(jsonObject));
            }


        }).execute();
    }

    public void fetchBets(Context context,final Callback callback){
        String url = Uri.parse(betFreshUrl).buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, true, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject jsonObject) {
            	JSONObject bet = null;
            	if(jsonObject != null){
            		bet = jsonObject.optJSONObject("bet");
            	}
            	// Always six slots, left at 0 for a null response, a missing "bet" object or
            	// missing keys.
            	long[] userBets = new long[6];
            	if(bet!=null){
            		userBets[0] = bet.optLong("0");
            		userBets[1] = bet.optLong("1");
            		userBets[2] = bet.optLong("2");
            		userBets[3] = bet.optLong("3");
            		userBets[4] = bet.optLong("4");
            		userBets[5] = bet.optLong("5");
            	}
            	if(callback != null){
            		callback.onUserBetsLoaded(userBets);
            	}
            }


        }).execute();
    }

    public void fetchReveal(Context context,final Callback callback){
        String url = Uri.parse(historyRevealUrl).buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, true, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject jsonObject) {
            	// A null response reaches showHistory as null.
            	if(callback!=null)
            		callback.showHistory(ResultHistory.parse(jsonObject));
            }


        }).execute();
    }

    public void fetchWinners(Context context,final Callback callback){
        String url = Uri.parse(historyWinnerUrl).buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, true, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject jsonObject) {
                JSONObject lastObject = null;
                JSONArray listObject = null;
                if(jsonObject != null){
                    lastObject = jsonObject.optJSONObject("last");
                    listObject = jsonObject.optJSONArray("list");
                }
                if(callback != null){
                    // A missing "last" gives null, while a missing "list" gives an empty list.
                    callback.showLastWinner(WinnerInfo.parse(lastObject),WinnerInfo.parseList(listObject));
                }
            }


        }).execute();
    }

    public void placeBet(Context context, int termNumber, int betIndex, int betAmount, boolean useCoin, final Callback callback){

        String url = Uri.parse(betUrl).buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        int useCoinValue = useCoin?1:0;

        // Example: term 12, index 3, amount 50 and useCoin true give
        // term_number=12&bet_index=3&bet_amount=50&use_coin=1.
        String param = String.format("term_number=%s&bet_index=%s&bet_amount=%s&use_coin=%s",termNumber,betIndex,betAmount,useCoinValue);

        new PostJsonTask(context, url, true,param, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject jsonObject) {
                    if(callback != null){
                        // Reports only whether JSON came back (non-null gives true); the body is
                        // not inspected.
                        callback.onLoginStatusChanged(jsonObject!=null);
                    }
            }


        }).execute();
    }

}
