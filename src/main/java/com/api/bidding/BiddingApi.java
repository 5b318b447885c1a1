package com.api.bidding;

import android.content.Context;
import android.net.Uri;

import com.api.cache.http.GetJsonTask;
import com.api.cache.http.JsonCallback;
import com.api.cache.http.PostJsonTask;
import com.bralazo.ApiUrls;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.Bidding.model.BiddingSummary;
import com.bralazo.Bidding.model.BiddingTermInfo;
import com.bralazo.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiddingApi {

    public static BiddingApi getInstance() {
        return instance;
    }

    public interface LiteListCallback {
        void onBiddingLiteListLoadComplete(int scence, int page, List<BiddingSummary> biddings);
    }

    private static BiddingApi instance = new BiddingApi();

    public void loadLiteList(final Context context, final LiteListCallback callback) {
        String url = Uri.parse(hotUrl).buildUpon().appendQueryParameter("p", DeviceInfo.getInfo()).build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                JSONArray listJson = null;
                if (json != null) {
                    listJson = json.optJSONArray("list");
                }
                if (callback != null) callback.onBiddingLiteListLoadComplete(0, 0, BiddingSummary.parseList(listJson));
            }
        }).execute();
    }

    public void loadOngoingList(final Context context, final int page, final LiteListCallback callback) {
        String url = Uri.parse(ongoingUrl)
                .buildUpon()
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                JSONArray listJson = null;
                int page = 0;
                if (json != null) {
                    listJson = json.optJSONArray("list");
                    page = json.optInt("page");
                }
                if (callback != null) callback.onBiddingLiteListLoadComplete(0, page, BiddingSummary.parseList(listJson));
            }
        }).execute();
    }

    public void loadPreparingList(final Context context, final int page, final LiteListCallback callback) {
        String url = Uri.parse(preparingUrl)
                .buildUpon()
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                JSONArray listJson = null;
                int page = 0;
                if (json != null) {
                    listJson = json.optJSONArray("list");
                    page = json.optInt("page");
                }
                if (callback != null) callback.onBiddingLiteListLoadComplete(1, page, BiddingSummary.parseList(listJson));
            }
        }).execute();
    }

    public interface LiteCallback {
        void onLite(BiddingSummary bidding);
    }

    public void loadPreparingLite(final Context context, final int id, final LiteCallback callback) {
        String url = Uri.parse(preparingLiteUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                if (callback != null) callback.onLite(BiddingSummary.parse(json));
            }
        }).execute();
    }

    public void loadLite(final Context context, final int id, final LiteCallback callback) {
        String url = Uri.parse(liteUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                if (callback != null) callback.onLite(BiddingSummary.parse(json));
            }
        }).execute();
    }

    public interface ActivityCallback {

        void onActivity(BiddingTermInfo info);
    }

    public void loadPreparingDetail(final Context context, final int id, final ActivityCallback callback) {
        String url = Uri.parse(preparingDetailUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                if (callback != null) callback.onActivity(BiddingTermInfo.parse(json));
            }
        }).execute();
    }

    public void loadDetail(final Context context, final int id, final ActivityCallback callback) {
        String url = Uri.parse(detailUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                if (callback != null) callback.onActivity(BiddingTermInfo.parse(json));
            }
        }).execute();
    }

    public interface IdListCallback {
        void onIdList(int page, List<String> ids);
    }

    public void loadNumbers(final Context context, final int id, final int page, final IdListCallback callback) {
        String url = Uri.parse(numbersUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("size", String.valueOf(100))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                int page = 0;
                List<String> ids = new ArrayList<String>();
                if (json != null) {
                    JSONArray idList = json.optJSONArray("list");
                    page = json.optInt("page");
                    if (idList != null) {
                        for (int i = 0; i < idList.length(); i++) {
                            ids.add(idList.optString(i));
                        }
                    }
                }
                if (callback != null) callback.onIdList(page, ids);
            }
        }).execute();
    }

    public interface RecordListCallback {

        void onRecordList(int scene, int page, List<BiddingRecord> records);
    }

    public void loadRevealed(final Context context, final int id, final int page, final RecordListCallback callback) {
        String url = Uri.parse(revealedUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                JSONArray listJson = null;
                int page = 0;
                if (json != null) {
                    listJson = json.optJSONArray("list");
                    page = json.optInt("page");
                }
                if (callback != null) callback.onRecordList(0, page, BiddingRecord.parseList(listJson));
            }
        }).execute();
    }

    public void loadAllRecords(final Context context, int page, RecordListCallback callback) {
        loadRecords(context, 0, "all", page, callback);
    }

    public void loadOngoingRecords(final Context context, int page, RecordListCallback callback) {
        loadRecords(context, 1, "ongoing", page, callback);
    }

    public void loadAnnouncedRecords(final Context context, int page, RecordListCallback callback) {
        loadRecords(context, 2, "announced", page, callback);
    }

    public void loadRecords(final Context context, final int scence, String path, final int page, final RecordListCallback callback) {
        String url = Uri.parse(recordUrl)
                .buildUpon()
                .appendPath(path)
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                JSONArray listJson = null;
                int page = 0;
                if (json != null) {
                    listJson = json.optJSONArray("list");
                    page = json.optInt("page");
                }
                if (callback != null) callback.onRecordList(scence, page, BiddingRecord.parseList(listJson));
            }
        }).execute();
    }

    public interface WinListCallback {
        void onWinList(int page, List<BiddingRecord> records);
    }

    public void loadWinRecords(final Context context, int page, final WinListCallback callback) {
        String url = Uri.parse(recordUrl)
                .buildUpon()
                .appendPath("win")
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        new GetJsonTask(context, url, new JsonCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                JSONArray listJson = null;
                int page = 0;
                if (json != null) {
                    listJson = json.optJSONArray("list");
                    page = json.optInt("page");
                }
                if (callback != null) callback.onWinList(page, BiddingRecord.parseList(listJson));
            }
        }).execute();
    }

    public interface CountCallback {
        void onResult(int count, String msg);
    }

    public void payNumber(final Context context, final int id, final int num, final CountCallback callback) {
        String url = Uri.parse(payUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("num", String.valueOf(num));

        new PostJsonTask(context, url, String.format("{\"num\":%s}", num), new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                int count = 0;
                String msg = "";
                if (json != null) {
                    count = json.optInt("num_count");
                    msg = json.optString("msg");
                }
                if (callback != null) callback.onResult(count, msg);
            }
        }).execute(new Void[0]);
    }

    public void payNumberRange(final Context context, final int id, final int beginNum, final int endNum, final CountCallback callback) {
        String url = Uri.parse(payUrl)
                .buildUpon()
                .appendPath(String.format("%s", id))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("num_range", String.format("[%s,%s]", beginNum, endNum));

        new PostJsonTask(context, url, String.format("{\"num_range\":[%s,%s]}", beginNum, endNum), new JsonCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(JSONObject json) {
                int count = 0;
                String msg = "";
                if (json != null) {
                    count = json.optInt("num_count");
                    msg = json.optString("msg");
                }
                if (callback != null) callback.onResult(count, msg);
            }
        }).execute(new Void[0]);
    }

    private static final String host = ApiUrls.baseUrl;
    private static final String hotUrl = host + "/api/v1/bidding/activitys/hot/";
    private static final String ongoingUrl = host + "/api/v1/bidding/activitys/ongoing/";
    private static final String preparingUrl = host + "/api/v1/bidding/activitys/preparing/";
    private static final String preparingLiteUrl = host + "/api/v1/bidding/activity/preparing/lite/";
    private static final String liteUrl = host + "/api/v1/bidding/activity/lite/";
    private static final String preparingDetailUrl = host + "/api/v1/bidding/activity/preparing/detail/";
    private static final String detailUrl = host + "/api/v1/bidding/activity/detail/";
    private static final String revealedUrl = host + "/api/v1/bidding/activitys/revealed/";
    private static final String recordUrl = host + "/api/v1/bidding/activitys/record/";
    private static final String payUrl = host + "/api/v1/bidding/pay/";
    private static final String numbersUrl = host + "/api/v1/bidding/activity/numbers";
}
