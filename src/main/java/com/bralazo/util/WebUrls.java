/*
 * Holds web page addresses built from ApiUrls.webBaseUrl once when the class loads. They are plain
 * static fields, so after the base URL changes they keep the old host until resetUrls rebuilds
 * them. logisticsUrl and calculateUrl contain %s placeholders for String.format: type and postid
 * in that order for the first, one value for the second. openUrl hands an address to BrowserUtil's
 * in-app browser.
 */
package com.bralazo.util;

import android.content.Context;

import com.bralazo.ApiUrls;
import com.bralazo.browser.BrowserUtil;

/**
 * H5页面地址
 *
 */
public class WebUrls {

    /**
     * 新手指导
     */
    public static String guideUrl = ApiUrls.webBaseUrl + "/guide";

    /**
     * 消费者保障
     */
    public static String consumerProtectionUrl = ApiUrls.webBaseUrl + "/consumer_protection";

    /**
     * 关于我们
     */
    public static String aboutUrl = ApiUrls.webBaseUrl + "/about";

    /**
     * 关于我们Hlg
     */
    public static String aboutHlgUrl = ApiUrls.webBaseUrl + "/about_hlg";

    /**
     * 服务协议
     */
    public static String protocolUrl = ApiUrls.webBaseUrl + "/protocol";

    /**
     * 隐私条款
     */
    public static String privacyPolicyUrl = ApiUrls.webBaseUrl + "/privacy_policy";

    /**
     * 额度问答
     */
    public static String creditQaUrl = ApiUrls.webBaseUrl + "/credit_qa2";

    /**
     * 返现问答
     */
    public static String rebateQaUrl = ApiUrls.webBaseUrl + "/rebate_qa2";

    /**
     * 优惠券问答
     */
    public static String couponQaUrl = ApiUrls.webBaseUrl + "/coupon_qa";

    /**
     * 物流查询，参数为type和postid
     */
    public static String logisticsUrl = ApiUrls.webBaseUrl + "/user/my_logistice?type=%s&postid=%s";

    /**
     * 计算页面，%s 为参数
     */
    public static String calculateUrl = ApiUrls.webBaseUrl + "/calculate/%s";

    /**
     * 客服
     */
    public static String serviceUrl = ApiUrls.webBaseUrl + "/service/";

    /**
     * 特权说明
     */
    public static String privilegeStateUrl = ApiUrls.webBaseUrl + "/privilege_state/";

    /**
     * 卡片邀请
     */
    public static String cardsInviteUrl = ApiUrls.webBaseUrl + "/user/cards_invite/";

    /**
     * 打开web页面（内置浏览器）
     *
     * @param context 上下文
     * @param url     地址
     */
    public static void openUrl(Context context, String url) {
        // Passes null as BrowserUtil's third argument.
        BrowserUtil.openUrl(context, url, null);
    }

    /**
     * 按当前服务器地址重置所有链接
     */
    public static void resetUrls() {
        // The base is read once, so every field is built from the same value. Each path here must
        // match its initializer above, or an address will differ depending on whether a reset has
        // run.
        String rootUrl = ApiUrls.webBaseUrl;
        guideUrl = rootUrl + "/guide";
        consumerProtectionUrl = rootUrl + "/consumer_protection";
        aboutUrl = rootUrl + "/about";
        aboutHlgUrl = rootUrl + "/about_hlg";
        protocolUrl = rootUrl + "/protocol";
        privacyPolicyUrl = rootUrl + "/privacy_policy";
        creditQaUrl = rootUrl + "/credit_qa2";
        rebateQaUrl = rootUrl + "/rebate_qa2";
        couponQaUrl = rootUrl + "/coupon_qa";
        // Example: String.format(logisticsUrl, "a", "b") yields the base followed by
        // "/user/my_logistice?type=a&postid=b".
        logisticsUrl = rootUrl + "/user/my_logistice?type=%s&postid=%s";
        calculateUrl = rootUrl + "/calculate/%s";
        serviceUrl = rootUrl + "/service/";
        privilegeStateUrl = rootUrl + "/privilege_state/";
        cardsInviteUrl = rootUrl + "/user/cards_invite/";
    }
}
