/*
 * Displays the signed-in user's rebate QR code, fetched as an authenticated image and shown in a
 * single ImageView. On each resume the session is checked. A missing session opens login once and
 * finishes the screen the next time. A session for a different account than the last one loaded
 * starts a background fetch. lastAccountId is written on both the worker thread and the UI thread
 * and records which account the current image belongs to.
 */
package com.bralazo.rebate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.user.LoginActivity;
import com.millionaire.happybuy.R;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;

public class RebateQRCodeActivity extends Activity {

    private ImageView qrCodeView;
    private boolean loginPrompted;
    /**
     * Account whose code was last requested; null means nothing has been loaded yet or the last
     * fetch failed, so the next resume fetches again.
     */
    private String lastAccountId;
    private QrCodeTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rebate_qrcode_activity_layout);

        initView();

        EventReporter.reportRebateQrcodeActivityShow(this);
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.title)).
                setText(getString(R.string.happy_buy_my_recharge_rebate_qrcode));

        qrCodeView = (ImageView)findViewById(R.id.qrcode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkLogin();
    }

    private void checkLogin() {
        //check user is logged
        Credentials credentials = UserManager.getSession(this);
        if(null != credentials) {
            // Resuming with the same account skips the fetch, so the image already shown stays. A
            // switched account or a null lastAccountId triggers a reload.
            if(!TextUtils.equals(credentials.getUser(), lastAccountId)) {
                loadQrCode();
            }
        } else {
            if(!loginPrompted){
                loginPrompted = true;
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                finish();
            }
        }
    }

    private void loadQrCode() {
        //generate qrcode
        if(loadTask != null) {
            // Cancelling stops an older request's onPostExecute from running, so only the newest
            // bitmap is shown.
            loadTask.cancel(true);
        }
        loadTask = new QrCodeTask();
        loadTask.execute();
    }

    private class QrCodeTask extends AsyncTask<Void, Object, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            return generateQrCode(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showQrCode(result);
        }

        protected Bitmap generateQrCode(Void... param) {
            Bitmap bitmap = null;
            Credentials credentials = UserManager.getSession(RebateQRCodeActivity.this);
            if(credentials != null) {
                // Recorded before the download so a resume during the fetch doesn't start a
                // duplicate; showQrCode clears it again on failure.
                lastAccountId = credentials.getUser();
                // Appends source=android_client to the configured QR code address before the
                // authenticated download with the session credentials.
                String url = Uri.parse(ApiService.qrcodeUrl).buildUpon().
                        appendQueryParameter("source", "android_client").
                        toString();
                bitmap = ImageLoader.fetchAuthBitmap(RebateQRCodeActivity.this, url,
                        credentials);
            }
            return bitmap;
        }

        protected void showQrCode(Bitmap result) {
            if(null != result) {
                qrCodeView.setImageBitmap(result);
            } else {
                lastAccountId = null;
            }
        }
    }
}
