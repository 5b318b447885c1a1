/*
 * Configures the WebView inside a pull-to-refresh wrapper for the browser screen: pull mode off,
 * zoom, DOM storage, JavaScript and cache settings. It then attaches a JavaScriptUtil bridge under
 * the name "yyg" and returns it. The caller passes the bridge's callback and must keep its page
 * URL current.
 */
package com.bralazo.browser;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshWebView;

public class WebViewUtil {

	/**
	 * Returns the page bridge, whose page URL the caller's WebViewClient keeps up to date.
	 */
	public static JavaScriptUtil setupWebView(PullToRefreshWebView pullWebView, Context context,
			JavaScriptUtil.ScriptCallBack scriptCallBack) {
		
		// disable pull-to-refresh
		pullWebView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		WebSettings settings = ((WebView)pullWebView.getRefreshableView()).getSettings();
		settings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			settings.setLoadWithOverviewMode(true); // Zoom out to fit content width
			settings.setDomStorageEnabled(true); // Enable DOM storage API
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		}
		settings.setJavaScriptEnabled(true); // Enable JavaScript
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setLightTouchEnabled(true);
		settings.setSupportZoom(true);
		settings.setSaveFormData(true);
		settings.setSavePassword(true);
		// DOM storage is enabled here again, so it is on whatever the API level check above
		// decided.
		settings.setDomStorageEnabled(true);
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		settings.setDefaultTextEncodingName("UTF-8");
		String appCacheDir = context.getApplicationContext()
				.getCacheDir().getAbsolutePath();
		settings.setAppCachePath(appCacheDir);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(false);
		JavaScriptUtil javaScriptUtil = new JavaScriptUtil(context);
		javaScriptUtil.setScriptCallBack(scriptCallBack);
		((WebView)pullWebView.getRefreshableView()).addJavascriptInterface(javaScriptUtil,"yyg");

		// Each touch requests focus on the touched view and returns false, so the event still
		// reaches the WebView's own handling.
		pullWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocus();
				return false;
			}
		});
		return javaScriptUtil;
	}

}
