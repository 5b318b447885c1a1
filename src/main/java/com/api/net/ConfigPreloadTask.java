/*
 * Pulls preset configuration and shortcut entries from the server and stores them in local
 * preference and cache stores. Running the task calls syncPresets and then syncShortcuts in
 * sequence on the background thread. Each builds a URL, adds auth headers when a user session
 * exists, fetches JSON and passes the "data" object to save helpers. The preset request carries
 * the last_modified value saved by the previous sync, and savePreloadTime writes back the server's
 * new value so the next run sends it. Both URL fields are built from ApiUrls.baseUrl when the
 * class loads, so resetUrls must run after that base changes.
 */
package com.api.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.message.MessagePrefs;
import com.bralazo.message.ProfileNotice;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.startpage.StartPageManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.StringUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPreloadTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Static and reassignable so resetUrls can rebuild it; every task instance reads whatever
     * value is current when it runs.
     */
    private static String presetUrl = ApiUrls.baseUrl + "/api/v1/preset/";
    private static String shortcutUrl = ApiUrls.baseUrl + "/api/v1/shortcut/";

    public static void resetUrls() {
        presetUrl = ApiUrls.baseUrl + "/api/v1/preset/";
        shortcutUrl = ApiUrls.baseUrl + "/api/v1/shortcut/";
    }

    public ConfigPreloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Presets are fetched before shortcuts; a JSONException in the first is caught inside
        // syncPresets, so the shortcut sync still runs.
        syncPresets(context);
        syncShortcuts(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);
    }

    private ProfileNotice syncPresets(Context context) {
        ProfileNotice notice = null;
        HttpRequester.HttpResult result = new HttpRequester.HttpResult();
        try {
            // Sent as last_modified, so with a stored value of 0 the query reads ?last_modified=0.
            long modifyTime = MessagePrefs.getPresetLastModify(context);
            Uri uri = Uri.parse(presetUrl);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("last_modified", String.valueOf(modifyTime));
            String url = builder.build().toString();
            JSONObject json = null;
            Credentials session = UserManager.getSession(context);
            // Signed-in users get auth headers built from the stored user and token; otherwise the
            // request goes out with a null header map.
            if (session != null) {
                Map<String, String> authHeaders = ApiService.authHeaders(session.getUser(), session.getToken());
                json = HttpRequester.getJson(url, authHeaders, result);
            } else {
                json = HttpRequester.getJson(url, (Map<String, String>) null, result);
            }

            if (json != null) {
                // getJSONObject throws JSONException when "data" is absent or not an object; the
                // catch below then skips every save step.
                JSONObject data = json.getJSONObject("data");
                // Each helper reads its own key from the same data object, so one section missing
                // from the response does not stop the others.
                savePreloadTime(context, data);
                saveScrolling(context, data);
                StartPageManager.getInstance().refresh(context, data);
                saveAppConfigs(context, data);
                saveIpayMode(context, data);
                saveStartup(context, data);
                saveViewConfig(context, data);
            }
        } catch (JSONException error) {
        }
        return notice;
    }

    private void syncShortcuts(Context context) {
        HttpRequester.HttpResult result = new HttpRequester.HttpResult();
        try {
            Uri uri = Uri.parse(shortcutUrl);
            Uri.Builder builder = uri.buildUpon();
            // The builder adds no parameters here, so url is just shortcutUrl after a parse
            // round-trip.
            String url = builder.build().toString();
            Credentials session = UserManager.getSession(context);
            JSONObject json = null;
            if (session != null) {
                Map<String, String> authHeaders = ApiService.authHeaders(session.getUser(), session.getToken());
                json = HttpRequester.getJson(url, authHeaders, result);
            } else {
                json = HttpRequester.getJson(url, (Map<String, String>) null, result);
            }

            if (json != null) {
                JSONObject data = json.getJSONObject("data");
                if (data != null) {
                    // Only the "list" array is kept, serialized back to a JSON string for
                    // QuickEntryStore; a missing list leaves the existing cache untouched.
                    JSONArray array = data.optJSONArray("list");
                    if (array != null) {
                        QuickEntryStore.writeCache(context, array.toString());
                    }
                }
            }
        } catch (JSONException error) {
        }
    }

    public void savePreloadTime(Context context, JSONObject data) {
        if (data != null) {
            // optLong yields 0 when the key is missing, and that 0 is still stored, so the next
            // preset request sends last_modified=0.
            long lastModified = data.optLong("last_modified");
            MessagePrefs.setPresetLastModify(context, lastModified);
        }
    }

    public void saveAppConfigs(Context context, JSONObject data) {
        try {
            JSONObject appConfigs = data.optJSONObject("app_configs");
            if (appConfigs != null) {
                // optString returns "" for a missing key, which isBlank rejects, so the stored
                // prize is kept; optInt gives 0 for a missing pay_tips_value and that 0 is
                // written.
                String prizeValue = appConfigs.optString("reg_award");
                int cartTipsValue = appConfigs.optInt("pay_tips_value");
                if (!StringUtils.isBlank(prizeValue)) {
                    QuickEntryStore.setPrize(context, prizeValue);
                }
                QuickEntryStore.setCartTipsLimit(context, cartTipsValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveIpayMode(Context context, JSONObject result) {
        try {
            JSONObject ipay = result.optJSONObject("ipay");
            if (ipay != null) {
                int mode = ipay.optInt("webmode");
                // Only webmode 1 stores true; 0, 2 or a missing key (read as 0) store false.
                QuickEntryStore.setPassAppStore(context, mode == 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveViewConfig(Context context, JSONObject result) {
        try {
            JSONObject viewConfig = result.optJSONObject("view_config");
            if (viewConfig != null) {
                AppPreferences.setHomeViewConfig(context, viewConfig.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveScrolling(Context context, JSONObject result) {
        if (result != null) {
            JSONObject scrolling = result.optJSONObject("scrolling");
            if (scrolling != null) {
                int stay = scrolling.optInt("stay");
                long fetchInterval = scrolling.optLong("fetch_interval");

                // Zero or negative values, including missing keys read as 0, leave the stored stay
                // and interval in place; e.g. stay 5 with fetch_interval 0 updates only the stay.
                if (stay > 0) {
                    AppPreferences.setScrollingStay(context, stay);
                }
                if (fetchInterval > 0) {
                    AppPreferences.setScrollingInterval(context, fetchInterval);
                }
            }
        }
    }

    private void saveStartup(Context context, JSONObject result) {
        if (result != null) {
            // optString returns an empty string when startup is missing, and that empty string is
            // stored as the file name.
            String startup = result.optString("startup");
            AppPreferences.setStartUpFileName(context, startup);
        }
    }
}
