/*
 * Wraps each backend endpoint in one blocking HTTP GET that returns model objects, Bundles or
 * lists. Most methods build a URL with Uri.Builder, add the device query parameter "p" and the
 * auth headers, run the call synchronously through a new OkHttpClient, and unwrap the {"status",
 * "data"} envelope via parseResponse. Detail requests go through requestBundle, parseBundle and
 * parseGoodsBundle, which flatten the JSON into Bundle keys. Paged requests report page, size and
 * total through PageListener after the call, whether it succeeded or not. Failures are caught
 * inside each method and turn into null, empty or default results instead of exceptions.
 */
package com.api.net;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.api.cache.ExpiringCache;
import com.api.model.AccountRecord;
import com.api.model.BannerItem;
import com.api.model.Credentials;
import com.api.model.Lottery;
import com.api.model.LotteryItem;
import com.api.model.LotteryResult;
import com.api.model.CalcResult;
import com.api.model.Product;
import com.api.model.RecordInfo;
import com.api.model.ScrollMessage;
import com.api.model.ShippingAddress;
import com.api.model.UserInfo;
import com.api.model.UserManager;
import com.crash.report.ErrorReporter;
import com.bralazo.ApiUrls;
import com.bralazo.Main.LuckyListFragment;
import com.bralazo.user.UserBuyHistoryActivity;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DeviceInfo;
import com.bralazo.util.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stateless per request except for the shared fields below. Every public fetch method blocks the
 * calling thread until the response body has been read.
 */
public class ApiClient {
    /**
     * Eagerly created single instance, so every caller of getInstance shares the fields below.
     */
    private static ApiClient instance = new ApiClient();

    /**
     * Read only by the time-window check in fetchListFromUrl and never assigned in this class, so
     * it stays 0.
     */
    private long lastFetchTime = 0;
    /**
     * Handed out by reference through getCachedItems, so callers see and can change the same list.
     */
    private List<LotteryItem> cachedItems = new ArrayList<>();
    private long lastSyncTime = 0;

    /**
     * Always returns the same object, created when the class loads.
     */
    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Returns the "data" object only when the envelope's "status" is 0. A missing status defaults
     * to -1, and malformed JSON ends in a caught exception, so both cases give null. Callers treat
     * null as a failed request.
     */
    private JSONObject parseResponse(String response) {
        /**
         * {"status":0, "data":{}}
         */
        JSONTokener tokener = new JSONTokener(response);
        JSONObject data = null;
        try {
            // A top-level JSON array or string makes this cast throw ClassCastException, which the
            // generic catch below swallows, so the result is null.
            JSONObject obj = (JSONObject) tokener.nextValue();
            // For example, {"status":0,"data":{"page":1}} yields {"page":1}, while
            // {"status":2,"data":{...}} yields null even when data is present.
            if (obj != null && 0 == obj.optInt("status", -1)) {
                data = obj.optJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Same as fetchListWithState but without a result holder. The category's paging state is still
     * updated.
     */
    public List<LotteryItem> fetchList(Credentials user, LuckyListFragment.ShopCategory category) {
        return fetchListFromUrl(ApiUrls.activitiesUrl, user, category, null);
    }

    /**
     * The result holder is filled only when the request completes without an IOException.
     */
    public List<LotteryItem> fetchListWithState(Credentials user, LuckyListFragment.ShopCategory category, ApiService.ApiResult result) {
        return fetchListFromUrl(ApiUrls.activitiesUrl, user, category, result);
    }

    /**
     * Requests the next page for a category and merges it into category.items. Page numbers are
     * zero-based on the client and sent one higher, so category.page 0 requests page=1. The page
     * number returned by the server is then stored back, and the next call asks for the page after
     * it.
     */
    public List<LotteryItem> fetchListFromUrl(String url, Credentials user, LuckyListFragment.ShopCategory category, ApiService.ApiResult result) {
        List<LotteryItem> items = null;
        long current = System.currentTimeMillis();
        if (current - lastFetchTime <= 120000) {
        }

        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(url);
        // Every URL built in this class carries the "p" value from DeviceInfo.getInfo() alongside
        // the endpoint's own parameters.
        uri = uri.buildUpon()
                .appendQueryParameter("page", String.valueOf(category.page + 1))
                .appendQueryParameter("sort_id", String.valueOf(category.type))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        // With null credentials no auth headers are added and the list is requested anonymously.
        applyAuthHeaders(user, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();

            // A null envelope leaves category untouched and items null. The holder below is still
            // marked with status 0 and null data.
            JSONObject obj = parseResponse(content);
            if (obj != null) {
                int page = obj.optInt("page");
                int count = obj.optInt("total_count");
                items = LotteryItem.parseList(obj);
                // A fresh load, with page 0, replaces the list. Later pages are appended, so calls
                // must go in page order to keep the list consistent.
                if (category.page == 0) {
                    category.items.clear();
                }
                category.items.addAll(items);
                // For example, the server answers page 1 with total_count 57. category.page
                // becomes 1 and pageCount 57, so the next call sends page=2.
                category.page = page;
                category.pageCount = count;
            }

            // Set after the merge, so a caller that reads result.data sees the same items already
            // added to category.items.
            if (result != null) {
                result.data = items;
                result.status = 0;
            }
        } catch (IOException e) {
            ErrorReporter.report(e, "");
        }

        return items;
    }

    /**
     * Returns null when the request fails or the envelope status is not 0. Like fetchListFromUrl,
     * it sends pageNumber + 1, so pageNumber 0 asks for page=1.
     */
    public List<Product> fetchRecords(Credentials user, int pageSize, int pageNumber) {
        List<Product> items = null;
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(ApiUrls.pkUrl);
        // pageSize goes out unchanged as "size". The server decides how it treats zero or negative
        // values.
        uri = uri.buildUpon()
                .appendQueryParameter("page", String.valueOf(pageNumber + 1))
                .appendQueryParameter("size", String.valueOf(pageSize))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(user, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject obj = parseResponse(content);
            if (obj != null) {
                items = (Product.parseList(obj));
            }
        } catch (IOException e) {
            ErrorReporter.report(e, "");
        }

        return items;
    }

    /**
     * The status argument is sent as the page number. The status query parameter is always the
     * literal 6.
     */
    public List<LotteryItem> fetchStatusList(Credentials user, int status, PageListener l) {
        // On failure the requested page is reported back to the listener
        int page = status, size = 0, total = 0;
        List<LotteryItem> items = null;
        OkHttpClient client = new OkHttpClient();
        // Unlike fetchListFromUrl, the page value is sent as given, without adding one.
        Uri uri = Uri.parse(ApiUrls.activitiesUrl)
                .buildUpon()
                .appendQueryParameter("status", String.valueOf(6))
                .appendQueryParameter("page", String.valueOf(status))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(user, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject obj = parseResponse(content);
            if (obj != null) {
                page = obj.optInt("page");
                size = obj.optInt("size");
                total = obj.optInt("total_count");
                items = LotteryItem.parseList(obj);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, "");
        }

        // The listener fires after the try block whether or not the request succeeded. On failure
        // it gets the requested page with size and total of 0.
        if (l != null) {
            l.onPageLoaded(page, size, total);
        }

        return items;
    }

    /**
     * Returns the live field rather than a copy.
     */
    public List<LotteryItem> getCachedItems() {
        return this.cachedItems;
    }

    /**
     * The path is the activity id, substituted into ApiUrls.activityDetailUrl.
     */
    public Bundle fetchBundleByPath(String path, String authUser, String authToken) {
        return requestBundle(String.format(ApiUrls.activityDetailUrl, path), authUser, authToken);
    }

    /**
     * groupId is substituted into the group-latest URL template with String.format. The result is
     * null on any failure.
     */
    public Bundle fetchBundleById(long groupId, String authUser, String authToken) {
        return requestBundle(String.format(ApiUrls.groupLatestUrl, groupId), authUser, authToken);
    }

    /**
     * Both groupId and term are substituted into the template in that order. For example, group 5
     * and term 12 fill the template's two placeholders with 5 and 12.
     */
    public Bundle fetchBundleByIdAndTerm(long groupId, long term, String authUser, String authToken) {
        return requestBundle(String.format(ApiUrls.groupTermsUrl, groupId, term), authUser, authToken);
    }

    /**
     * Shared by the three fetchBundle methods. Unlike applyAuthHeaders, each header is added only
     * when its string is non-empty, so a user without a token sends just X-AUTH-USER.
     */
    private Bundle requestBundle(String url, String authUser, String authToken) {
        Bundle bundle = null;
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(url);
        uri = uri.buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder()
                .url(uri.toString());
        // TextUtils.isEmpty treats both null and "" as absent, so neither produces an empty
        // header.
        if (!TextUtils.isEmpty(authUser)) {
            builder.addHeader("X-AUTH-USER", authUser);
        }
        if (!TextUtils.isEmpty(authToken)) {
            builder.addHeader("X-AUTH-TOKEN", authToken);
        }
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONTokener tokener = new JSONTokener(content);
            // The envelope is checked inside parseBundle rather than parseResponse, so a non-zero
            // status can log the server's "msg" field.
            bundle = parseBundle(tokener);
            ErrorReporter.log(tokener.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Returns null for a non-zero status or a missing "data" object, and also for any exception
     * thrown while parsing, which is reported first.
     */
    private Bundle parseBundle(JSONTokener tokener) {
        Bundle bundle = null;
        try {
            JSONObject obj = (JSONObject) tokener.nextValue();
            if (obj != null) {
                if (0 == obj.optInt("status", -1)) {
                    JSONObject jsonGoods = obj.optJSONObject("data");
                    if (jsonGoods != null) {
                        bundle = parseGoodsBundle(jsonGoods);
                    }
                } else {
                    // The envelope's message is logged only for non-zero statuses. A status of 0
                    // without data stays silent and still returns null.
                    String errMsg = obj.optString("msg");
                    ErrorReporter.log(errMsg);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, "");
        }

        return bundle;
    }

    /**
     * Copies the activity JSON into flat Bundle keys. Nested goods fields are lifted to the top
     * level, and the status-specific "revealing" or "revealed" sections add their own keys. Only
     * JSONException is caught here. Other exceptions reach parseBundle, which reports them and
     * returns null.
     */
    private Bundle parseGoodsBundle(JSONObject jsonGoods) {
        Bundle bundle = null;
        if (jsonGoods != null) {
            try {
                // The Bundle is created before any field is read. If "price" is missing, getInt
                // throws, and the caught JSONException returns this empty Bundle rather than null.
                bundle = new Bundle();
                // A missing "goods" object makes ind null. The NullPointerException on the next
                // line escapes this catch and is handled in parseBundle.
                JSONObject ind = jsonGoods.optJSONObject("goods");
                String title = ind.optString("name");
                String desc = ind.optString("desc");
                String graphics = ind.optString("graphics");
                String imgs = ind.optString("images");
                String cover = ind.optString("cover");
                String startTime = jsonGoods.optString("start_time");
                int limit = jsonGoods.optInt("buy_limit");
                int activeCode = jsonGoods.optInt("active_code");
                String id = jsonGoods.optString("id");
                int gid = jsonGoods.optInt("gid");
                int term = jsonGoods.optInt("term");
                int latestTerm = jsonGoods.optInt("latest_term");
                String latestId = jsonGoods.optString("latest_id");
                int jsonUnit = jsonGoods.optInt("unit");
                int target = jsonGoods.optInt("target_amount");
                // Price is the only required field here. Every other field uses an opt getter and
                // falls back to 0 or an empty string.
                int price = jsonGoods.getInt("price");
                int purchaseCount = jsonGoods.optInt("current_amount");
                // The display name combines term and title in the format string. For example, term
                // 12 and title "Phone" puts 12 before "Phone".
                bundle.putString("name", String.format("第%s期: %s", term, title));
                bundle.putString("desc", desc);
                bundle.putString("imgs", imgs);
                bundle.putString("graphics", graphics);
                bundle.putString("cover", cover);
                bundle.putString("id", id);
                bundle.putInt("gid", gid);
                bundle.putInt("term", term);
                bundle.putInt("latest_term", latestTerm);
                bundle.putString("latest_id", latestId);
                bundle.putInt("unit", jsonUnit);
                bundle.putInt("price", price);
                bundle.putInt("target_amount", target);
                bundle.putInt("current_amount", purchaseCount);
                bundle.putString("start_time", startTime);
                bundle.putInt("buy_limit", limit);
                bundle.putInt("active_code", activeCode);

                // The caller's own purchase appears only when the "my" object is present.
                JSONObject jsonMine = jsonGoods.optJSONObject("my");
                if (jsonMine != null) {
                    JSONArray arrNumbers = jsonMine.optJSONArray("numbers");
                    int numbers = jsonMine.optInt("num_count");
                    // Both keys are written only when the numbers array exists. Without it,
                    // myNumberCount is also absent, even if num_count was sent.
                    if (arrNumbers != null) {
                        int count = arrNumbers.length();
                        String[] strNumbers = new String[count];
                        for (int i = 0; i < count; i++) {
                            strNumbers[i] = arrNumbers.getString(i);
                        }
                        bundle.putStringArray("myNumbers", strNumbers);
                        bundle.putInt("myNumberCount", numbers);
                    }
                }

                // Status selects which section is read. 1 adds nothing, 2 reads "revealing", and 3
                // or higher reads "revealed". Values of 0 or below also add nothing.
                int status = jsonGoods.optInt("status");
                bundle.putInt("status", status);
                ExpiringCache cache = null;
                if (status == 1) {
                } else if (status == 2) {
                    // Revealing
                    JSONObject jsonRevealing = jsonGoods.optJSONObject("revealing");
                    if (jsonRevealing != null) {
                        long timeRemaining = jsonRevealing.optLong("remain_ms");
                        // A positive countdown is padded by 2000 ms. For example, remain_ms 5000
                        // is stored as 7000, while 0 or a negative value is stored unchanged.
                        if (2 == status && timeRemaining > 0) {
                            timeRemaining += 2 * 1000;
                        }
                        bundle.putLong("remain_ms", timeRemaining);
                        // The padded countdown is also stored in the shared ExpiringCache under
                        // the activity id, next to the Bundle value.
                        cache = ExpiringCache.getInstance();
                        if (cache != null) {
                            cache.put(id, timeRemaining);
                        }
                    }
                } else if (status >= 3) {
                    // Announced
                    JSONObject jsonRevealed = jsonGoods.optJSONObject("revealed");
                    if (jsonRevealed != null) {
                        String time = jsonRevealed.optString("reveal_time");
                        String luckyNumber = jsonRevealed.optString("lucky_number");
                        bundle.putString("reveal_time", time);
                        bundle.putString("lucky_number", luckyNumber);
                        JSONObject jsonWinner = jsonRevealed.optJSONObject("winner");
                        if (jsonWinner != null) {
                            String winnerId = jsonWinner.optString("uid");
                            String avatar = jsonWinner.optString("avatar");
                            String nickname = jsonWinner.optString("nick_name");
                            String ip = jsonWinner.optString("ip");
                            String ip_str = jsonWinner.optString("addr");
                            String purchaseTime = jsonWinner.optString("time");
                            int grade = jsonWinner.optInt("level");
                            String gradeIcon = jsonWinner.optString("level_icon");
                            bundle.putString("uid", winnerId);
                            bundle.putString("avatar", avatar);
                            bundle.putString("nick_name", nickname);
                            bundle.putString("ip", ip);
                            bundle.putString("addr", ip_str);
                            bundle.putString("time", purchaseTime);
                            bundle.putInt("level", grade);
                            bundle.putString("level_icon", gradeIcon);
                            // The winner's num_count is stored under the key "winner_cost", not
                            // "num_count".
                            int winnerCount = jsonWinner.optInt("num_count");
                            bundle.putInt("winner_cost", winnerCount);
                        }

                        JSONObject jsonCalc = jsonRevealed.optJSONObject("calc");
                        if (jsonCalc != null) {
                            String resultA = jsonCalc.optString("result_a");
                            String resultB = jsonCalc.optString("result_b");
                            bundle.putString("result_a", resultA);
                            bundle.putString("result_b", resultB);
                        }
                    }
                }

                // PK data is read independently of the status branches above, so it can appear
                // alongside any status.
                JSONObject jsonPK = jsonGoods.optJSONObject("pk");
                if (jsonPK != null) {
                    int pkSize = jsonPK.optInt("size");
                    JSONObject jsonOpponents = jsonPK.optJSONObject("info");
                    JSONArray jsonList = jsonPK.optJSONArray("trend");
                    bundle.putInt("size", pkSize);
                    // The opponent map and the trend array are kept as raw JSON strings for later
                    // parsing. Each is stored as null when missing.
                    bundle.putString("info", jsonOpponents != null ? jsonOpponents.toString() : null);
                    bundle.putString("trend", jsonList != null ? jsonList.toString() : null);

                    // Only the keys "0", "1" and "2" are read, giving pk_user_0 to pk_user_2. Any
                    // further opponents stay only inside the "info" string.
                    if (jsonOpponents != null) {
                        JSONObject jsonOpponent0 = jsonOpponents.optJSONObject("0");
                        if (jsonOpponent0 != null) {
                            bundle.putString("pk_user_0", jsonOpponent0.optString("uid"));
                        }
                        JSONObject jsonOpponent1 = jsonOpponents.optJSONObject("1");
                        if (jsonOpponent1 != null) {
                            bundle.putString("pk_user_1", jsonOpponent1.optString("uid"));
                        }
                        JSONObject jsonOpponent2 = jsonOpponents.optJSONObject("2");
                        if (jsonOpponent2 != null) {
                            bundle.putString("pk_user_2", jsonOpponent2.optString("uid"));
                        }
                    }
                }
            } catch (JSONException e) {
                ErrorReporter.report(e, "");
            }
        }

        return bundle;
    }

    /**
     * Returns an empty list on failure, never null from this method itself. The page is sent as
     * given, without adding one.
     */
    public List<RecordInfo> fetchRecordInfos(Credentials user, String id, int page, PageListener listener) {
        int currentPage = page, pageSize = 0, total = 0;
        List<RecordInfo> list = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        String url = String.format(ApiUrls.activityRecordsUrl, id);
        Uri uri = Uri.parse(url);
        // id is substituted into the records URL template before the query is added.
        uri = uri.buildUpon()
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(user, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject obj = parseResponse(content);
            if (obj != null) {
                currentPage = obj.optInt("page");
                pageSize = obj.optInt("size");
                total = obj.optInt("total_count");
                list = RecordInfo.fromJson(obj);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onPageLoaded(currentPage, pageSize, total);
        }

        return list;
    }

    /**
     * Starts from a new Lottery, so a failed request or a non-zero status returns that default
     * object instead of null.
     */
    public Lottery fetchDetail(Credentials user, String id) {
        // Replaced only when parseResponse returns data. Lottery.fromJson decides what the object
        // then holds.
        Lottery lottery = new Lottery();
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(String.format(ApiUrls.activityRevealedUrl, id));
        uri = uri.buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(user, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject obj = parseResponse(content);
            if (obj != null) {
                lottery = Lottery.fromJson(obj);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lottery;
    }

    /**
     * Fixes the page size at 20.
     */
    public List<Lottery> fetchLotteries(Credentials user, long groupId, int page, PageListener l) {
        return fetchLotteriesPaged(user, groupId, page, 20, l);
    }

    /**
     * Lists the lotteries of a group. The listener gets page, size and total from the response, or
     * zeros after any failure, because pageNumber starts at 0 rather than at the requested page.
     */
    public List<Lottery> fetchLotteriesPaged(Credentials user, long groupId, int page, int pageSize, PageListener l) {
        int pageNumber = 0, size = 0, total = 0;
        List<Lottery> result = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(String.format(ApiUrls.groupWinnersUrl, groupId));
        uri = uri.buildUpon()
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .appendQueryParameter("size", String.valueOf(pageSize))
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(user, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            // Parses the envelope directly instead of using parseResponse.
            JSONObject root = (JSONObject) new JSONTokener(content).nextValue();
            if (root != null) {
                // optInt without a default returns 0 when "status" is missing, so a response
                // without a status is treated as success here, unlike in parseResponse.
                if (0 == root.optInt("status")) {
                    JSONObject obj = root.getJSONObject("data");
                    ErrorReporter.debug(obj.toString());
                    pageNumber = obj.optInt("page");
                    size = obj.optInt("size");
                    total = obj.optInt("total_count");
                    JSONArray items = obj.getJSONArray("list");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject record = items.getJSONObject(i);
                        result.add(Lottery.fromJson(record));
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, "");
        }

        // The listener fires whether or not the request succeeded. Any exception while parsing the
        // list leaves only the records added before it in the result.
        if (l != null) {
            l.onPageLoaded(pageNumber, size, total);
        }

        return result;
    }

    /**
     * Reads and updates the history paging state in place. state.page + 1 is sent,
     * state.totalCount goes out as "win" and state.type as "status". On success, state.page and
     * state.loadedCount take the server's page and total_count.
     */
    public List<LotteryResult> fetchBuyHistory(UserBuyHistoryActivity.HistoryPageState state, String user, String token) {
        List<LotteryResult> items = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        // Both auth headers are added as given, with no null or empty check.
        Uri uri = Uri.parse(ApiUrls.myActivitiesUrl)
                .buildUpon()
                .appendQueryParameter("page", String.valueOf(state.page + 1))
                .appendQueryParameter("win", String.valueOf(state.totalCount))
                .appendQueryParameter("status", String.valueOf(state.type))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request request = new Request.Builder()
                .addHeader("X-AUTH-USER", user)
                .addHeader("X-AUTH-TOKEN", token)
                .url(uri.toString())
                .build();
        try {
            Response response = client.newCall(request).execute();
            String str = response.body().string();
            JSONTokener tokener = new JSONTokener(str);
            JSONObject root = (JSONObject) tokener.nextValue();
            // A non-zero or missing status returns the initial empty list without touching state.
            if (root != null && 0 == root.optInt("status", -1)) {
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    items = LotteryResult.parseList(data.optJSONArray("list"));
                    // If "page" or "total_count" is missing, the parsed items are still returned
                    // but state keeps its old values, and the log call below is skipped.
                    try {
                        int page = data.getInt("page");
                        int totalCount = data.getInt("total_count");
                        state.page = page;
                        state.loadedCount = totalCount;
                    } catch (Exception e) {
                        ErrorReporter.report(e, "");
                        return items;
                    }
                }
            }

            // Reached on success and for non-zero statuses alike, logging the tokener after
            // parsing.
            ErrorReporter.log(tokener.toString());
        } catch (Exception e) {
            ErrorReporter.report(e, "");
        }

        return items;
    }

    /**
     * The status argument is sent as the page number. groupId is substituted into the
     * user-activities template.
     */
    public List<LotteryResult> fetchMyLotteryRecords(String user, String token, int status, String groupId, PageListener listener) {
        Uri.Builder builder = Uri.parse(String.format(ApiUrls.userActivitiesUrl, groupId)).buildUpon();
        builder.appendQueryParameter("page", String.valueOf(status));
        builder.appendQueryParameter("p", DeviceInfo.getInfo());
        String url = builder.build().toString();
        return fetchResultsFromUrl(user, token, url, status, listener);
    }

    /**
     * Same request as fetchMyLotteryRecords plus win=1, which limits the list to won records.
     */
    public List<LotteryResult> fetchWonRecords(String user, String token, int status, String groupId, PageListener listener) {
        Uri.Builder builder = Uri.parse(String.format(ApiUrls.userActivitiesUrl, groupId)).buildUpon();
        builder.appendQueryParameter("win", "1");
        builder.appendQueryParameter("page", String.valueOf(status));
        builder.appendQueryParameter("p", DeviceInfo.getInfo());
        String url = builder.build().toString();
        return fetchResultsFromUrl(user, token, url, status, listener);
    }

    /**
     * Runs a prebuilt URL and unwraps the list. Each header is added only when non-null. On
     * success the listener gets the status argument as the page and the item count as the size,
     * together with the server's total_count.
     */
    public List<LotteryResult> fetchResultsFromUrl(String user, String token, String url, int status, PageListener listener) {
        int currentPage = 0, pageSize = 0, totalCount = 0;
        List<LotteryResult> items = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        // A null user or token skips that header, while an empty string is still sent.
        if (user != null) {
            requestBuilder.addHeader("X-AUTH-USER", user);
        }

        if (token != null) {
            requestBuilder.addHeader("X-AUTH-TOKEN", token);
        }

        Request request = requestBuilder.url(url).build();
        try {
            Response response = client.newCall(request).execute();
            String str = response.body().string();
            JSONTokener tokener = new JSONTokener(str);
            JSONObject root = (JSONObject) tokener.nextValue();
            if (root != null && 0 == root.optInt("status", -1)) {
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    totalCount = data.optInt("total_count");
                    items = LotteryResult.parseList(data.optJSONArray("list"));
                }
            }

            ErrorReporter.log(tokener.toString());
        } catch (Exception e) {
            ErrorReporter.report(e, "");
        }

        // Page and size are reported only when items came back. For example, 8 items with status 2
        // and total_count 30 give (2, 8, 30), and an empty page gives (0, 0, 30).
        if (listener != null) {
            if (items != null && !items.isEmpty()) {
                currentPage = status;
                pageSize = items.size();
            }

            listener.onPageLoaded(currentPage, pageSize, totalCount);
        }

        return items;
    }

    /**
     * The listener gets the server's page, size and total, or the requested page with zeros after
     * a failure. The result is an empty list unless parsing succeeds.
     */
    public List<LotteryResult> fetchWinners(String user, String token, int page, PageListener listener) {
        int pageNumber = page, size = 0, total = 0;
        List<LotteryResult> items = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(ApiUrls.myActivitiesUrl)
                .buildUpon()
                .appendQueryParameter("win", "1")
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request request = new Request.Builder()
                .addHeader("X-AUTH-USER", user)
                .addHeader("X-AUTH-TOKEN", token)
                .url(uri.toString())
                .build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject obj = parseResponse(content);
            if (obj != null) {
                pageNumber = obj.optInt("page");
                size = obj.optInt("size");
                total = obj.optInt("total_count");
                items = LotteryResult.parseList(obj.optJSONArray("list"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onPageLoaded(pageNumber, size, total);
        }

        return items;
    }

    /**
     * Delegates with fetchPage 0, so no second page parameter is added.
     */
    public List<UserInfo> fetchUserRecords(String id, String user, String token, int page, PageListener listener) {
        return fetchUserRecordsPage(id, user, token, page, 0, listener);
    }

    /**
     * Lists the caller's own records for an activity, with my=1. Both auth headers are required in
     * practice because they are added without null checks.
     */
    public List<UserInfo> fetchUserRecordsPage(String id, String user, String token, int page, int fetchPage, PageListener listener) {
        int pageNumber = page, size = 0, total = 0;
        List<UserInfo> result = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        Uri.Builder builder = Uri.parse(String.format(ApiUrls.activityRecordsUrl, id)).buildUpon();
        builder.appendQueryParameter("my", "1");
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("p", DeviceInfo.getInfo());
        if (0 != fetchPage) {
            builder.appendQueryParameter("page", String.valueOf(fetchPage));
        }
        String url = builder.build().toString();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-AUTH-USER", user)
                .addHeader("X-AUTH-TOKEN", token)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String contents = response.body().string();
            JSONObject data = parseResponse(contents);
            if (data != null) {
                pageNumber = data.optInt("page");
                size = data.optInt("size");
                total = data.optInt("total_count");
                result = UserInfo.parseList(data.optJSONArray("list"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onPageLoaded(pageNumber, size, total);
        }

        return result;
    }

    /**
     * Lists another user's records for an activity through the "other" parameter. The request
     * carries no auth headers.
     */
    public List<UserInfo> fetchOtherRecords(String id, String uid, int page, PageListener listener) {
        int currentPage = page, pageSize = 0, total = 0;
        List<UserInfo> userInfos = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(String.format(ApiUrls.activityRecordsUrl, id))
                .buildUpon()
                .appendQueryParameter("other", uid)
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        // No credentials are attached, so this works without a logged-in session.
        Request request = new Request.Builder()
                .url(uri.toString())
                .build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject data = parseResponse(content);
            if (data != null) {
                currentPage = data.optInt("page");
                pageSize = data.optInt("size");
                total = data.optInt("total_count");
                userInfos = UserInfo.parseList(data.optJSONArray("list"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onPageLoaded(currentPage, pageSize, total);
        }

        return userInfos;
    }

    /**
     * Fetches the caller's transactions with the fixed filters my=1 and type=11. Any exception,
     * not only IOException, leaves the empty list and the requested page, and the listener still
     * fires.
     */
    public List<AccountRecord> fetchTransactions(String user, String token, int page, PageListener listener) {
        int currentPage = page, pageSize = 0, total = 0;
        List<AccountRecord> list = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(ApiUrls.transactionsUrl)
                .buildUpon()
                .appendQueryParameter("my", "1")
                .appendQueryParameter("type", "11")
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request request = new Request.Builder()
                .url(uri.toString())
                .addHeader("X-AUTH-USER", user)
                .addHeader("X-AUTH-TOKEN", token)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject data = parseResponse(content);
            if (data != null) {
                currentPage = data.optInt("page");
                pageSize = data.optInt("size");
                total = data.optInt("total_count");
                list = AccountRecord.parseList(data.optJSONArray("list"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        if (listener != null) {
            listener.onPageLoaded(currentPage, pageSize, total);
        }

        return list;
    }

    /**
     * Returns null on any failure, since every exception is swallowed without being reported.
     */
    public CalcResult fetchCalcResult(Credentials user, String id) {
        CalcResult result = null;
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(String.format(ApiUrls.calcListUrl, id));
        uri = uri.buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(user, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String str = response.body().string();
            JSONObject root = parseResponse(str);
            if (root != null) {
                result = CalcResult.parse(root);
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Adds both headers only when credentials exist and returns the same builder for chaining.
     * Callers ignore the return value because the builder is changed in place.
     */
    private Request.Builder applyAuthHeaders(Credentials user, Request.Builder builder) {
        if (user != null) {
            builder.addHeader("X-AUTH-USER", user.getUser())
                    .addHeader("X-AUTH-TOKEN", user.getToken());
        }

        return builder;
    }

    /**
     * Does nothing without a stored session. Otherwise it fetches badge counters and writes them
     * to AppPreferences, then lets UserManager handle an expired token.
     */
    public void refreshTips(Context ctx) {
        Credentials credentials = UserManager.getSession(ctx);
        if (credentials != null) {
            Uri uri = Uri.parse(ApiUrls.tipsUrl);
            uri = uri.buildUpon()
                    .appendQueryParameter("p", DeviceInfo.getInfo())
                    .build();
            Request request = new Request.Builder()
                    .url(uri.toString())
                    .addHeader("X-AUTH-USER", credentials.getUser())
                    .addHeader("X-AUTH-TOKEN", credentials.getToken())
                    .build();
            OkHttpClient client = new OkHttpClient();
            ApiService.ApiResult result = new ApiService.ApiResult();
            try {
                Response response = client.newCall(request).execute();
                // The holder keeps the raw Response so that isTokenExpired can inspect it after
                // the try block.
                JSONObject obj = parseResponse(response.body().string());
                result.response.response = response;
                if (obj != null) {
                    // This reads "status" from inside the data object, with a default of 1, not
                    // the envelope status that parseResponse already required to be 0.
                    int status = obj.optInt("status", 1);
                    result.status = status;
                    JSONObject tips = obj.optJSONObject("tips");
                    if (tips != null) {
                        int tipsAward = tips.optInt("award");
                        int tipsShow = tips.optInt("available_show");
                        int verifyFail = tips.optInt("verify_fail");
                        int discovery = tips.optInt("discovery");
                        int rebate = tips.optInt("partner_reward");
                        AppPreferences.setDiscoveryTips(ctx, discovery);
                        // Counters become flags. For example, award 3 sets the win badge, and
                        // available_show 0 with verify_fail 1 still sets the show badge.
                        AppPreferences.setWinBadge(ctx, tipsAward > 0);
                        // Discovery and rebate are stored as raw counts, while award,
                        // available_show and verify_fail become booleans.
                        AppPreferences.setShowBadge(ctx, tipsShow > 0 || verifyFail > 0);
                        AppPreferences.setRebateNotice(ctx, rebate);
                        AppPreferences.setTipsValue(ctx, tips.toString());
                        // The key map is saved only when both "tips" and "map" are present in the
                        // data.
                        JSONObject keys = obj.optJSONObject("map");
                        if (keys != null) {
                            AppPreferences.setTipsKey(ctx, keys.toString());
                        }
                    }
                }
            } catch (Exception e) {

            }

            // Checked even after a swallowed exception, so an expired token can still trigger
            // UserManager.handleInvalidToken when the response was captured.
            if (result.isTokenExpired()) {
                UserManager.handleInvalidToken(ctx);
            }
        }
    }

    /**
     * Returns null on any failure, rather than an empty list.
     */
    public List<ScrollMessage> fetchSlides(Credentials credentials) {
        List<ScrollMessage> messages = null;
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(ApiUrls.scrollingUrl);
        uri = uri.buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(credentials, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject root = parseResponse(content);
            if (root != null) {
                messages = ScrollMessage.parseList(root);
            }
        } catch (Exception e) {

        }

        return messages;
    }

    /**
     * Same pattern as fetchSlides for banner items. Null signals failure.
     */
    public List<BannerItem> fetchNotices(Credentials credentials) {
        List<BannerItem> banners = null;
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(ApiUrls.bannersUrl);
        uri = uri.buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(credentials, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject root = parseResponse(content);
            if (root != null) {
                banners = BannerItem.parseList(root);
            }
        } catch (Exception e) {

        }

        return banners;
    }

    /**
     * orderId is converted to a string before being substituted into the template after id. A
     * missing "numbers" array throws, which is caught and returns the empty list.
     */
    public List<String> fetchNumbers(Credentials credentials, String id, long orderId) {
        List<String> numbers = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(String.format(ApiUrls.recordDetailUrl, id, String.valueOf(orderId)));
        uri = uri.buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder();
        applyAuthHeaders(credentials, builder);
        Request request = builder.url(uri.toString()).build();
        try {
            Response response = client.newCall(request).execute();
            String content = response.body().string();
            JSONObject root = parseResponse(content);
            if (root != null) {
                // If one element fails to convert to a string, the numbers added before it are
                // kept and the rest are dropped.
                JSONArray nums = root.getJSONArray("numbers");
                int size = nums.length();
                for (int i = 0; i < size; i++) {
                    numbers.add(nums.getString(i));
                }
            }
        } catch (Exception e) {

        }

        return numbers;
    }

    /**
     * Sends the scene as scene_id. Auth headers come from the stored session when there is one.
     */
    public List<LotteryItem> fetchListByScene(Context ctx, int scene) {
        List<LotteryItem> items = new ArrayList<>();
        // A null context skips the request entirely and returns an empty list.
        if (ctx != null) {
            OkHttpClient client = new OkHttpClient();
            Uri uri = Uri.parse(ApiUrls.recommendUrl);
            uri = uri.buildUpon()
                    .appendQueryParameter("p", DeviceInfo.getInfo())
                    .appendQueryParameter("scene_id", String.valueOf(scene))
                    .build();
            Request.Builder builder = new Request.Builder().url(uri.toString());
            Credentials credentials = UserManager.getSession(ctx);
            if (credentials != null) {
                builder.addHeader("X-AUTH-USER", credentials.getUser())
                        .addHeader("X-AUTH-TOKEN", credentials.getToken());
            }
            Request request = builder.build();
            try {
                Response response = client.newCall(request).execute();
                String str = response.body().string();
                JSONObject root = parseResponse(str);
                if (root != null) {
                    items = LotteryItem.parseList(root);
                }
            } catch (Exception e) {
                ErrorReporter.report(e, "");
            }
        }

        return items;
    }

    /**
     * Reads a nested "data" object inside the unwrapped data and returns null when either is
     * missing or the request fails.
     */
    public ShippingAddress fetchBalloon(Context ctx) {
        ShippingAddress balloon = null;
        OkHttpClient client = new OkHttpClient();
        Uri uri = Uri.parse(ApiUrls.patchUrl);
        uri = uri.buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build();
        Request.Builder builder = new Request.Builder().url(uri.toString());
        Credentials credentials = UserManager.getSession(ctx);
        if (credentials != null) {
            builder.addHeader("X-AUTH-USER", credentials.getUser())
                    .addHeader("X-AUTH-TOKEN", credentials.getToken());
        }
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            String str = response.body().string();
            JSONObject root = parseResponse(str);
            if (root != null) {
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    // Fields are copied one to one: cvc to id, content to name, force to selected,
                    // cvn to phone and url to address.
                    balloon = new ShippingAddress();
                    balloon.id = data.optLong("cvc");
                    balloon.name = data.optString("content");
                    balloon.selected = data.optBoolean("force");
                    balloon.phone = data.optString("cvn");
                    balloon.address = data.optString("url");
                }
            }
        } catch (Exception e) {
            Logger.error("loadBalloonData", e.toString());
        }

        return balloon;
    }

    /**
     * Called synchronously on the requesting thread after each paged request, both on success and
     * on failure. Each method decides its own fallback values.
     */
    public interface PageListener {
        void onPageLoaded(int page, int size, int total);
    }
}
