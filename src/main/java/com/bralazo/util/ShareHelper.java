package com.bralazo.util;

import android.content.Context;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享相关的Helper类
 */
public class ShareHelper {

    /**
     * 分享文本（空实现）
     */
    public static void shareText(Context context, String text) {
    }

    /**
     * 空实现
     */
    public static void shareWithOptions(Context context, String titleLeft, String titleRight, String dataImage,
                                        boolean showWX, String dataTitle, String downloadLink) {
    }

    /**
     * 空实现
     */
    public static void shareWithTimestamp(Context context, String hlgIconUrl, long sysTime, String hlgName, boolean force,
                                          boolean usePlus, String wikiText) {
    }

    /**
     * 空实现
     */
    public static void shareWithLinks(Context context, String title, String titleUrl, String text, String imageUrl,
                                      String defaultIcc) {
    }

    /**
     * 分享图片（空实现）
     */
    public static void shareImage(Context context, String imagePath) {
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
