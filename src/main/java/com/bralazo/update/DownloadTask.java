/*
 * Downloads an APK over HTTP on a background thread into a fixed file in external storage, reports
 * byte counts to a listener and, after a complete download, hands the file to the system package
 * installer. doInBackground succeeds only when the bytes written equal the reported content
 * length. onPostExecute stores that length in AppPreferences, and installApk reads it back to
 * check the file size. installApk also requires the archive to carry the installed app's package
 * name and signatures. The listener hears the result after the install attempt.
 */
package com.bralazo.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bralazo.util.AppPreferences;
import com.bralazo.util.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DownloadTask extends AsyncTask<Void, Long, Boolean> {
    private Context context;
    private String url;
    private String filePath;
    private DownloadListener listener;
    private boolean forceDownload;

    /**
     * Written on the worker thread and read in onPostExecute; stays 0 when no 200 response
     * arrived.
     */
    private long contentLength;

    /**
     * The file name is fixed, so each task deletes any earlier file at that path before
     * downloading.
     */
    public DownloadTask(Context context, String url, boolean forceDownload, DownloadListener listener) {
        this.context = context;
        this.url = url;
        filePath = Environment.getExternalStorageDirectory() + "/new_file_201611201659.apk";
        this.forceDownload = forceDownload;
        this.listener = listener;

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Both callbacks run on the main thread; onProgress takes total first and the downloaded count
     * second.
     */
    public interface DownloadListener {
        public void onProgress(long total, long now);

        public void onFinished(boolean success);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        long downloaded = 0L;
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Call call = httpClient.newCall(request);
        try {
            Response response = call.execute();

            int code = response.code();
            // Any status other than 200 returns false without creating the file.
            if (code == 200) {
                OutputStream out = new FileOutputStream(filePath);
                InputStream in = null;
                try {
                    in = response.body().byteStream();
                    byte[] buffer = new byte[4096];
                    int byteCount = 0;
                    // contentLength() is -1 when the server sends no length, and then the equality
                    // check below cannot succeed.
                    contentLength = response.body().contentLength();

                    // The first update reports 0 bytes before any read.
                    publishProgress(0l, contentLength);

                    while ((byteCount = in.read(buffer)) != -1) {
                        out.write(buffer, 0, byteCount);
                        downloaded += byteCount;
                        publishProgress(downloaded, contentLength);

                        // Cancellation is checked after each chunk, so at most one more 4096-byte
                        // buffer is written after cancel().
                        if (isCancelled()) {
                            return false;
                        }
                    }

                    // A stream that ends early, for example 3000000 of 3500000 bytes, yields false
                    // and no install.
                    return (downloaded == contentLength);

                } catch (IOException e) {
                } finally {
                    // The nested finally closes the file stream even if closing the input stream
                    // throws.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // Values were published as (downloaded, total), so they are swapped here to match
        // onProgress(total, now).
        if (listener != null)
            listener.onProgress(values[1], values[0]);

        Logger.debugFormat("updateservice", "%s %%", (values[0] / (float) (values[1]) * 100));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The size must be stored before installApk, which compares the file length against it.
        if (result) {
            AppPreferences.setUpApkSize(context, contentLength);
            this.installApk(new File(filePath));
        } else {
            AppPreferences.setUpApkSize(context, 0L);

        }
        if (listener != null)
            listener.onFinished(result);
    }

    private void installApk(File apk) {

        if (apk == null || !apk.exists()) {
            return;
        }

        // A file length that differs from the stored length skips installation.
        long apkFileSize = apk.length();
        long packageFileSize = AppPreferences.getUpApkSize(context);
        if (apkFileSize != packageFileSize) {
            return;
        }

        if (!isSignedAsInstalledPackage(apk)) {
            return;
        }

        // Outside forced mode the stored update offer is cleared before installing; in forced mode
        // it stays in place.
        if (!AppPreferences.isUpModeForced(context)) {
            AppPreferences.setUpVersionCode(context, 0);
            AppPreferences.setUpVersionName(context, "");
            AppPreferences.setUpMessage(context, "");
            AppPreferences.setUpUrl(context, "");
            AppPreferences.setUpModeForced(context, false);
        }

        Log.e("OpenFile", apk.getName());
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // A file Uri with the package-archive MIME type opens the APK in the system installer;
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        intent.setDataAndType(Uri.fromFile(apk),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * True only when the archive parses, names this app's package and has a signature array equal,
     * element by element, to the installed package's; a missing signature list or a not-found
     * package gives false.
     */
    private boolean isSignedAsInstalledPackage(File apk) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !packageName.equals(archive.packageName) || archive.signatures == null) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
