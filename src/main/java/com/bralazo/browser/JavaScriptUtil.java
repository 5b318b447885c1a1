/*
 * Native bridge exposed to page scripts, where each @JavascriptInterface method can be called from
 * the page's JavaScript. Bridge methods run on a WebView background thread, so the goBack,
 * hideNativeTopBar, executeCommand and saveToClipBoard calls are posted through UiUtils.post.
 * Others read preferences, share counts or the session and return values directly. The hosting
 * Context's type, checked with instanceof, decides what several calls do. The activity's
 * WebViewClient keeps the page URL current, so getUserInfo can limit account data to the app's own
 * web origin.
 */
package com.bralazo.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.EventReporter;
import com.bralazo.util.PackageUtils;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.UiUtils;
import com.bralazo.Main.BaseFragment;
import com.bralazo.Main.GameCityFragment;
import com.bralazo.MainActivity;
import com.bralazo.activity.WealthyGodActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.share.SocialShareManager;
import com.bralazo.view.BottomBarView;
import com.pay.ChargeActivity;
import com.tencent.android.tpush.XGPushManager;

public class JavaScriptUtil {

    /**
     * Usually the hosting activity, which the instanceof checks below rely on.
     */
    private Context mContext;
    private ScriptCallBack mScriptCallBack;
    /**
     * Volatile because the WebViewClient writes it on the main thread while getUserInfo reads it
     * on the bridge thread.
     */
    private volatile String pageUrl;

    public JavaScriptUtil(Context context) {
        mContext = context;
    }

    public void setScriptCallBack(ScriptCallBack scriptCallBack) {
        mScriptCallBack = scriptCallBack;
    }

    @JavascriptInterface
    public void jsTest(){
        Toast.makeText(mContext, "call native success.",Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void goHome() {
        int currentLabelIndex = BottomBarView.getMainIndex(mContext);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("extra_index", currentLabelIndex);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void goRechargeWithAmount(int amount) {
        Intent intent = new Intent(mContext, ChargeActivity.class);
        intent.putExtra("KEY_CHARGE_AMOUNT", amount);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void goRecharge() {
        ActivityLauncher.launch(mContext, ChargeActivity.class);
    }

    @JavascriptInterface
    public void goShare(String title, String url, String desc, String imageUrl) {
        ShareHelper.shareWithLinks(mContext, url, title, desc, imageUrl,JavaScriptUtil.class.getSimpleName());
        EventReporter.reportShareClick(mContext, JavaScriptUtil.class.getSimpleName());
    }

    @JavascriptInterface
    public void goShare(String title, String url, String desc, String imageUrl, String entrance) {
        ShareHelper.shareWithLinks(mContext, url, title, desc, imageUrl, entrance);
        EventReporter.reportShareClick(mContext, entrance);
    }

    @JavascriptInterface
    public void goShareSign(String title, String url, String desc,
                            String imageUrl) {

    }

    @JavascriptInterface
    public int getVersionCode(){
       return PackageUtils.getVersionCode(mContext);
    }

    /**
     * The page the web view is loading, as its client reports it. Only pages of the app's own
     * web origin (scheme, host and port) get the user info.
     */
    public void setPageUrl(String url) {
        pageUrl = url;
    }

    /**
     * Returns "" unless the current page matches webBaseUrl in scheme and authority. Example: a
     * page on the same host but over another scheme, or on a different port, gets "". When
     * allowed, the result looks like {"token":"t","userID":"u","nickname":"n","avatar":"a"}; with
     * neither a session nor stored user info it is "".
     */
    @JavascriptInterface
    public String getUserInfo() {
        Uri page = pageUrl == null ? null : Uri.parse(pageUrl);
        Uri web = Uri.parse(ApiUrls.webBaseUrl);
        if (page == null || !TextUtils.equals(page.getScheme(), web.getScheme())
                || !TextUtils.equals(page.getAuthority(), web.getAuthority())) {
            return "";
        }
       StringBuilder info = new StringBuilder();
        Credentials credentials = UserManager.getSession(mContext);
         if (credentials != null) {
             String token = credentials.getToken();
             String userID = credentials.getUser();
             info.append("\"token\":").append("\"").append(token).append("\"").append(",\"userID\":").append("\"").append(userID).append("\"");
         }

        AccountInfo userInfo = UserManager.getUserInfo(mContext);
        if(userInfo != null) {
            String nickName = userInfo.nickName;
            String avatarId = userInfo.avatarId;
            info.append(",\"nickname\":").append("\"").append(nickName).append("\"").append(",\"avatar\":").append("\"").append(avatarId).append("\"");
        }
        String result = TextUtils.isEmpty(info.toString()) ? "" : String.format("{%s}", info);
        return result;
    }

    @JavascriptInterface
    public void executeCommand(final String jsonContent, final String purchaseUrl) {

        // The command runs in the posted runnable rather than on the bridge thread.
        UiUtils.post(new Runnable() {

            @Override
            public void run() {

                CommandUtil.executeCommand(mContext, jsonContent, purchaseUrl);
            }
        });
    }

    @JavascriptInterface
    public void saveToClipBoard(final String content) {

        UiUtils.post(new Runnable() {

            @Override
            public void run() {

                ClipboardManager copy = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText(null, content);
                copy.setPrimaryClip(clip);
            }
        });
    }

    @JavascriptInterface
    public void goBack() {
        // Posting moves the host callback off the bridge thread; with no callback set it does
        // nothing.
        UiUtils.post(new Runnable() {

            @Override
            public void run() {
                if (mScriptCallBack != null) {
                    mScriptCallBack.goBack();
                }
            }
        });
    }

    @JavascriptInterface
    public void hideNativeTopBar() {

        UiUtils.post(new Runnable() {

            @Override
            public void run() {
                if (mScriptCallBack != null) {
                    mScriptCallBack.hideTopBar();
                }
            }
        });
    }

    @JavascriptInterface
    public boolean shouldNotifyCart() {

        return (mContext instanceof WealthyGodActivity) ? true : false;
    }

    @JavascriptInterface
    public boolean canHideNativeTopBar() {

        return true;
    }

    @JavascriptInterface
    public boolean canReceiveZeroBuyNotification() {
        return AppPreferences.isZeroBuyNotify(mContext);
    }

    /**
     * Keeps the push tag and the stored preference in step: the "zerobuy" tag is set or removed,
     * then the flag read by canReceiveZeroBuyNotification is saved.
     */
    @JavascriptInterface
    public void setReceiveZeroBuyNotificaton(boolean isReceived) {

        if (isReceived) {
            XGPushManager.setTag(mContext, "zerobuy");
        } else {
            XGPushManager.deleteTag(mContext, "zerobuy");
        }

        AppPreferences.setZeroBuyNotify(mContext, isReceived);
    }

    /**
     * Returns SocialShareManager's share count for this uid and url pair, not a boolean.
     */
    @JavascriptInterface
    public int isZeroBuyShareSuccess(String uid, String url) {

        return SocialShareManager.getInstance().getShareCountFor(uid, url);
    }

    @JavascriptInterface
    public int isShareSuccess(String shareTitle) {

        return SocialShareManager.getInstance().getShareCount(shareTitle);
    }

    @JavascriptInterface
    public void setPullRefreshEnable(boolean enable) {

        // Only a BrowserActivity host acts on this; for any other host the call does nothing.
        if (mContext instanceof BrowserActivity) {
            ((BrowserActivity)mContext).setPullRefreshEnable(enable);
        }
    }
    
    @JavascriptInterface
    public String getFlyKey() {
    	return AppPreferences.getStartUpFileName(mContext);
    }
    
    
    /**
     * In MainActivity, returns the negation of GameCityFragment.isVisible when that fragment is
     * current. In BrowserActivity, returns whether the activity is between onResume and onPause.
     * Any other host, or another current fragment, yields true.
     */
    @JavascriptInterface
    public Boolean isActive(){
    	
    	if (mContext instanceof MainActivity) {
    		BaseFragment baseFragment = ((MainActivity)mContext).getCurrentFragment();
    		if (baseFragment instanceof GameCityFragment){
    			return !((GameCityFragment)baseFragment).isVisible();
    		}
    	}else if(mContext instanceof BrowserActivity){
    		return ((BrowserActivity)mContext).isShown();
    	}
    	
    	return true;
    }

    /**
     * Actions the page can ask of the host activity; BrowserActivity supplies both when it sets up
     * the WebView.
     */
    public interface ScriptCallBack {

        void hideTopBar();

        void goBack();
    }
}
