/*
 * Wraps the upload SDK's UploadManager in a single shared instance. It uploads bytes or files
 * under keys chosen by the caller and reports progress and a boolean result to an UploadListener.
 * Each upload registers a CancelFlag under its key; cancel(key) sets the flag, the SDK checks it
 * through UploadOptions, and the completion handler removes it. Static helpers fetch an upload
 * token from ApiService, build a watermark query for uploaded image URLs with WatermarkBuilder,
 * and request deletion of stored files by key.
 */
package com.qiniu;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.ApiUrls;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PictureUploader {

    /**
     * Chooses which dimension drives the watermark scale in computeScale.
     */
    public enum ResizeMode {
        TO_WIDTH,
        TO_HEIGHT,
        TO_LENGTH,
        TO_SHORT,
    }

    private static PictureUploader instance = new PictureUploader();

    private UploadManager uploadManager;
    /**
     * Cancel flags for uploads that have not completed, keyed by upload key; a second upload under
     * the same key replaces the earlier flag.
     */
    private Map<String, CancelFlag> tasks;

    public interface UploadListener {

        void onProgress(String key, double progress);
        void onResult(String key, boolean result);

    }

    private PictureUploader() {
        tasks  = new HashMap();
        // uploads go to the zone at the app's API host setting
        uploadManager = new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{Uri.parse(ApiUrls.baseUrl).getAuthority()})).build());
    }

    public static PictureUploader getInstance() {
        return instance;
    }

    public void cancel(String key) {
        // Unknown or already completed keys are ignored.
        CancelFlag flag = tasks.get(key);
        if (flag != null) {
            flag.cancel();
        }
    }

    public void uploadData(String token, byte[] data, String key, final UploadListener listener) {
        CancelFlag flag = new CancelFlag();
        // Registering the flag before put lets cancel(key) act as soon as this method returns.
        tasks.put(key, flag);
        uploadManager.put(data, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject object) {
                if (listener != null) {
                    // Success means info.isOK(); the key passed on is the one the SDK hands back.
                    listener.onResult(key, info.isOK());
                }
                // The flag is removed after the listener runs, so a cancel(key) made from inside
                // onResult still finds it.
                tasks.remove(key);
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double v) {
                if (listener != null) {
                    listener.onProgress(key, v);
                }
            }
        }, flag));
    }

    public void uploadFile(String token, String path, String key, final UploadListener listener) {
        CancelFlag flag = new CancelFlag();
        tasks.put(key, flag);
        // Same flow as uploadData, except that the SDK reads the data from the file at path.
        uploadManager.put(path, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject object) {
                if (listener != null) {
                    listener.onResult(key, info.isOK());
                }
                tasks.remove(key);
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double v) {
                if (listener != null) {
                    listener.onProgress(key, v);
                }
            }
        }, flag));
    }

    /**
     * 获取上传的token
     * */
    public static ApiService.QiniuToken getUploadToken(Credentials account) {
        // The ApiService call returns its result directly, so it runs on the caller's thread
        // (PictureUploadTask calls it from doInBackground); a null account or a null result gives
        // null.
        ApiService.QiniuToken token = null;
        if (account != null) {
            ApiService.ApiResult result = ApiService.getQiniuToken(account.getUser(), account.getToken());
            if (result != null) {
                token = (ApiService.QiniuToken) result.data;
            }
        }
        return token;
    }

    public static String addImageWatermark(String url, int[] size, ResizeMode mode, float ratio) {
        // Builds a centered image watermark at dissolve 70 from a fixed image URL and adds it to
        // url as a query.
        float scale = computeScale(size, ratio, mode);
        WatermarkBuilder watermarkBuilder = new WatermarkBuilder();
        watermarkBuilder.reset();
        watermarkBuilder.setType(WatermarkBuilder.WatermarkType.IMAGE);
        watermarkBuilder.setText("http://images.example/o_1b2v8d3se15oi15hhh1g1qpo16851g.png");
        watermarkBuilder.setGravity(WatermarkBuilder.Gravity.CENTER);
        watermarkBuilder.setDissolve(70);
        watermarkBuilder.setScale(scale);
        // The result has the form url?watermark/1/image/(encoded
        // image)/ws/(scale)/dissolve/70/gravity/Center.
        return appendWatermark(url, watermarkBuilder.buildUrl());
    }

    /**
     * Returns the base ratio unchanged when size is null, not of length 2 or has a non-positive
     * side, for TO_SHORT, and when the orientation does not match the mode, such as TO_WIDTH on a
     * portrait image.
     */
    private static float computeScale(int[] size, float ratio, ResizeMode mode) {
        if ((size != null) && (size.length == 2)) {
            int width = size[0];
            int height = size[1];
            if ((width > 0) && (height > 0)) {
                if (mode == ResizeMode.TO_HEIGHT) {
                    // For example, 540 by 720 with ratio 0.2 gives 720*0.2*144/(540*60) =
                    // 20736/32400 = 0.64.
                    if (height >= width)
                        ratio = height * ratio * 144.0F / (width * 60);
                } else if (mode == ResizeMode.TO_WIDTH) {
                    // For example, 720 by 540 with ratio 0.2 gives 720*0.2*60/(540*144) =
                    // 8640/77760 ≈ 0.111.
                    if (height <= width)
                        ratio = width * ratio * 60.0F / (height * 144);
                } else if (mode == ResizeMode.TO_SHORT) {
                    // the ratio stays unchanged
                } else if (mode == ResizeMode.TO_LENGTH) {
                    // Uses the formula for the longer side; a square image takes the height
                    // formula.
                    if (width > height) {
                        ratio = width * ratio * 60.0F / (height * 144);
                    } else {
                        ratio = height * ratio * 144.0F / (width * 60);
                    }
                }
            }
        }
        return ratio;
    }

    private static String appendWatermark(@NonNull String url, @NonNull String... labels) {
        // An empty url or no labels returns url unchanged; more than one label gives watermark/3,
        // and a single label gives watermark/1 or /2 by its prefix, or no mode at all.
        if ((!TextUtils.isEmpty(url)) && (labels != null) && (labels.length >= 1)) {
            StringBuilder ret = new StringBuilder();
            ret.append(url).append("?");
            if (labels.length > 1) {
                ret.append("watermark/3");
            }
            else if (labels[0].startsWith("/image/")) {
                ret.append("watermark/1");
            }
            else if (labels[0].startsWith("/text/")) {
                ret.append("watermark/2");
            }
            for (String label : labels)
                ret.append(label);
            url = ret.toString();
        }
        return url;
    }

    /**
     * Each key is the URL path without its leading slash, so a path "/a/b.jpg" gives "a/b.jpg" and
     * any query such as a watermark is dropped; malformed URLs are logged and skipped, and a
     * request is sent only with a session and at least one key.
     */
    public static void deleteFiles(Context context, List<String> urls) {
        if ((context != null) && (urls != null)) {
            List<String> keys = new ArrayList();
            for (String s : urls) {
                try {
                    URL url = new URL(s);
                    if (!TextUtils.isEmpty(url.getPath())) {
                        String key = url.getPath().substring(1);
                        if (!TextUtils.isEmpty(key)) {
                            keys.add(key);
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (!keys.isEmpty()) {
                Credentials account = UserManager.getSession(context);
                if (account != null) {
                    ApiService.deleteQiniuFiles(account.getUser(), account.getToken(), keys);
                }
            }
        }
    }

    /**
     * Passed into the UploadOptions built for each upload; isCancelled() reports whether cancel()
     * has been called.
     */
    private static class CancelFlag implements UpCancellationSignal {

        /**
         * Set by cancel() and read by the SDK through isCancelled().
         */
        private boolean cancelled;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

    }

}
