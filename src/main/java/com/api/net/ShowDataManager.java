/*
 * Fetches lists of shown products and single product details from the show endpoints and parses
 * them into ProductItem and ProductDetail models. getTimeline and getUserShows go through
 * HttpRequester with session auth headers and record the server status in the supplied ApiResult.
 * getMyShows, getShowDetail and getShowByGidTerm build OkHttp requests themselves with X-AUTH-USER
 * and X-AUTH-TOKEN headers and unwrap the body with parseResponse. Each method returns its result
 * directly, so callers wait until the request finishes; paging methods also report page, size and
 * total to an optional PageListener. Failures are caught and logged, leaving an empty list or a
 * null detail as the return value.
 */
package com.api.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.model.detail.ProductDetail;
import com.api.model.detail.ProductItem;
import com.bralazo.ApiUrls;
import com.bralazo.util.DeviceInfo;
import com.bralazo.util.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShowDataManager {
    /**
     * Returned by getInstance; the class holds no per-instance fields.
     */
    private static ShowDataManager INSTANCE = new ShowDataManager();
    public static String myShowsUrl = ApiUrls.baseUrl + "/api/v1/my/shows";
    public static String myShowDetailUrl = ApiUrls.baseUrl + "/api/v1/my/shows/detail/";
    public static String showUrl = ApiUrls.baseUrl + "/api/v1/shows/%s";
    public static String addShowUrl = ApiUrls.baseUrl + "/api/v1/shows/%s/add";
    public static String modifyShowUrl = ApiUrls.baseUrl + "/api/v1/shows/%s/modify";
    public static String timelineUrl = ApiUrls.baseUrl + "/api/v1/shows/timeline/";
    public static String userShowsUrl = ApiUrls.baseUrl + "/api/v1/user/%s/shows";
    public static String showByIdUrl = ApiUrls.baseUrl + "/api/v1/shows/id/";

    /**
     * The URL fields are computed from ApiUrls.baseUrl when the class loads; call this after the
     * base changes so later requests use the new host.
     */
    public static void resetUrls() {
        myShowsUrl = ApiUrls.baseUrl + "/api/v1/my/shows";
        myShowDetailUrl = ApiUrls.baseUrl + "/api/v1/my/shows/detail/";
        showUrl = ApiUrls.baseUrl + "/api/v1/shows/%s";
        addShowUrl = ApiUrls.baseUrl + "/api/v1/shows/%s/add";
        modifyShowUrl = ApiUrls.baseUrl + "/api/v1/shows/%s/modify";
        timelineUrl = ApiUrls.baseUrl + "/api/v1/shows/timeline/";
        userShowsUrl = ApiUrls.baseUrl + "/api/v1/user/%s/shows";
        showByIdUrl = ApiUrls.baseUrl + "/api/v1/shows/id/";
    }

    public static ShowDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the "data" object only when the body parses to a JSON object with status 0; e.g.
     * {"status":0,"data":{"page":1}} yields {"page":1}, while a missing status reads as -1 and
     * yields null.
     */
    private JSONObject parseResponse(String result) {
        JSONObject object = null;
        JSONTokener tokener = new JSONTokener(result);
        try {
            // A body whose top-level value is an array or a string makes this cast throw, and the
            // generic catch turns that into a null return.
            object = (JSONObject)tokener.nextValue();
            if (object != null) {
                int status = object.optInt("status", -1);
                if (status == 0) {
                    return object.optJSONObject("data");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return null;
    }

    public List<ProductItem> getTimeline(Context context, long gid, long lastTimestamp, ApiService.ApiResult result) {
        List<ProductItem> list = new ArrayList<>();
        Uri uri = Uri.parse(timelineUrl);
        Uri.Builder builder = uri.buildUpon();
        if (gid > 0) {
            builder.appendQueryParameter("gid", String.valueOf(gid));
        }
        // start_ts is always 0, while gid and max_ts are added only when positive, so gid 0 and
        // lastTimestamp 1500 give ?start_ts=0&max_ts=1500.
        builder.appendQueryParameter("start_ts", String.valueOf(0));
        if (lastTimestamp > 0) {
            builder.appendQueryParameter("max_ts", String.valueOf(lastTimestamp));
        }
        uri = builder.build();
        String url = uri.toString();

        JSONObject object = null;
        try {
            Credentials session = UserManager.getSession(context);
            if (session != null) {
                Map<String, String> authHeaders = ApiService.authHeaders(session.getUser(), session.getToken());
                // result.response is passed to HttpRequester so the caller can inspect it
                // alongside result.status.
                object = HttpRequester.getJson(url, authHeaders, result.response);
            } else {
                object = HttpRequester.getJson(url, (Map<String, String>) null, result.response);
            }

            // getInt throws if status is missing, which skips parsing and leaves the list empty;
            // data.list is read only when isSuccess accepts the status.
            result.status = object.getInt("status");
            if (result.isSuccess()) {
                JSONObject data = object.optJSONObject("data");
                if (data != null) {
                    JSONArray array = data.optJSONArray("list");
                    list = ProductItem.listFromJson(array);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<ProductItem> getUserShows(Context context, String userId, int index, ApiClient.PageListener listener, ApiService.ApiResult result) {
        List<ProductItem> list = new ArrayList<>();
        // userId fills the %s slot and page carries the index, e.g. user "u1" at index 2 gives
        // .../user/u1/shows?page=2.
        Uri uri = Uri.parse(String.format(userShowsUrl, userId));
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("page", String.valueOf(index));
        uri = builder.build();
        String url = uri.toString();

        JSONObject object = null;
        try {
            Credentials session = UserManager.getSession(context);
            if (session != null) {
                Map<String, String> authHeaders = ApiService.authHeaders(session.getUser(), session.getToken());
                object = HttpRequester.getJson(url, authHeaders, result.response);
            } else {
                object = HttpRequester.getJson(url, (Map<String, String>) null, result.response);
            }

            result.status = object.getInt("status");
            if (result.isSuccess()) {
                JSONObject data = object.optJSONObject("data");
                if (data != null) {
                    JSONArray array = data.optJSONArray("list");
                    list = ProductItem.listFromJson(array);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty result is reported as page 0 with no items
        if (listener != null) {
            // For a list of 5 items at index 2 this reports (2, 5, 5): size and total are both the
            // list length, since no paging counts are read from this response.
            listener.onPageLoaded(list == null || list.isEmpty() ? 0 : index, list == null || list.isEmpty() ? 0 : list.size(), list == null || list.isEmpty() ? 0 : list.size());
        }
        return list;
    }

    public List<ProductItem> getMyShows(int index, Credentials authToken, ApiClient.PageListener listener) {
        List<ProductItem> list = new ArrayList<>();
        // A new OkHttpClient is created per call, and execute below blocks the calling thread
        // until the response arrives.
        OkHttpClient client = new OkHttpClient();
        String q = null;
        Uri uri = Uri.parse(myShowsUrl);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("page", String.valueOf(index));
        builder.appendQueryParameter("p", DeviceInfo.getInfo());
        q = builder.build().toString();
        Request.Builder requestBuilder = new Request.Builder().url(q);
        // Each header is added only when its value is non-empty, so a session with a user but no
        // token sends just X-AUTH-USER.
        if (authToken != null) {
            if (!TextUtils.isEmpty(authToken.getUser())) {
                requestBuilder.addHeader("X-AUTH-USER", authToken.getUser());
            }
            if (!TextUtils.isEmpty(authToken.getToken())) {
                requestBuilder.addHeader("X-AUTH-TOKEN", authToken.getToken());
            }
        }
        Request request = requestBuilder.build();
        try {
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            JSONObject object = parseResponse(result);
            // page, size and total_count come from the unwrapped data object, and missing values
            // reach the listener as 0; the listener is skipped when parseResponse returns null.
            if (object != null) {
                int page = object.optInt("page");
                int size = object.optInt("size");
                int total = object.optInt("total_count");
                if (listener != null) {
                    listener.onPageLoaded(page, size, total);
                }
            }
            // Items are read from the same data object; if any step in the try fails, the initial
            // empty list is returned.
            list = ProductItem.listFromJson(object.optJSONArray("list"));
        } catch (IOException e) {
            Logger.debug("ShowDataManager", e.toString());
        } catch (Exception e) {
            Logger.debug("ShowDataManager", e.toString());
        }
        return list;
    }

    public ProductDetail getShowDetail(Credentials authToken, long gid) {
        ProductDetail detail = null;
        OkHttpClient client = new OkHttpClient();
        String q = null;
        // gid fills the %s slot of showUrl, e.g. 42 gives .../shows/42 followed by the p
        // parameter.
        Uri uri = Uri.parse(String.format(showUrl, gid));
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("p", DeviceInfo.getInfo());
        q = builder.build().toString();
        Request.Builder requestBuilder = new Request.Builder().url(q);
        if (authToken != null) {
            if (!TextUtils.isEmpty(authToken.getUser())) {
                requestBuilder.addHeader("X-AUTH-USER", authToken.getUser());
            }
            if (!TextUtils.isEmpty(authToken.getToken())) {
                requestBuilder.addHeader("X-AUTH-TOKEN", authToken.getToken());
            }
        }
        Request request = requestBuilder.build();
        try {
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            JSONObject object = parseResponse(result);
            if (object != null) {
                // detail remains null when the status is not 0 or the body fails to parse, and the
                // method returns that null.
                detail = ProductDetail.fromJson(object);
            }
        } catch (IOException e) {
            Logger.debug("ShowDataManager", e.toString());
        } catch (Exception e) {
            Logger.debug("ShowDataManager", e.toString());
        }
        return detail;
    }

    public ProductDetail getShowByGidTerm(Credentials authToken, long gid, long term) {
        ProductDetail detail = null;
        OkHttpClient client = new OkHttpClient();
        String q = null;
        // Unlike getShowDetail, the show is identified by gid and term query parameters on a fixed
        // path instead of a path segment.
        Uri uri = Uri.parse(myShowDetailUrl);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("gid", String.valueOf(gid));
        builder.appendQueryParameter("term", String.valueOf(term));
        builder.appendQueryParameter("p", DeviceInfo.getInfo());
        q = builder.build().toString();
        Request.Builder requestBuilder = new Request.Builder().url(q);
        if (authToken != null) {
            if (!TextUtils.isEmpty(authToken.getUser())) {
                requestBuilder.addHeader("X-AUTH-USER", authToken.getUser());
            }
            if (!TextUtils.isEmpty(authToken.getToken())) {
                requestBuilder.addHeader("X-AUTH-TOKEN", authToken.getToken());
            }
        }
        Request request = requestBuilder.build();
        try {
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            // Same unwrapping as getShowDetail: only a status-0 body with a data object produces a
            // ProductDetail.
            JSONObject object = parseResponse(result);
            if (object != null) {
                detail = ProductDetail.fromJson(object);
            }
        } catch (IOException e) {
            Logger.debug("ShowDataManager", e.toString());
        } catch (Exception e) {
            Logger.debug("ShowDataManager", e.toString());
        }
        return detail;
    }
}
