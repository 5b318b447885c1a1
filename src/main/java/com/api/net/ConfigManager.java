/*
 * Loads app configuration from the server. The homepage menu and contact come from a blocking
 * OkHttp call that falls back to cached and bundled config. The theme JSON comes from another
 * blocking call. The home-tab visibility flags come from an asynchronous GetJsonTask that stores
 * them in preferences. The two blocking loaders send the stored last-modified stamp and the auth
 * headers, and both go through parseResponse, which returns only the "data" object of a status-0
 * envelope. Because they do network I/O on the calling thread, they must not run on the main
 * thread.
 */
package com.api.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.api.cache.http.GetJsonTask;
import com.api.cache.http.JsonCallback;
import com.api.model.Credentials;
import com.api.model.MenuItem;
import com.bralazo.ApiUrls;
import com.bralazo.message.MessagePrefs;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DeviceInfo;
import com.bralazo.util.Logger;
import com.bralazo.util.StreamUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigManager {

    /**
     * Public and also returned by getInstance; both give the same object.
     */
    public static final ConfigManager instance = new ConfigManager();
    /**
     * Not final, so refreshUrls can rebuild these after ApiUrls.baseUrl changes; until then they
     * keep the base that was current at class load.
     */
    public static String homepageUrl = ApiUrls.baseUrl + "/api/v1/homepage";
    public static String themeUrl = ApiUrls.baseUrl + "/api/v1/theme";// 获取主题配置

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * fetchHomeTabs reads ApiUrls.viewConfigUrl directly on every call, so it needs no refresh
     * here.
     */
    public static void refreshUrls() {
        homepageUrl = ApiUrls.baseUrl + "/api/v1/homepage";
        themeUrl = ApiUrls.baseUrl + "/api/v1/theme";
    }

    /**
     * Falls back in order: server data, then the config cached in preferences, then the bundled
     * asset. A network failure falls through to the cached config; any other exception is logged,
     * skips the remaining fallbacks and returns the list as it stands, which may be empty.
     */
    public List<MenuItem> loadHomepageItems(Context context, Credentials credentials) {

        List<MenuItem> menuItemList = new ArrayList<>();

        OkHttpClient httpClient = new OkHttpClient();

        // Sends back the last_modified value that was saved below from the previous server data.
        long lastModified = MessagePrefs.getHomepageLastModify(context);

        String url = Uri
                .parse(homepageUrl)
                .buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .appendQueryParameter("last_modified", String.valueOf(lastModified))
                .build().toString();

        Request.Builder builder = new Request.Builder();
        addAuthHeaders(credentials, builder);

        Request request = builder.url(url).build();

        try {
            JSONObject data = null;
            try {
                // Only IOException is caught here, so a network failure leaves data null and the
                // code goes on to the cached and preset fallbacks; parseResponse already turns bad
                // or non-zero-status bodies into null.
                Response response = httpClient.newCall(request).execute();
                String responseBody = response.body().string();

                data = parseResponse(responseBody);
            } catch (IOException e) {
                Logger.warn("ConfigDatamanager", e.toString());
            }
            if (data != null) {
                long last_modified = data.optLong("last_modified");

                // The stamp and the contact are saved as soon as server data arrives, even if its
                // menu turns out to be empty.
                MessagePrefs.setHomepageLastModify(context, last_modified);

                String contact = data.optString("homepage_contact");
                AppPreferences.setMineContact(context.getApplicationContext(), contact);

                // 解析首页的menu
                menuItemList = MenuItem.parseGroups(data.optJSONArray("list_item"));
                // Only a non-empty menu is cached, so an empty server list never overwrites a good
                // cached config.
                if (menuItemList != null && menuItemList.size() != 0) {
                    AppPreferences.setMineConfig(context, data.toString());
                } else {
                    // With an empty server menu, the cached config supplies the menu and its
                    // contact replaces the one just saved from the server.
                    String cachedStr = AppPreferences.getMineConfig(context);
                    if (!TextUtils.isEmpty(cachedStr)) {
                        JSONObject cached = new JSONObject(cachedStr);
                        menuItemList = MenuItem.parseGroups(cached.optJSONArray("list_item"));
                        AppPreferences.setMineContact(context.getApplicationContext(),
                                cached.optString("homepage_contact"));
                    }
                }

            } else {
                // 尝试从手机设置中读取"我的"配置

                String configStr = AppPreferences.getMineConfig(context);

                if (!TextUtils.isEmpty(configStr)) {
                    JSONObject config = new JSONObject(configStr);

                    // 解析首页的menu
                    menuItemList = MenuItem.parseGroups(config.optJSONArray("list_item"));

                    String contact = config.optString("homepage_contact");
                    AppPreferences.setMineContact(context.getApplicationContext(), contact);
                } else {
                    // 加载预制的"我的"配置
                    configStr = loadPresetConfig(context);

                    if (!TextUtils.isEmpty(configStr)) {
                        JSONObject preSetConfig = new JSONObject(configStr);
                        menuItemList = MenuItem.parseGroups(preSetConfig.optJSONArray("list_item"));

                        String contact = preSetConfig.optString("homepage_contact");
                        AppPreferences.setMineContact(context.getApplicationContext(), contact);
                    }
                }

            }

            // Final fallback for every path, e.g. server data with an empty menu and no cache: if
            // the list is still null or empty, the bundled preset is parsed.
            if (menuItemList == null || menuItemList.size() == 0) {

                // 加载预制的"我的"配置
                String configStr = loadPresetConfig(context);

                if (!TextUtils.isEmpty(configStr)) {
                    JSONObject preSetConfig = new JSONObject(configStr);
                    menuItemList = MenuItem.parseGroups(preSetConfig.optJSONArray("list_item"));

                    String contact = preSetConfig.optString("homepage_contact");
                    AppPreferences.setMineContact(context.getApplicationContext(), contact);
                }
            }

        } catch (Exception e) {
            Logger.warn("ConfigDatamanager", e.toString());
        }

        return menuItemList;
    }

    /**
     * Returns the server's "data" object, or null on any network or parse failure.
     */
    public JSONObject loadThemeConfig(Context context, Credentials credentials) {

        OkHttpClient httpClient = new OkHttpClient();

        long lastModified = MessagePrefs.getThemeLastModify(context);

        String url = Uri
                .parse(themeUrl)
                .buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .appendQueryParameter("last_modified", String.valueOf(lastModified))
                .build().toString();

        Request.Builder builder = new Request.Builder();
        addAuthHeaders(credentials, builder);

        Request request = builder.url(url).build();

        JSONObject data = null;

        try {
            Response response = httpClient.newCall(request).execute();
            String responseBody = response.body().string();

            data = parseResponse(responseBody);

        } catch (Exception e) {
            Logger.warn("ConfigDatamanager", e.toString());
        }

        return data;
    }

    /**
     * Returns null when the asset cannot be opened or read; callers check with TextUtils.isEmpty,
     * so null and an empty file are treated alike.
     */
    private String loadPresetConfig(Context context) {
        String configStr = null;
        try {
            InputStream inputStream = context.getAssets().open("preset_default_mineconfig");
            configStr = StreamUtils.readString(inputStream);

        } catch (Exception e) {
            Logger.warn("ConfigDatamanager", e.toString());
        }
        return configStr;
    }

    /**
     * With null credentials no auth headers are added and the request goes out anonymously; the
     * same builder is returned.
     */
    private Request.Builder addAuthHeaders(Credentials credentials, Request.Builder builder) {
        if (credentials != null) {
            builder.addHeader("X-AUTH-USER", credentials.getUser())
                    .addHeader("X-AUTH-TOKEN", credentials.getToken());
        }
        return builder;
    }

    /**
     * Unwraps a {"status":..,"data":{..}} envelope: {"status":0,"data":{"a":1}} gives {"a":1}, and
     * {"status":3} or a missing status (default -1) gives null. Status 0 with no "data" object
     * also gives null. A body that is not an object throws ClassCastException, which the second
     * catch absorbs, and the method returns null.
     */
    private JSONObject parseResponse(String response) {

        JSONTokener tokener = new JSONTokener(response);

        try {
            JSONObject result = (JSONObject) tokener.nextValue();

            if (result == null) {
                return null;
            }

            int status = result.optInt("status", -1);

            if (status != 0) {
                // error
                return null;
            }

            // success
            return result.optJSONObject("data");

        } catch (JSONException e) {
            Logger.warn("ConfigDatamanager", e.toString());
        } catch (Exception e2) {
            // ignore
        }

        return null;
    }


    public interface ConfigLoadCallback {
        void onConfigLoaded(boolean complete);
    }

    /**
     * Refreshes the home view config and the three "display goods" flags from the view-config
     * endpoint. Numeric counts under "home" set the flags, and "tab" entries keyed "auction" or
     * "bidding" can only switch the matching flag on.
     */
    public void fetchHomeTabs(Context context, ConfigLoadCallback callback) {

        String url = Uri.parse(ApiUrls.viewConfigUrl)
                .buildUpon()
                .appendQueryParameter("p", DeviceInfo.getInfo())
                .build().toString();

        new GetJsonTask(context, url, new JsonCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                boolean saleGoodsDisplay = false;
                boolean auctionGoodsDisplay = false;
                boolean biddingGoodsDisplay = false;


                if (jsonObject != null) {
                    JSONObject homeConfig = jsonObject.optJSONObject("home");
                    JSONArray tabsConfig = jsonObject.optJSONArray("tab");

                    if (homeConfig != null) {
                        AppPreferences.setHomeViewConfig(context, homeConfig.toString());

                        // A count above zero turns a section on; 0 or a missing key (optInt gives
                        // 0) leaves it off, e.g. sell_goods 3 gives true and auction_goods 0 gives
                        // false.
                        int sell_goods = homeConfig.optInt("sell_goods");
                        int auction_goods = homeConfig.optInt("auction_goods");
                        int bidding_goods = homeConfig.optInt("bidding_goods");

                        saleGoodsDisplay = (sell_goods > 0);
                        auctionGoodsDisplay = (auction_goods > 0);
                        biddingGoodsDisplay = (bidding_goods > 0);
                    }

                    if (tabsConfig != null) {
                        AppPreferences.setHomeTabViewConfig(context, tabsConfig.toString());

                        for (int i = 0; i < tabsConfig.length(); i++) {
                            JSONObject o = tabsConfig.optJSONObject(i);
                            String tab = o.optString("key");
                            if (TextUtils.equals("auction", tab)) {
                                auctionGoodsDisplay = true;
                            } else if (TextUtils.equals("bidding", tab)) {
                                biddingGoodsDisplay = true;
                            }
                        }
                    }
                }

                // 是否显示商城商品
                AppPreferences.setHomePageSellGoods(context, saleGoodsDisplay);
                // 是否显示竞拍商品
                AppPreferences.setHomePageAuctionGoods(context, auctionGoodsDisplay);
                // 是否显示拍卖商品
                AppPreferences.setHomePageBiddingGoods(context, biddingGoodsDisplay);

                if (callback != null) {
                    // true only means a response arrived, not that it contained "home" or "tab".
                    callback.onConfigLoaded(jsonObject != null);
                }
            }
        }).execute();

    }
}
