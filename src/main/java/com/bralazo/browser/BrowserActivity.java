/*
 * Shows one web page in a pull-to-refresh WebView, loaded from a URL or an HTML fragment carried
 * by the launching Intent. onCreate must call setupWebView, then initTitleView, then handleIntent,
 * because handleIntent uses both views and starts the load. The WebViewClient hands payment links
 * to other apps and keeps the bridge's page URL, the loading view and the title in step with each
 * load. Pull-down, the title bar's reload button and UpdateObservable notifications all reload the
 * same source.
 */
package com.bralazo.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bralazo.util.AppDetector;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.ApiUrls;
import com.bralazo.event.PrefsHelper;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.UpdateObservable;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshWebView;

import java.net.URISyntaxException;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;

public class BrowserActivity extends Activity implements Observer {

    private static final String mPageName = BrowserActivity.class.getSimpleName();

    /** 类似http://www.baidu.com的URL地址 */
    public static final String KEY_URL = "BrowserActivity.KEY_URL";

    /** Activity 标题 */
    public static final String KEY_TITLE = "BrowserActivity.KEY_TITLE";

    /** 打开页面的加渠道号参数 */
    public static final String KEY_EXTRA_CHN = "BrowserActivity.CHN";

    /** HTML 片段 */
    public static final String KEY_DATA = "BrowserActivity.KEY_DATA";

    public static final int LOGIN_REQUEST_CODE = 0x1728;
    public static final int USER_INFO_REQUEST_CODE = 0x1411;

    /**
     * getSubtitle keeps only the text before the first occurrence of this separator.
     */
    private static final String TITLE_SEPARATOR = " - ";

    private PullToRefreshWebView mWebView;

    private TitleBar mTitleBar;

    private View mLoadingView;

    private String mUrl,mData,mTitle;

    /**
     * Read from KEY_EXTRA_CHN, default true; when set, handleIntent appends a chn parameter to the
     * URL.
     */
    private boolean mIsAddChn = true;

    /**
     * True only between onResume and onPause; the page reads it through the bridge's isActive.
     */
    private boolean mIsShown = false;

    private final DownloadListener mDownloadListener = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {

		}
	};

	 /**
	  * Set by refresh and cleared in onPageFinished; while set, onPageStarted leaves the full
	  * loading view hidden during a pull or observer reload.
	  */
	 private boolean mRefreshing;

    /**
     * Bridge from WebViewUtil.setupWebView; onPageStarted passes it each URL so getUserInfo can
     * check the page's origin.
     */
    private JavaScriptUtil mJavaScriptUtil;
    
    private WebViewClient mViewClient = new WebViewClient(){
    	// Returning true keeps the WebView from loading the URL. The payment return link and the
    	// payment-app links all close this activity. A payment-app link is handed off to its app
    	// first, or a toast is shown when the checked app is missing. Other URLs take the default
    	// answer.
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		boolean needRefresh = true;

    		if ( url.contains("/api/v1/pay/shenfutong/return/") ){   //支付成功或失败后线下的链接
    			finish();
    		}else if (Uri.parse(url).toString().contains("weixin://wap/pay")){
    			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
    			startActivity(intent);
    			finish();
    		}else if(url.toLowerCase().contains("platformapi/startapp")&&url.toLowerCase().contains("scheme=alipays")){
    			//判断支付宝是否安装，启动支付宝
    			if(AppDetector.isAlipayInstalled(BrowserActivity.this)){
    				try {
						// Intent links are parsed, then component and selector are cleared and
						// BROWSABLE is added, so the link can only reach an activity that accepts
						// browsable intents rather than one named inside the URL; the activity
						// closes even if parsing fails.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );
						intent.addCategory("android.intent.category.BROWSABLE" );
						intent.setComponent( null );
						intent.setSelector( null );
						startActivityIfNeeded(intent,-1);
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
    				finish();
    			}else{
    				Toast.makeText(BrowserActivity.this, "未安装支付宝", Toast.LENGTH_LONG).show();
    				finish();
    			}
    	    }else{
    			needRefresh = super.shouldOverrideUrlLoading(view, url);
    		}

    		return needRefresh;
    	}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Set at page start so the bridge judges the page being loaded, not the previous one.
            mJavaScriptUtil.setPageUrl(url);

        	if (!mRefreshing) {
        		mLoadingView.setVisibility(View.VISIBLE);
        	}
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            updateTitle(view.getTitle());

            mLoadingView.setVisibility(View.GONE);

            // Ends any pull state and clears mRefreshing, so the next load started by a link shows
            // the loading view again.
            mWebView.onRefreshComplete();

            mRefreshing = false;

            view.scrollTo(view.getScrollX(), view.getScrollY() + 1);
        }

    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            updateTitle(title);
        }

    };

    /**
     * Gates both pull-down refresh and the title bar's reload button; the page can switch it via
     * the bridge's setPullRefreshEnable.
     */
    private boolean mPullRefreshEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_layout);
        mLoadingView = findViewById(R.id.my_loading_layout);
        setupWebView();
        initTitleView();
        handleIntent();

        // Each UpdateObservable notification reloads through update; onDestroy removes this
        // observer.
        ObservableRegistry.getInstance().get(UpdateObservable.class).addObserver(this);
    }

    private void handleIntent() {
        Intent intent = getIntent();

        if (intent == null) {
            finish();
        }

        mUrl = intent.getStringExtra(BrowserActivity.KEY_URL);

        mData = intent.getStringExtra(KEY_DATA);
        
        mTitle = intent.getStringExtra(BrowserActivity.KEY_TITLE);
        
        mIsAddChn = intent.getBooleanExtra(KEY_EXTRA_CHN, true);

        if (TextUtils.isEmpty(mUrl) && TextUtils.isEmpty(mData)) {
            finish();
        }

        if (mWebView == null) {
            finish();
        }

        if (!TextUtils.isEmpty(mUrl)) {

            if (mIsAddChn) {
                String channel =  AppDetector.getChannel(getApplicationContext());
                final boolean hasQuestionMark = mUrl.contains("?");
                // Example: a URL with "?a=1" gets "&chn=" plus the channel, and one without a
                // query gets "?chn=". mUrl keeps the parameter, so refresh reloads it too.
                mUrl = hasQuestionMark ? (new StringBuilder(mUrl).append("&chn=").append(channel).toString()) :  (new StringBuilder(mUrl).append("?chn=").append(channel).toString());
            }
            ((WebView)mWebView.getRefreshableView()).loadUrl(mUrl);
        } else {
           ((WebView)mWebView.getRefreshableView()).loadData(mData, "text/html; charset=UTF-8", null);
        }

        // An explicit title shows first; updateTitle replaces it when the page reports a usable
        // title.
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleBar.setTitle(mTitle);
        }
    }


    private void initTitleView() {
        mTitleBar = (TitleBar) findViewById(R.id.titlebar);

        mTitleBar.setOnLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // goBack runs for its effect (hiding the loading view or stepping back in history),
               // and the activity then closes whatever it returned.
               goBack();
               finish();
            }
        }).setOnRightClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		if (mPullRefreshEnable) {
                    ((WebView)mWebView.getRefreshableView()).reload();
                }
        	}
        }).setRightVisible(View.VISIBLE).setRightText(R.string.happy_buy_browser_right_text);
    }

    private void setupWebView() {
    	mWebView = (PullToRefreshWebView) findViewById(R.id.web_view);

    	// Creating the bridge before any load ensures onPageStarted finds mJavaScriptUtil set. The
    	// page's goBack closes the activity when BrowserActivity.goBack finds nothing to undo.
    	mJavaScriptUtil = WebViewUtil.setupWebView(mWebView ,this, new JavaScriptUtil.ScriptCallBack() {
			
			@Override
			public void hideTopBar() {
				BrowserActivity.this.hideTopBar();
			}
			
			@Override
			public void goBack() {
				if(!BrowserActivity.this.goBack()){
					BrowserActivity.this.finish();
				}
			}
		});
        
        ((WebView)mWebView.getRefreshableView()).setWebViewClient(mViewClient);
        ((WebView)mWebView.getRefreshableView()).setDownloadListener(mDownloadListener);
        ((WebView)mWebView.getRefreshableView()).setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) {
            }
        });
        ((WebView)mWebView.getRefreshableView()).setWebChromeClient(mWebChromeClient);
        mWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<WebView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
                if (mPullRefreshEnable) {
                    refresh();
                } else {
                    // When refresh is disabled, the pull state is ended after a 10 ms post, with
                    // no reload.
                    UiUtils.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mWebView.onRefreshComplete();
                        }
                    }, 10);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {

            }

        });

    }

    /**
     * Reloads the original source, the URL with any chn parameter or else the HTML fragment;
     * mRefreshing keeps the loading view hidden for this load.
     */
    private void refresh() {
        mRefreshing = true;

        if (!TextUtils.isEmpty(mUrl)) {
            ((WebView)mWebView.getRefreshableView()).loadUrl(mUrl);
        } else if (!TextUtils.isEmpty(mData)) {
            ((WebView)mWebView.getRefreshableView()).loadData(mData, "", "utf-8");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatsTracker.trackPageStart(mPageName);
        StatsTracker.startSession(this);
        
        mIsShown = true;
    }

    /**
     * Empty titles leave the bar unchanged; a subtitle beginning with http or www is replaced by
     * the fixed app title.
     */
    private void updateTitle(String title) {
        String subTitle = getSubtitle(title);

        if (!TextUtils.isEmpty(subTitle)) {
            if (subTitle.startsWith("http") || subTitle.startsWith("www")) {
                mTitleBar.setTitle("欢乐购");
            } else {
                mTitleBar.setTitle(subTitle);
            }
        }
    }

    /**
     * Example: "A - B - C" gives "A", a title without the separator comes back whole, and " - B"
     * gives "", which updateTitle then ignores. Null and empty titles pass through unchanged.
     */
    private String getSubtitle(String title) {
        String result = title;

        if (!TextUtils.isEmpty(title)) {
            String[] subTitle = title.split(TITLE_SEPARATOR);

            if (subTitle.length > 0) {
                result = subTitle[0];
            }
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && goBack()) {
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when it consumed a back action: a visible loading view is hidden first,
     * otherwise the WebView steps back in history. With no history it blanks the page with empty
     * HTML and returns false, so onKeyDown and the bridge callback let the activity close.
     */
    public boolean goBack() {
    	boolean result = true;
    	if(mLoadingView.getVisibility() == View.VISIBLE) {
    		mLoadingView.setVisibility(View.GONE);
    	}else {
    		if (mWebView != null && ((WebView)mWebView.getRefreshableView()).canGoBack()) {
    			((WebView)mWebView.getRefreshableView()).goBack();
    		}else {
    			result = false;
    			((WebView)mWebView.getRefreshableView()).loadData("", "text/html", "utf-8");
    		}
    	}
    	return result;
    }

    public void hideTopBar() {
        findViewById(R.id.top_bar).setVisibility(View.GONE);
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    @Override
    public void update(Observable observable, Object data) {
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObservableRegistry.getInstance().get(UpdateObservable.class).deleteObserver(this);
    }

    @Override
    protected void onStop() {

        // Leaving a page whose URL contains chargeTurntableUrl posts a PrefsHelper event on the
        // default EventBus, before super.onStop runs.
        if (!TextUtils.isEmpty(mUrl) && mUrl.contains(ApiUrls.chargeTurntableUrl)) {
            EventBus.getDefault().post(new PrefsHelper());
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        StatsTracker.trackPageEnd(mPageName);
        StatsTracker.endSession(this);
        
        mIsShown = false;
    }
    
	public boolean isShown() {
		return mIsShown;
	}
}
