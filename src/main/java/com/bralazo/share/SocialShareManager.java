/*
 * Singleton that sends shares to WeChat through its open SDK and to QQ and QZone through the
 * Tencent SDK, then turns their results into callbacks, analytics events and an in-memory result
 * table. share and shareBitmap take one platform bit and store the URL and gid the later result
 * belongs to; share also keeps the application context that QQ result reports and the server call
 * need. WeChat answers arrive in onResp. QQ answers arrive in onComplete, onError and onCancel
 * after the host passes its activity results to handleActivityResult. Each answer runs one notify
 * method, which calls the registered ShareCallback, records a result code and notifies Observable
 * observers with that code.
 */
package com.bralazo.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.easemob.easeui.R;
import com.bralazo.ApiUrls;
import com.bralazo.util.BitmapUtils;
import com.bralazo.util.EventReporter;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Observers receive an Integer: 2 on success, 3 on failure or cancel.
 */
public class SocialShareManager extends Observable implements IWXAPIEventHandler, IUiListener {
    /**
     * Distinct bits, so they can be OR-ed into a share_flag mask. share and shareBitmap expect
     * exactly one; a combined value such as 6 hits the default branch and sends nothing.
     */
    public static final int PLATFORM_QQ = 1;
    public static final int PLATFORM_QZONE = 2;
    public static final int PLATFORM_WECHAT = 4;
    public static final int PLATFORM_WECHAT_TIMELINE = 8;

    /**
     * Created eagerly. Fields such as shareUrl, gid and platformName describe only the latest
     * share, since each call overwrites them.
     */
    private static SocialShareManager INSTANCE = new SocialShareManager();
    /**
     * recordResult treats a URL as a goods share only when it starts with this prefix. URLs built
     * from SHARE_URL_FORMAT always do.
     */
    public static final String SHARE_URL = ApiUrls.webBaseUrl + "/discovery/free_buy";
    private static final String SHARE_URL_FORMAT = ApiUrls.webBaseUrl + "/discovery/free_buy?gid=%s&term=%s";
    private IWXAPI wxApi;
    private Tencent tencent;
    private ShareCallback callback;
    /**
     * Platform label used by the EventReporter calls made when a result arrives.
     */
    private String platformName;
    private String shareUrl;
    private String gid;
    /**
     * Set by share() but not by shareBitmap(). QQ result reports and reportShareUrl need it.
     */
    private Context appContext;
    /**
     * Holds the latest result code (1, 2 or 3) per key rather than a tally; each put replaces the
     * previous value.
     */
    private Map<String, Integer> shareCounts = new HashMap<>();

    public static SocialShareManager getInstance() {
        return INSTANCE;
    }

    private SocialShareManager() {}

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * shareUrl and gid are stored before dispatch, so the asynchronous result is recorded against
     * this share.
     */
    public void share(int platform, Context context, String title, String url, String content,
                      String imageUrl, String gid) {
        shareUrl = url;
        this.gid = gid;
        switch (platform) {
            case PLATFORM_WECHAT:
                shareWebpageToWeChat(context, title, url, content, imageUrl, SendMessageToWX.Req.WXSceneSession);
                platformName = "Wechat";
                break;

            case PLATFORM_WECHAT_TIMELINE:
                shareWebpageToWeChat(context, title, url, content, imageUrl, SendMessageToWX.Req.WXSceneTimeline);
                platformName = "WechatMoments";
                break;

            case PLATFORM_QQ:
                shareToQQ(context, title, url, content, imageUrl);
                platformName = "QQ";
                break;

            case PLATFORM_QZONE:
                shareToQzone(context, title, url, content, imageUrl);
                platformName = "QZone";
                break;

            default:
                break;
        }

        // Analytics events and appContext are set only when a platform name is present.
        if (!TextUtils.isEmpty(platformName)) {
            appContext = context.getApplicationContext();
            EventReporter.reportShare(context, platformName);
            EventReporter.reportShareItemClick(context, platformName, gid);
        }
    }

    /**
     * Writes a full-quality JPEG to a fixed file in the external storage root, truncating any
     * earlier copy; shareLocalImageToQQ reads the same path. If the file cannot be opened, nothing
     * is written and the method returns.
     */
    public void saveTempBitmap(Bitmap bitmap){
        File f = new File(Environment.getExternalStorageDirectory(), "2016_01_win_share.jpg");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears shareUrl and gid, so image-share results are stored under a null key and never reach
     * the URL table or the server. WeChat receives the bitmap in memory. QQ and QZone receive it
     * by file path, with cflag 2 for QQ and 1 for QZone. Unlike share, this sends no click events.
     */
    public void shareBitmap(int platform, Context context, Bitmap bitmap) {
        shareUrl = null;
        this.gid = null;
        switch (platform) {
            case PLATFORM_WECHAT:
                shareImageToWeChat(context, bitmap, SendMessageToWX.Req.WXSceneSession);
                platformName = "Wechat";
                break;

            case PLATFORM_WECHAT_TIMELINE:
                shareImageToWeChat(context, bitmap, SendMessageToWX.Req.WXSceneTimeline);
                platformName = "WechatMoments";
                break;

            case PLATFORM_QQ:
                saveTempBitmap(bitmap);
                shareLocalImageToQQ(context, 2);
                platformName = "QQ";
                break;

            case PLATFORM_QZONE:
                saveTempBitmap(bitmap);
                shareLocalImageToQQ(context, 1);
                platformName = "QZone";
                break;

            default:
                break;
        }
    }

    public void shareWebpageToWeChat(Context context, String title, String url, String content,
                                     String imageUrl, int flag) {
        // The WeChat API object is created and registered on first use and reused afterwards.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        // The thumbnail comes from the launcher icon resource.
        msg.setThumbImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = String.valueOf(System.currentTimeMillis());
        // The flag is passed straight through as the WeChat scene.
        req.scene = flag;
        wxApi.sendReq(req);
    }

    public void shareImageToWeChat(Context context, Bitmap bitmap, int flag) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }

        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumbnail is scaled to a fixed 480x800 whatever the source's aspect ratio. The
        // source is then recycled, so callers must not draw it again.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 480, 800, true);
        bitmap.recycle();
        msg.thumbData = BitmapUtils.compressToBytes(thumbBitmap,true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("img");
        req.message = msg;
        // flag is compared with 0 instead of being passed through: 0 selects a chat, and any other
        // value selects the timeline.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
                : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Example: 'img' gives 'img' followed by the current milliseconds; null gives the milliseconds
     * alone.
     */
    private String buildTransactionId(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Whichever of the three QQ methods runs first creates the shared Tencent instance. This one
     * passes the context as given; the others pass its application context. imageUrl is wrapped in
     * a one-element list.
     */
    public void shareToQzone(final Context context, String title, String url, String content,
                             String imageUrl) {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", url);
        ArrayList<String> imageUrlArray = new ArrayList<>();
        imageUrlArray.add(imageUrl);
        params.putStringArrayList("imageUrl", imageUrlArray);
        params.putString("appName",
                context.getResources().getString(com.millionaire.happybuy.R.string.happy_buy_app_name));
        // The cast throws ClassCastException if the context is not an Activity; the same holds for
        // the other QQ methods.
        tencent.shareToQzone((Activity) context, params, this);
    }

    public void shareToQQ(Context context, String title, String url, String content,
                          String imageUrl) {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
        }

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", url);
        params.putString("imageUrl", imageUrl);
        params.putString("appName",
                context.getResources().getString(com.millionaire.happybuy.R.string.happy_buy_app_name));
        tencent.shareToQQ((Activity) context, params, this);
    }

    /**
     * Shares the file written by saveTempBitmap. cflag is taken directly from the caller's flag.
     */
    private void shareLocalImageToQQ(Context context, int flag) {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
        }

        final Bundle params = new Bundle();
        params.putString("imageLocalUrl", Environment.getExternalStorageDirectory() + "/2016_01_win_share.jpg");
        params.putString("appName",
                context.getResources().getString(com.millionaire.happybuy.R.string.happy_buy_app_name));
        params.putInt("req_type", 5);
        params.putInt("cflag", flag);
        tencent.shareToQQ((Activity) context, params, this);
    }

    /**
     * Only these two request codes are handed to the Tencent SDK, and only once an instance
     * exists; other results are ignored. The SDK then calls onComplete, onError or onCancel on
     * this object.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if ((tencent != null)
                && ((requestCode == 10104) || (requestCode == 10103))) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }

    /**
     * Releases the SDK's resources; the tencent field stays set.
     */
    public void release() {
        if (tencent != null) {
            tencent.releaseResource();
        }
    }

    /**
     * Requests coming from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * WeChat results map ERR_OK to success, ERR_USER_CANCEL to cancel and any other code to
     * failure. Unlike the QQ callbacks, they send no EventReporter result.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                notifySuccess();
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                notifyCancel();
                break;

            default:
                notifyFailure();
                break;
        }
    }

    @Override
    public void onError(UiError uiError) {
        // The callback runs before the analytics report. The report is sent only if share() has
        // stored an application context.
        notifyFailure();
        if (appContext != null) {
            EventReporter.reportShareResult(appContext, platformName, gid, "error");
        }
    }

    @Override
    public void onComplete(Object o) {
        // Same order as onError, with the success result.
        notifySuccess();
        if (appContext != null) {
            EventReporter.reportShareResult(appContext, platformName, gid, "success");
        }
    }

    @Override
    public void onCancel() {
        notifyCancel();
        if (appContext != null) {
            EventReporter.reportShareResult(appContext, platformName, gid, "cancel");
        }
    }

    /**
     * Order: callback, then result 2 recorded for the current URL and gid, then observers. Without
     * setChanged, notifyObservers would do nothing.
     */
    private void notifySuccess() {
        if (callback != null) {
            callback.onSuccess();
        }

        recordResult(shareUrl, gid, 2);
        setChanged();
        notifyObservers(2);
    }

    private void notifyFailure() {
        if (callback != null) {
            callback.onFailure();
        }

        recordResult(shareUrl, gid, 3);
        setChanged();
        notifyObservers(3);
    }

    /**
     * Records the same code 3 as a failure, so stored results and observers cannot tell a cancel
     * from a failure; only the callback differs.
     */
    private void notifyCancel() {
        if (callback != null) {
            callback.onShareCancelled();
        }

        recordResult(shareUrl, gid, 3);
        setChanged();
        notifyObservers(3);
    }

    /**
     * Example: gid '12' and term '3' give SHARE_URL + '?gid=12&term=3', which recordResult later
     * parses back into the key '12_3'.
     */
    public static String buildShareUrl(String gid, String term) {
        return String.format(SHARE_URL_FORMAT, gid, term);
    }

    // result: 1 = share dialog shown, 2 = shared, 3 = failed or cancelled
    public void recordResult(String url, String gid, int result) {
        // Example: that URL with gid 'g' and result 2 stores 2 under '12_3' and under 'g', then
        // reports the share to the server. A null or foreign URL skips the URL table and stores
        // only under gid, which may itself be null.
        if ((url != null) && url.startsWith(SHARE_URL)) {
            recordUrlResult(url, result);
            if (result == 2) {
                reportShareUrl(shareUrl);
            }
        }

        putShareCount(gid, result);
    }

    /**
     * A missing query parameter becomes the text 'null' in the key, for example '12_null'.
     */
    public void recordUrlResult(String url, int result) {
        Uri uri = Uri.parse(url);
        String gid = uri.getQueryParameter("gid");
        String term = uri.getQueryParameter("term");
        recordResultForKey(gid, term, result);
    }

    private void recordResultForKey(String gid, String term, int result) {
        String key = String.format("%s_%s", gid, term);
        putShareCount(key, result);
    }

    private void putShareCount(String key, int result) {
        shareCounts.put(key, result);
    }

    public int getShareCount(String key) {
        Integer result = shareCounts.get(key);
        // Unknown keys give 0, which is below every stored code from 1 to 3.
        return result != null ? result : 0;
    }

    public int getShareCountFor(String gid, String term) {
        // An empty gid or term returns 0 without a lookup, so keys such as '12_null' are never
        // read here.
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(term)) {
            return 0;
        }

        String key = String.format("%s_%s", gid, term);
        return getShareCount(key);
    }

    private void reportShareUrl(String url) {
        Uri uri = Uri.parse(url);
        final String gid = uri.getQueryParameter("gid");
        final String term = uri.getQueryParameter("term");

        // The server call runs only with both gid and term present. It runs on an AsyncTask thread
        // and also needs a stored appContext and a session; otherwise it does nothing. Its outcome
        // is not checked.
        if (!TextUtils.isEmpty(gid) && !TextUtils.isEmpty(term)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (appContext != null) {
                        Credentials credentials = UserManager.getSession(appContext);
                        if (credentials != null) {
                            ApiService.shareZero(credentials.getUser(), credentials.getToken(),
                                    gid, term);
                        }
                    }

                    return null;
                }
            }.execute();
        }
    }

    /**
     * After clearing, every lookup returns 0 until new results are recorded.
     */
    public void clearShareCounts() {
        shareCounts.clear();
    }

    /**
     * Each share result calls one of these methods: onSuccess, onShareCancelled or onFailure.
     */
    public static interface ShareCallback {
        public void onSuccess();
        public void onShareCancelled();
        public void onFailure();
    }
}
