/*
 * Builds hot-sale request URLs and runs asynchronous GET or POST tasks, turning each JSON result
 * into HotSaleItem objects or plain numbers for a caller-supplied callback. Each URL is a fixed
 * path on the shared base URL with the device-info value appended as the "p" query parameter, and
 * the list calls also add "page". Callbacks fire from the task's onResult. A null response still
 * triggers the callback with defaults (an empty list and page 0, a null item, or order id 0 and
 * status 0), so callers must read those values as "no data". Callers reach the methods through the
 * single shared instance.
 */
package com.api.hotsale;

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

public class HotSaleApi {

    /**
     * These static finals are fixed when the class loads, so a later change to ApiUrls.baseUrl
     * never reaches this file's URLs, unlike ConfigManager's URLs, which refreshUrls rebuilds.
     */
    private static final String instance = ApiUrls.baseUrl;
    private static final String hotSaleListUrl = instance + "/api/v1/hotsale/activitys/hot/";
    private static final String activityDetailUrl = instance + "/api/v1/hotsale/activity/detail/";
    private static final String payUrl = instance + "/api/v1/hotsale/pay/";
    private static final String recordListUrl = instance + "/api/v1/hotsale/activitys/record/";

    /**
     * Created eagerly; getInstance always returns this same object and never null.
     */
    private static HotSaleApi instance2 = new HotSaleApi();

    public static HotSaleApi getInstance() {
        return instance2;
    }

    public interface ListCallback {
        void onHotSaleListLoadComplete(int code, int page, List<HotSaleItem> itemList);
    }

    /**
     * The page size is fixed at 20, so page=2 becomes "...?page=2&size=20&p=..." and, if the
     * server counts pages from 0, asks for items 40 to 59.
     */
    public void loadHotSaleList(Context context, int page, ListCallback callback) {
        String url = Uri.parse(hotSaleListUrl)
                .buildUpon()
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("size", "20")
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, new JsonCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                // Defaults used when the task delivers null: parseList(null) yields an empty list
                // and the page reported is 0.
                JSONArray list = null;
                int current_page = 0;
                if (jsonObject != null) {
                    list = jsonObject.optJSONArray("list");
                    current_page = jsonObject.optInt("page");
                }

                if (callback != null) {
                    // The code argument is always 0 whatever the outcome, and the page passed on
                    // is the one the server echoes, not the one requested.
                    callback.onHotSaleListLoadComplete(0, current_page, HotSaleItem.parseList(list));
                }
            }
        }).execute();
    }

    /**
     * The first page is index 0.
     */
    public void loadFirstHotSaleList(Context context, ListCallback callback) {
        loadHotSaleList(context, 0, callback);
    }

    public interface DetailCallback {
        void onDetailLoaded(HotSaleItem item);
    }

    public void loadActivityDetail(Context context, int gid, DetailCallback callback) {
        String url = Uri.parse(activityDetailUrl)
                .buildUpon()
                .appendPath(String.format("%s", gid))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, new JsonCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(JSONObject jsonObject) {

                if (callback != null) {
                    // parse returns null when jsonObject is null, so onDetailLoaded can receive
                    // null.
                    callback.onDetailLoaded(HotSaleItem.parse(jsonObject));
                }
            }
        }).execute();
    }

    public interface PayCallback {
        void onPayResult(long orderId, int code);
    }

    /**
     * Sends a POST with an empty body; hs_id goes in the path the same way gid does in
     * loadActivityDetail.
     */
    public void payForActivity(Context context, int hs_id, PayCallback callback) {
        String url = Uri.parse(payUrl)
                .buildUpon()
                .appendPath(String.format("%s", hs_id))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new PostJsonTask(context, url, "", new JsonCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                // When no response arrives, onPayResult receives (0, 0).
                int orderStatus = 0;
                long orderId = 0;
                if (jsonObject != null) {
                    orderId = jsonObject.optLong("order_id");
                    orderStatus = jsonObject.optInt("order_status");
                }
                if (callback != null) {
                    callback.onPayResult(orderId, orderStatus);
                }
            }
        }).execute();


    }


    /**
     * No "size" parameter is sent here, so the page size is whatever the server uses by default;
     * the result reuses ListCallback and its code is always 0.
     */
    public void loadRecordList(Context context, int page, ListCallback callback) {
        String url = Uri.parse(recordListUrl)
                .buildUpon()
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, new JsonCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                JSONArray list = null;
                int current_page = 0;
                if (jsonObject != null) {
                    list = jsonObject.optJSONArray("list");
                    current_page = jsonObject.optInt("page");
                }

                if (callback != null) {
                    callback.onHotSaleListLoadComplete(0, current_page, HotSaleItem.parseList(list));
                }
            }
        }).execute();
    }
}
