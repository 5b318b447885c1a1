/*
 * Uploads the local pictures in a list, then submits every picture URL for an album through
 * ApiService.editShow. doInBackground loads the session and an upload token. It picks items that
 * have a local uri but no url, compresses each one to JPEG, gives each a unique upload key and
 * indexes it by that key. onPostExecute then hands those items to PictureUploader with an
 * UploadCallback, or starts SubmitTask directly when none need uploading. UploadCallback fills in
 * each url as results arrive and starts SubmitTask once every upload has reported and none has
 * failed. The TaskCallback gets onStart first and then at most one of onSuccess or onFailure.
 */
package com.qiniu;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.common.file.util.UriUtils;
import com.bralazo.util.BitmapUtils;
import com.bralazo.util.Logger;
import com.bralazo.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureUploadTask extends AsyncTask<Void, Void, Boolean> {

    public interface TaskCallback {

        void onStart();
        void onSuccess();
        void onFailure();

    }

    /**
     * A set url means the picture is already remote, and uri is its local source; the private
     * fields are filled during preparation, each only while it is still empty.
     */
    public static class PictureItem {

        public String url;
        public Uri uri;
        public Bitmap bitmap;
        private byte[] data;
        private String filePath;
        private String uploadKey;
        /**
         * Width and height of the compressed bitmap, later used to scale the watermark.
         */
        private int[] size;
    }

    private Context context;
    private long albumId;
    private List<PictureItem> items;

    private TaskCallback listener;
    private SubmitTask submitTask;

    /**
     * Maps each upload key back to its item; UploadCallback resolves results through it, and
     * onCancelled cancels every key in it.
     */
    private Map<String, PictureItem> itemsByKey;
    private ApiService.QiniuToken token;
    private Credentials account;

    private String group;
    private String label;

    /**
     * The items actually uploaded, which leaves out those that already have a url or lack a uri.
     */
    private List<PictureItem> pendingItems;

    public PictureUploadTask(Context context, long albumId, List<PictureItem> items, TaskCallback listener, String group, String label) {
        this.context = context;
        this.albumId = albumId;
        this.items = items;
        this.listener = listener;
        this.group = group;
        this.label = label;
        itemsByKey = new HashMap();
        pendingItems = new ArrayList();
    }

    @Override
    protected void onCancelled() {
        // Runs on the UI thread instead of onPostExecute; it cancels in-flight uploads by key and
        // any running submit.
        super.onCancelled();
        PictureUploader uploader = PictureUploader.getInstance();
        for (String key : itemsByKey.keySet()) {
            uploader.cancel(key);
        }
        if (submitTask != null) {
            submitTask.cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        notifyStart();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return prepareItems(params);
    }

    @Override
    protected void onPostExecute(Boolean prepared) {
        onPrepared(prepared);
    }

    protected Boolean prepareItems(Void... params) {
        Boolean prepared;
        account = UserManager.getSession(context);
        // A missing session or an unusable token ends preparation with false, which onPrepared
        // reports as a failure.
        if (account == null) {
            prepared = false;
        } else {
            token = PictureUploader.getUploadToken(account);
            if (token == null || TextUtils.isEmpty(token.host) || TextUtils.isEmpty(token.token)) {
                prepared = false;
            } else {
                for (PictureItem item : items) {
                    // if remote url is exists, ignore it
                    if (TextUtils.isEmpty(item.url)) {
                        // only items with a local uri can be uploaded
                        if (item.uri != null) {
                            pendingItems.add(item);
                        }
                    }
                }
                // first, compress the pending images to JPEG data
                for (PictureItem item : pendingItems) {
                    if (item.data == null) {
                        // decodeUri receives 720 and 800 as its size arguments, and the result is
                        // compressed at JPEG quality 50; if decoding returns null, data stays null
                        // and uploadItems falls back to filePath.
                        Bitmap bm = BitmapUtils.decodeUri(context, item.uri, 720, 800);
                        if (bm != null) {
                            ByteArrayOutputStream baos = null;
                            try {
                                baos = new ByteArrayOutputStream();
                                bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                item.data = baos.toByteArray();
                                item.size = new int[2];
                                item.size[0] = bm.getWidth();
                                item.size[1] = bm.getHeight();
                            }
                            catch (Exception e) {
                                // A compression failure leaves data unset, so the item is uploaded
                                // from its file path instead.
                                e.printStackTrace();
                            } finally {
                                StreamUtils.close(baos);
                                // The bitmap is recycled whether or not compression succeeded;
                                // only the byte array is kept.
                                bm.recycle();
                            }
                        }
                    }
                    if (TextUtils.isEmpty(item.filePath)) {
                        // The path is resolved even when data exists, so it can serve as the
                        // fallback in uploadItems.
                        item.filePath = UriUtils.getFilePath(context, item.uri);
                    }
                    if (TextUtils.isEmpty(item.uploadKey)) {
                        // The key joins the user, the uri's hash code and a millisecond counter;
                        // the loop raises the counter until the key is unused, so two items with
                        // the same uri in the same millisecond get time and time+1.
                        long time = System.currentTimeMillis();
                        do {
                            item.uploadKey = String.format("show_%s_%s_%s", account.getUser(), item.uri.hashCode(), time++);
                        } while (itemsByKey.containsKey(item.uploadKey));
                    }
                    // Runs for every pending item, including those that already had a key, so
                    // UploadCallback can find each of them.
                    itemsByKey.put(item.uploadKey, item);
                }
                prepared = true;
            }
        }
        return prepared;
    }

    protected void onPrepared(Boolean prepared) {
        if (prepared) {
            if (pendingItems.size() > 0) {
                // The countdown starts at the number of pending items, and each item reports once
                // through onResult.
                UploadCallback callback = new UploadCallback(pendingItems.size(), token.host);
                uploadItems(token.token, pendingItems, callback);
            }
            else {
                // Nothing needs uploading, for example when every item already has a url, so the
                // list is submitted as it is.
                submitTask = new PictureUploadTask.SubmitTask();
                submitTask.execute();
            }
        }
        else {
            notifyFailure();
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @UiThread
    private void notifyFailure() {
        releaseImageData();
        if (listener != null) {
            listener.onFailure();
        }
    }

    @UiThread
    private void notifySuccess() {
        releaseImageData();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @UiThread
    private void releaseImageData() {
        // Dropping the compressed bytes after the final result means a later run with the same
        // items decodes and compresses them again.
        for (PictureItem item : pendingItems) {
            // release extra data memory
            item.data = null;
        }
    }

    /**
     * Prefers the in-memory JPEG, then the file path; an item with neither is reported failed at
     * once, which still counts down in UploadCallback and can end the batch inside this loop.
     */
    private void uploadItems(String token, List<PictureItem> items, PictureUploader.UploadListener listener) {
        PictureUploader uploader = PictureUploader.getInstance();
        for (PictureItem item : items) {
            if (item.data != null) {
                uploader.uploadData(token, item.data, item.uploadKey, listener);
            } else if (!TextUtils.isEmpty(item.filePath)) {
                uploader.uploadFile(token, item.filePath, item.uploadKey, listener);
            } else {
                listener.onResult(item.uploadKey, false);
            }
        }
    }

    /**
     * Runs after all uploads succeed or when none are needed, and sends every item's url in list
     * order, including urls that were already remote.
     */
    public class SubmitTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        @Override
        protected ApiService.ApiResult doInBackground(Void... params) {
            return submitPictures(params);
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult apiResult) {
            handleResult(apiResult);
        }

        protected ApiService.ApiResult submitPictures(Void... params) {
            List<String> urls = new ArrayList();
            for (PictureItem item : items) {
                urls.add(item.url);
            }
            return ApiService.editShow(account.getUser(), account.getToken(), albumId, group, label, urls);
        }

        protected void handleResult(ApiService.ApiResult apiResult) {
            // A token-expired result goes to UserManager instead of the listener, so neither
            // onSuccess nor onFailure fires.
            if (apiResult != null && apiResult.isSuccess()) {
                notifySuccess();
            } else if (apiResult != null && apiResult.isTokenExpired()) {
                UserManager.handleInvalidToken(context);
            } else {
                notifyFailure();
            }
        }

    }

    public class UploadCallback implements PictureUploader.UploadListener {

        /**
         * Results still outstanding; reaching zero triggers the one final decision.
         */
        private int remaining;
        private int failCount;
        /**
         * The token's host; a successful upload key is appended to it to form the picture's URL.
         */
        private String baseUrl;

        public UploadCallback(int remaining, String baseUrl) {
            this.baseUrl = baseUrl;
            this.remaining = remaining;
        }

        @Override
        public void onProgress(String key, double progress) {
            Logger.debugFormat("uploadPictures", "progress = %s", progress);
        }

        @Override
        public void onResult(String key, boolean result) {
            Logger.debugFormat("uploadPictures", "key = %s, result = %s", key, result);
            if (result) {
                PictureItem item = itemsByKey.get(key);
                // For example, host H and key K give H followed by K, before the watermark query
                // is added.
                String url = baseUrl + key;
                // The scale follows the compressed image size; if size was never set, computeScale
                // returns the base ratio 0.2 unchanged.
                item.url = PictureUploader.addImageWatermark(url, item.size, PictureUploader.ResizeMode.TO_WIDTH, 0.2f);
                Logger.debugFormat("uploadPictures", "url = %s", url);
                Logger.debugFormat("uploadPictures", "url with watermark = %s", item.url);
            } else {
                failCount ++;
            }
            remaining --;
            if (remaining == 0) {
                // A single failure fails the whole batch and nothing is submitted, though urls
                // already set on successful items stay on them.
                if (failCount > 0) {
                    notifyFailure();
                } else {
                    submitTask = new PictureUploadTask.SubmitTask();
                    submitTask.execute();
                }
            }
        }
    }

}
