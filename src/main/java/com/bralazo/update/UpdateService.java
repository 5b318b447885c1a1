/*
 * Checks a server for a newer app version on an IntentService worker thread. onHandleIntent builds
 * a query URL from the package name, installed version code and channel. requestUpdateInfo fetches
 * the JSON reply and stores its data object's fields in AppPreferences. promptUpdateIfNewer then
 * opens UpdateActivity when the stored version code exceeds the installed one. A null result, from
 * a failed request or a reply without a data object, can trigger an up-to-date toast on the main
 * thread. The static apiUrl template is shared by all instances and only changes through
 * refreshApiUrl.
 */
package com.bralazo.update;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bralazo.util.AppPreferences;
import com.bralazo.util.PackageUtils;
import com.bralazo.util.UiUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateService extends IntentService {
    /**
     * The three %s slots take package name, version code and channel, in that order.
     */
    private static String apiUrl = com.bralazo.ApiUrls.baseUrl + "/api/v1/update?pn=%s&vc=%s&chn=%s";

    public UpdateService() {
        super(null);
    }

    private boolean needToast = false;

    public static void refreshApiUrl() {
        apiUrl = com.bralazo.ApiUrls.baseUrl + "/api/v1/update?pn=%s&vc=%s&chn=%s";
    }

    public UpdateService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time, so this per-intent flag is set before each
        // request and read after it.
        needToast = intent.getBooleanExtra("need_toast", false);
        String requestUrl = buildRequestUrl();
        if (!TextUtils.isEmpty(requestUrl)) {
            String content = requestUpdateInfo(requestUrl);

            if (TextUtils.isEmpty(content) && needToast) {
                // Shown from the main thread: this worker's looper ends with the intent.
                UiUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UpdateService.this, "当前已是最新版本", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private String buildRequestUrl() {
        int versionCode = 0;
        String channel = null;
        PackageManager manager = getPackageManager();
        String packageName = getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 1);
            versionCode = info.versionCode;
            channel = AppPreferences.getChannelConfig(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed package lookup leaves versionCode 0, so no request is made; a null channel is
        // formatted as the text null.
        if (TextUtils.isEmpty(packageName) || versionCode <= 0) {
            return null;
        }

        // For package a.b, version 12 and channel c1, the query ends pn=a.b&vc=12&chn=c1.
        String updateUrl = String.format(apiUrl, packageName, versionCode, channel);
        return updateUrl;
    }

    private void openUpdateActivity(String downloadUrl, String content, boolean needDownload) {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("UpdateActivity.KEY_URL", downloadUrl);
        intent.putExtra("UpdateActivity.KEY_CONTENT", content);
        intent.putExtra("UpdateActivity.KEY_NEED_DOWNLOAD", needDownload);
        startActivity(intent);
    }

    private String requestUpdateInfo(String url) {
        // The whole URL, base and query values included, is lowercased before the request.
        url = url.toLowerCase();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        try {
            Response response = client.newCall(request).execute();
            String value = response.body().string();

            try {
                JSONTokener tokener = new JSONTokener(value);
                try {
                    // A reply whose top-level value is not an object makes this cast throw, which
                    // the generic catch absorbs, so the method returns null.
                    final JSONObject content = (JSONObject) tokener.nextValue();
                    if (content != null) {
                        JSONObject updateJson = content.optJSONObject("data");
                        if (updateJson != null) {
                            // Missing fields fall back to 0, false or an empty string, and these
                            // defaults are stored as given.
                            final int versionCode = updateJson.optInt("cvc");
                            final String message = updateJson.optString("content");
                            boolean forced = updateJson.optBoolean("force");
                            final String versionName = updateJson.optString("cvn");
                            final String downloadUrl = updateJson.optString("url");

                            // The fields are stored first because promptUpdateIfNewer reads them
                            // back from AppPreferences, not from these locals.
                            AppPreferences.setUpVersionCode(UpdateService.this, versionCode);
                            AppPreferences.setUpVersionName(UpdateService.this, versionName);
                            AppPreferences.setUpMessage(UpdateService.this, message);
                            AppPreferences.setUpUrl(UpdateService.this, downloadUrl);
                            AppPreferences.setUpModeForced(this, forced);

                            promptUpdateIfNewer();
                            // The raw body is returned even when the server version is not newer,
                            // so no up-to-date toast appears in that case.
                            return value;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        // Any network, parsing or missing-data failure ends here with null, which onHandleIntent
        // treats as already up to date.
        return null;
    }

    private void promptUpdateIfNewer() {
        // Example: a stored code of 15 against an installed 14 opens the prompt; equal codes do
        // nothing.
        if (AppPreferences.getUpVersionCode(this) > PackageUtils.getVersionCode(this)) {
            String url = AppPreferences.getUpUrl(this);
            if (!TextUtils.isEmpty(url)) {
                // needDownload is true from this call, so the prompt shows the update label rather
                // than the install one.
                UpdateService.this.openUpdateActivity(url, AppPreferences.getUpMessage(this), true);
            }
        }
    }
}
