/*
 * Shows a web page for logged-in users inside a pull-to-refresh WebView under a title bar.
 * createView wires the title bar buttons, the script bridge and a WebViewClient, fills in a
 * default address and registers with EventBus. onPageStart then either opens the login screen or
 * loads the address once. The client redirects logged-out users to login instead of following
 * links, toggles a loading overlay and shows the back button only when history exists. A
 * PaymentType event reloads the starting address, and onDestroy unregisters from EventBus.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.browser.JavaScriptUtil;
import com.bralazo.browser.WebViewUtil;
import com.bralazo.event.PaymentType;
import com.bralazo.user.LoginActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshWebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameCityFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Starting address; it may be set before createView, otherwise it defaults to the game city
     * page under ApiUrls.webBaseUrl.
     */
    public String url;
    private PullToRefreshWebView webView;
    private JavaScriptUtil javaScriptUtil;
    private TitleBar titleBar;
    private boolean quietLoading;
    private Boolean canReload = true;
    private View loadingView;

    @Override
    public View createView(Context context) {
        View mainView = View.inflate(context, R.layout.fragment_game_city, null);
        rootView = mainView;
        titleBar = (TitleBar) mainView.findViewById(R.id.titlebar);
        titleBar.setRightImageVisible(View.VISIBLE).setRightVisible(View.VISIBLE).setOnRightClickListener(this);
        titleBar.setTitle(getResources().getString(R.string.gamecity_title));
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        }).setOnRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reloads the current page, not the starting address, and only while canReload is
                // true.
                if (canReload){
                    webView.getRefreshableView().reload();
                }
            }
        }).setRightVisible(View.VISIBLE).setRightText(R.string.happy_buy_browser_right_text);

        loadingView = mainView.findViewById(R.id.my_loading_layout);
        webView = (PullToRefreshWebView) mainView.findViewById(R.id.web_view);
        // The returned script bridge routes the page's back request to handleBack; requests to
        // hide the top bar do nothing.
        javaScriptUtil = WebViewUtil.setupWebView(webView, getContext(), new JavaScriptUtil.ScriptCallBack() {
            @Override
            public void hideTopBar() {

            }

            @Override
            public void goBack() {
                handleBack();
            }
        });
        // Set after setupWebView so that this client is the one in effect.
        webView.getRefreshableView().setWebViewClient(webClient);
        if (TextUtils.isEmpty(url)) {
            url = ApiUrls.webBaseUrl + "/discovery/game_city";
        }
        // Registered here and unregistered in onDestroy, so updateStatus only receives events
        // while the fragment is alive.
        EventBus.getDefault().register(this);
        return mainView;
    }

    public GameCityFragment(Activity activity) {
        super(activity);
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onClick(View v) {
        if (v == titleBar.getRightContainer()){
        }
    }

    /**
     * Returns true when the back press was absorbed here, by hiding the overlay or stepping back
     * in history. Returns false when there was nothing to go back to, after loading an empty page.
     */
    public boolean handleBack() {
        boolean isLeaveArea;
        if (loadingView.getVisibility() == View.VISIBLE) {// 如果正在loading
            loadingView.setVisibility(View.GONE);
            isLeaveArea = true;
        } else {
            if (webView != null && webView.getRefreshableView().canGoBack()) {
                webView.getRefreshableView().goBack();
                isLeaveArea = true;
            } else {
                webView.getRefreshableView().loadData("", "text/html", "utf-8");
                isLeaveArea = false;
            }
        }
        return isLeaveArea;
    }

    @Override
    public void onPageStart() {
        if (!UserManager.isLoggedIn(getContext())) {
            openLogin();
        } else {
            // Loads only when the WebView has no address yet, so returning to the page keeps the
            // current page instead of reloading it.
            if (TextUtils.isEmpty(webView.getRefreshableView().getUrl()) && !TextUtils.isEmpty(url)) {
                webView.getRefreshableView().loadUrl(url);
            }
            super.onPageStart();
        }
    }

    private void openLogin() {
        Intent it = new Intent(getContext(), LoginActivity.class);
        ActivityLauncher.launchIntent(getContext(), it);
    }



    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isOverride;
            // Returning true stops the WebView from navigating, so logged-out users get the login
            // screen instead; otherwise the default decision applies.
            if (!UserManager.isLoggedIn(getContext())) {
                openLogin();
                isOverride = true;
            } else {
                isOverride = super.shouldOverrideUrlLoading(view, url);
            }
            return isOverride;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            javaScriptUtil.setPageUrl(url);
            // The overlay is suppressed while quietLoading is set.
            if (!quietLoading) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView.setVisibility(View.GONE);
            webView.onRefreshComplete();
            // Scrolls down by one pixel after every finished load.
            view.scrollTo(view.getScrollX(), view.getScrollY() + 1);
            // INVISIBLE rather than GONE keeps the button's space in the title bar when there is
            // no history.
            if (view.canGoBack()) {
                titleBar.setLeftVisible(View.VISIBLE);
            } else {
                titleBar.setLeftVisible(View.INVISIBLE);
            }
        }
    };

    /**
     * Runs on the main thread for any PaymentType event, returning the WebView to the starting
     * address and dropping any in-page navigation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateStatus(PaymentType type) {
        if (!TextUtils.isEmpty(url)){
            webView.getRefreshableView().loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // Without this, EventBus would keep a reference to this fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
