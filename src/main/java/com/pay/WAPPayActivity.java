/*
 * Shows the channel 13 payment page in a full-screen WebView loaded from the "url" extra, and
 * closes on the first navigation the page tries. WapPayClient logs each URL, then hands a link
 * containing the pay scheme string to the system, shows success for one fixed page, and shows
 * failure for anything else.
 */
package com.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crash.report.ErrorReporter;

public class WAPPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String pay_info = intent.getStringExtra("url");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WapPayClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(pay_info);
    }


    private class WapPayClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = false;
            ErrorReporter.log(Uri.parse(url).toString());
            // The scheme test is a substring match and the success test is an exact string match;
            // only the scheme case returns true.
            if (Uri.parse(url).toString().contains("weixin://wap/pay")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                finish();
                override = true;
            } else if (Uri.parse(url).toString().equals("https://pay.swiftpass.cn/assets/templates/pay/successpay.html")) {
                Toast.makeText(WAPPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(WAPPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                finish();
            }


            return override;
        }
    }

}
