package com.api.hotfix;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.euler.andfix.patch.PatchManager;
import com.api.model.ShippingAddress;
import com.api.net.ApiClient;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.PackageUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PatchUpdater {

    private static PatchManager patchManager;

    public static void initPatch(Context context) {
        if (patchManager == null) {
            patchManager = new PatchManager(context);
            patchManager.init(String.valueOf(PackageUtils.getVersionCode(context)));// current
            // version
            patchManager.loadPatch();
        }
    }

    static VersionCheckTask checkTask = null;

    public static void checkUpdate(Context context) {
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        checkTask = new VersionCheckTask(context);
        checkTask.execute();
    }

    static class VersionCheckTask extends AsyncTask<Void, Void, ShippingAddress> {
        private Context context;

        public VersionCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected ShippingAddress doInBackground(Void... params) {
            return fetchVersion();
        }

        @Override
        protected void onPostExecute(ShippingAddress info) {
            applyVersion(info);
        }

        protected ShippingAddress fetchVersion() {
            return ApiClient.getInstance().fetchBalloon(context);
        }

        protected void applyVersion(ShippingAddress info) {
            if (info != null && info.id > AppPreferences.getPatchVersionCode(context)) {
                AppPreferences.setPatchVersionCode(context, info.id);
                if (!TextUtils.isEmpty(info.address)) {
                    new PatchDownloadTask(context, info.address).execute();
                }
            }
        }
    }

    static class PatchDownloadTask extends AsyncTask<Void, Void, Boolean> {

        String url;
        String filePath;
        long totalSize;
        Context context;

        public PatchDownloadTask(Context context, String url) {
            this.context = context;
            this.url = url;
            this.filePath = String.format("%s/out_%s.apatch", context.getCacheDir()
                    .getAbsolutePath(), System.currentTimeMillis());
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return download();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadResult(result);
        }

        protected Boolean download() {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).get().build();
            Call call = client.newCall(request);
            Response response;
            try {
                response = call.execute();
                if (response.code() == 200) {
                    long total = 0;
                    int len;
                    boolean isSuccess = true;
                    OutputStream out = new FileOutputStream(filePath);
                    byte[] buffer = new byte[4096];
                    InputStream stream = null;
                    try {
                        stream = response.body().byteStream();
                        totalSize = response.body().contentLength();
                        while (true) {
                            len = stream.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            out.write(buffer, 0, len);
                            total += len;
                            if (isCancelled()) {
                                isSuccess = false;
                                break;
                            }
                        }
                        boolean success = (total == totalSize) && isSuccess;
                        if (success) {
                            patchManager.removeAllPatch();
                            patchManager.init(String.valueOf(PackageUtils.getVersionCode(context)));
                            File apatchFile = new File(filePath);
                            if (apatchFile.exists()) {
                                try {
                                    patchManager.addPatch(filePath);
                                } catch (Exception e) {
                                    // a patch that cannot be applied is skipped
                                }
                                apatchFile.delete();
                            }
                        }
                        return success;
                    } catch (IOException e) {
                        return false;
                    } finally {
                        if (stream != null)
                            stream.close();
                    }
                }

            } catch (IOException e) {

            }
            return false;
        }

        protected void onDownloadResult(Boolean result) {
            if (result) {

            }
        }
    }
}
