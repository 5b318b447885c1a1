package com.bralazo.util;

import android.content.Context;
import android.content.Intent;

import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.share.ShareActivity;
import com.millionaire.happybuy.R;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享相关的Helper类
 */
public class ShareHelper {

    /**
     * Shares the app itself (its name, the sign-up prize from the backend's config, its website)
     * from the caller's source.
     */
    public static void shareText(Context context, String source) {
        shareWithOptions(context, context.getString(R.string.happy_buy_app_name), null, null, true,
                context.getString(R.string.happy_buy_official_website_url), source);
    }

    /**
     * A zero-buy term's share page; without a text of its own it carries the app's sign-up prize.
     */
    public static void shareWithOptions(Context context, String title, String content, String imageUrl,
                                        boolean showWX, String url, String source) {
        shareWithLinks(context, url, title, content != null ? content : QuickEntryStore.getPrize(context), imageUrl, source);
    }

    /**
     * A prize show: its goods name and picture, with the app's text and website.
     */
    public static void shareWithTimestamp(Context context, String title, long showId, String imageUrl, boolean hideTime,
                                          boolean isOwner, String source) {
        shareWithOptions(context, title, null, imageUrl, true, context.getString(R.string.happy_buy_official_website_url), source);
    }

    /**
     * Opens the share screen with what the caller hands over (a web page's goShare passes these).
     */
    public static void shareWithLinks(Context context, String url, String title, String content, String imageUrl,
                                      String source) {
        context.startActivity(new Intent(context, ShareActivity.class).putExtra("share_title", title)
                .putExtra("share_content", content).putExtra("share_url", url)
                .putExtra("share_image_url", imageUrl).putExtra("share_source", source));
    }

    /**
     * Shares a win as the picture the share screen draws from its "term:goods" title.
     */
    public static void shareImage(Context context, String title) {
        context.startActivity(new Intent(context, ShareActivity.class).putExtra("share_title", title)
                .putExtra("share_type", true));
    }

    /**
     * 分享对话框
     * @param context
     */
    public static void showShareDialog(Context context){
        // A new OnekeyShare is built on every call, so no setting carries over between dialogs.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // Title, text, image and links are fixed literals, so the caller's Context only decides
        // where the dialog appears.
        oks.setTitle("标题");
        oks.setTitleUrl("http://sharesdk.cn");
        oks.setText("我是分享文本");
        oks.setImageUrl("http://f1.sharesdk.cn/imgs/2014/02/26/owWpLZo_638x960.jpg");
        oks.setUrl("http://sharesdk.cn");
        oks.setComment("我是测试评论文本");
        oks.setSite("ShareSDK");
        oks.setSiteUrl("http://sharesdk.cn");

        // 启动分享GUI
        oks.show(context);
    }
}
