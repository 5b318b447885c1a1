/*
 * Shows the progress of an update download: it reads the URL from its launch intent, starts a
 * DownloadTask with itself as listener, and mirrors each progress callback into a bar and a
 * percentage label. onFinished closes the screen, and the downloading flag tells onDestroy whether
 * the screen closed before the task ended. While AppPreferences marks the update as forced, key
 * presses are consumed.
 */
package com.bralazo.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;

public class DownloadProgressActivity extends Activity implements View.OnClickListener, DownloadTask.DownloadListener {
    private ProgressBar progressBar;
    private TextView progressText;
    private String downloadUrl;

    /**
     * True from the moment the task starts until onFinished clears it.
     */
    private boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_download);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.progress_text);

        Intent data = getIntent();
        if (data != null) {
            downloadUrl = data.getStringExtra("DownloadProgressActivity.KEY_URL");
        }
        // Without a URL the screen closes before any task starts, and the return leaves
        // downloading false.
        if (TextUtils.isEmpty(downloadUrl)) {
            finish();
            return;
        }

        downloading = true;

        new DownloadTask(this, downloadUrl, false, this).execute();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so Back cannot dismiss the screen in forced
        // mode.
        boolean forced = AppPreferences.isUpModeForced(this);
        return forced ? forced : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only reached with the flag set when the activity goes away before onFinished; nothing
        // here cancels the task, so it keeps running.
        if (downloading)
            Toast.makeText(this, "已转入后台下载", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgress(long total, long now) {
        // Float division avoids integer truncation: now 2048 of total 8192 gives 0.25, then 25.
        int percent = (int)((now / (float)total) * 100);
        progressBar.setProgress(percent);
        progressText.setText(String.format("下载中: %s%%", percent));
    }

    @Override
    public void onFinished(boolean success) {
        progressBar.setProgress(100);
        downloading = false;
        finish();
    }
}
