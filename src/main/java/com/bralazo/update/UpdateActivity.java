/*
 * Displays an available update and lets the user open its download link. The URL, message text and
 * a download-or-install flag arrive as intent extras. The flag only picks the button label, and
 * the update button hands the URL to whatever activity handles ACTION_VIEW for it, then closes the
 * screen. When AppPreferences marks the update as forced, the close button is hidden and key
 * presses are consumed, leaving the update button as the way out.
 */
package com.bralazo.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;

public class UpdateActivity extends Activity implements View.OnClickListener {
    private TextView messageView;
    private ImageView closeButton;
    private Button updateButton;
    private String downloadUrl;
    private String content;
    private boolean needDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_service);
        messageView = (TextView) findViewById(R.id.update_msg);
        updateButton = (Button) findViewById(R.id.update);
        closeButton = (ImageView) findViewById(R.id.close_btn);
        updateButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        Intent data = getIntent();
        if (data != null) {
            downloadUrl = data.getStringExtra("UpdateActivity.KEY_URL");
            content = data.getStringExtra("UpdateActivity.KEY_CONTENT");
            // needDownload defaults to true when the extra is absent.
            needDownload = data.getBooleanExtra("UpdateActivity.KEY_NEED_DOWNLOAD", true);
        }

        // finish() does not end onCreate, so the views below are still set up before the activity
        // closes.
        if (TextUtils.isEmpty(downloadUrl)) {
            finish();
        }

        if (needDownload) {
            updateButton.setText("立即更新");
        } else {
            updateButton.setText("立即安装");
        }

        if (AppPreferences.isUpModeForced(this)) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }

        messageView.setText(content);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update) {
            // The viewer is launched while this activity is still running; if that fails, openUrl
            // catches the error and the screen closes anyway.
            this.openUrl();
            this.finish();
        } else if (v.getId() == R.id.close_btn) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean forced = AppPreferences.isUpModeForced(this);
        // Returning true consumes every key, Back included, while the update is forced.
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
    }

    private void openUrl() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Uri.parse accepts any string; if no activity handles the intent, startActivity
            // throws ActivityNotFoundException, which the catch below absorbs.
            intent.setData(Uri.parse(downloadUrl));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
