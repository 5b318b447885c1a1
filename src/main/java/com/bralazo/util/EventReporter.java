/*
 * Turns user actions in the app into analytics events by forwarding them to StatsTracker. Each
 * method either calls logEvent with a fixed event name, or builds a fresh HashMap of string
 * parameters and calls logEventWithParams. When several values must travel together they are
 * joined into one parameter with underscores through String.format, so the receiver sees one
 * combined string. A few methods filter first or pick between event names, and two pairs of
 * methods share one event name while using different parameter keys. No state is kept between
 * calls.
 */
package com.bralazo.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class EventReporter {
    /**
     * Reports of this shape pass only the context and a constant name; the many like it below
     * differ only in that constant, so renaming one changes the event that gets counted.
     */
    public static void reportRegPhoneError(Context context) {
        StatsTracker.logEvent(context, "reg_phone_error");
    }

    public static void reportRegVerCodeError(Context context) {
        StatsTracker.logEvent(context, "reg_ver_code_error");
    }

    public static void reportRegPwdError(Context context) {
        StatsTracker.logEvent(context, "reg_pwd_error");
    }

    public static void reportRegGetVerCodeError(Context context) {
        StatsTracker.logEvent(context, "reg_get_ver_code_error");
    }

    public static void reportRegGetVerCodeSuccess(Context context) {
        StatsTracker.logEvent(context, "reg_get_ver_code_success");
    }

    public static void reportLoginDetailNumber(Context context) {
        StatsTracker.logEvent(context, "login_detail_number");
    }

    public static void reportLoginDetailBuy(Context context) {
        StatsTracker.logEvent(context, "login_detail_buy");
    }

    /***
     * Detail_Open
     * */
    public static void reportDetailOpen(Context context) {
        StatsTracker.logEvent(context, "Detail_Open");
    }

    /**
     * Title and message go under separate keys, "title" and "content"; reportMessageShow builds
     * the same two keys, so a show and a click for one message carry matching parameters.
     */
    public static void reportMessageClick(Context context, String title, String msg) {
        // A new map is built on every call, so no parameter map is reused between reports.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", title);
        map.put("content", msg);
        StatsTracker.logEventWithParams(context, "message_click", map);
    }

    public static void reportMessageShow(Context context, String title, String msg) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", title);
        map.put("content", msg);
        StatsTracker.logEventWithParams(context, "message_show", map);
    }

    /**
     * Show and click both store the URL under "banner_url", so the two events can be matched per
     * banner.
     */
    public static void reportBannerShow(Context context, String banner_url) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("banner_url", banner_url);
        StatsTracker.logEventWithParams(context, "banner_show", map);
    }

    public static void reportBannerClick(Context context, String banner_url) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("banner_url", banner_url);
        StatsTracker.logEventWithParams(context, "banner_click", map);
    }

    public static void reportBannerExecute(Context context, String banner_url, String command, boolean login) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Joins the values in URL, command, login order; a boolean prints as "true" or "false", so
        // ("u", "open", true) gives "u_open_true", and a null argument prints as "null".
        map.put("url_command_status", String.format("%s_%s_%s", banner_url, command, login));
        StatsTracker.logEventWithParams(context, "banner_execute", map);
    }

    /**
     * reportFragmentClick uses this same "fragment_name" key and differs only in its event name.
     */
    public static void reportFragmentShow(Context context, String name) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("fragment_name", name);
        StatsTracker.logEventWithParams(context, "fragment_show", map);
    }

    /**
     * Shares the event name "discover_item_click" with reportDiscoverItemClickWithTitle but stores
     * under the key "item_title_login", e.g. ("Hot", false) gives "Hot_false".
     */
    public static void reportDiscoverItemClick(Context context, String item, boolean isLogin) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("item_title_login", String.format("%s_%s", item, isLogin));
        StatsTracker.logEventWithParams(context, "discover_item_click", map);
    }

    /**
     * Sent under the event name "Share" with the key "type"; reportShareClick uses a separate
     * event and the key "source".
     */
    public static void reportShare(Context context, String type) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", type);
        StatsTracker.logEventWithParams(context, "Share", map);
    }

    /**
     * Only where the share started is recorded here; reportShareItemClick and reportShareResult
     * join the type, and the outcome, to that source in one value.
     */
    public static void reportShareClick(Context context, String source) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("source", source);
        StatsTracker.logEventWithParams(context, "share_click", map);
    }

    /***
     * 支付成功
     */
    public static void reportPaySuccess(Context context, int type) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The type is sent as decimal text and "count" is always the constant "1", whatever the
        // input.
        map.put("type", String.valueOf(type));
        map.put("count", String.valueOf(1));
        StatsTracker.logEventWithParams(context, "pay_success", map);
    }

    public static void reportMyIntegrationShow(Context context) {
        StatsTracker.logEvent(context, "my_integration_show");
    }

    public static void reportMyIntegrationItemClick(Context context, String title, String category, String id) {
        HashMap<String, String> map = new HashMap<String, String>();
        // e.g. ("Gift", "open", "7") gives "Gift_open_7" under "title_command_extra".
        map.put("title_command_extra", String.format("%s_%s_%s", title, category, id));
        StatsTracker.logEventWithParams(context, "my_integration_item_click", map);
    }

    public static void reportMyIntegrationExchangeClick(Context context) {
        StatsTracker.logEvent(context, "my_integration_exchange_click");
    }

    public static void reportMyIntegrationExchange(Context context, int price) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Sent as decimal text, e.g. 500 becomes "500"; a negative price keeps its minus sign.
        map.put("price", String.valueOf(price));
        StatsTracker.logEventWithParams(context, "my_integration_exchange", map);
    }

    /**
     * 主页商品点击
     */
    public static void reportMainGoodsListClick(Context context, String order) {
        // The order value is passed unchanged under the key "order"; the next four methods use the
        // same key with other event names, so all five can be compared by that value.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("order", order);
        StatsTracker.logEventWithParams(context, "Main_goods_list_click", map);
    }

    /**
     * 主页商品展示
     */
    public static void reportMainGoodsListShow(Context context, String order) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("order", order);
        StatsTracker.logEventWithParams(context, "Main_goods_list_show", map);
    }

    /**
     * 从列表进入商品详情页
     */
    public static void reportDetailFromOrder(Context context, String order) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("order", order);
        StatsTracker.logEventWithParams(context, "detail_from_order", map);
    }

    /**
     * 从列表进入商品详情页并购买
     */
    public static void reportDetailBuyFromOrder(Context context, String order) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("order", order);
        StatsTracker.logEventWithParams(context, "detail_buy_from_order", map);
    }

    /**
     * 从列表进入商品详情页并购物车
     */
    public static void reportDetailCartFromOrder(Context context, String order) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("order", order);
        StatsTracker.logEventWithParams(context, "detail_cart_from_order", map);
    }

    /**
     * 购物车提取点击
     */
    public static void reportCartTakingClick(Context context) {
        StatsTracker.logEvent(context, "cart_taking_click");
    }

    /**
     * 购物车商品提取
     */
    public static void reportCartTaking(Context context, String rest, String total) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The key reads "total_rest" but the value puts rest first, then total: rest "2" and total
        // "5" give "2_5".
        map.put("total_rest", String.format("%s_%s", rest, total));
        StatsTracker.logEventWithParams(context, "cart_taking", map);
    }

    /**
     * 购物车付款点击
     */
    public static void reportCartPayClick(Context context) {
        StatsTracker.logEvent(context, "cart_pay_click");
    }

    /**
     * 加载页点击
     */
    public static void reportLoadingPageClick(Context context) {
        StatsTracker.logEvent(context, "Loading_page_click");
    }

    /**
     * 加载页跳过点击
     */
    public static void reportLoadingJumpClick(Context context) {
        StatsTracker.logEvent(context, "Loading_jump_click");
    }

    /***
     * 发现项目点击
     * @param item 点击的项目 title
     * @param click 点击的项目 command
     *
     * */
    public static void reportDiscoverItemClickWithTitle(Context context, String item, String click) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Each call logs two events: the joined "title_command" under the shared
        // "discover_item_click" name, then a second event named from the item itself, e.g.
        // "discover:Games".
        map.put("title_command", String.format("%s_%s", item, click));
        StatsTracker.logEventWithParams(context, "discover_item_click", map);
        StatsTracker.logEvent(context, "discover:" + item);
    }

    /**
     * 点击我的页面
     **/
    public static void reportMyPage(Context context, String item) {
        // The entry is placed in the map unchanged; a null item is stored as a null value, which
        // HashMap allows.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("item", item);
        StatsTracker.logEventWithParams(context, "my_page", map);
    }

    /**
     * 加载页展示
     **/
    public static void reportLoadingShow(Context context) {
        StatsTracker.logEvent(context, "Loading_show");
    }

    /**
     * 展示推广文案
     **/
    public static void reportEmptySuggestionShow(Context context, String type) {
        // The key "type" is also used by reportShare, but the event names keep the two apart.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", type);
        StatsTracker.logEventWithParams(context, "empty_suggestion_show", map);
    }

    /**
     * 点击首页父fragment
     */
    public static void reportFragmentClick(Context context, String name) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("fragment_name", name);
        StatsTracker.logEventWithParams(context, "fragment_click", map);
    }

    public static void reportShareItemClick(Context context, String type, String source) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Type comes first, then source, e.g. ("moments", "detail") gives "moments_detail".
        map.put("type_source", String.format("%s_%s", type, source));
        StatsTracker.logEventWithParams(context, "share_item_click", map);
    }

    /**
     * 统计收到的消息，command 为 "2" 时不统计
     */
    public static void reportSpecialBellMessageReceive(Context context, String title, String command) {
        // The constant is on the left of equals, so a null command does not throw and is reported,
        // printed as "null" in the joined value.
        if (!"2".equals(command)) {
            HashMap<String, String> map = new HashMap<String, String>();
            // e.g. title "Sale" with command "5" gives "Sale_5".
            map.put("title_command", String.format("%s_%s", title, command));
            StatsTracker.logEventWithParams(context, "special_bell_message_receive", map);
        }
    }

    public static void reportBellMessageItemClick(Context context, String title, String command) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Same title_command format as the receive report but with no filter, so every click is
        // logged, command "2" included.
        map.put("title_command", String.format("%s_%s", title, command));
        StatsTracker.logEventWithParams(context, "bell_message_item_click", map);
    }

    public static void reportMainMarqueeClick(Context context) {
        StatsTracker.logEvent(context, "main_marguee_click");
    }

    /**
     * 购物车活动显示
     */
    public static void reportCartActivityShow(Context context) {
        StatsTracker.logEvent(context, "cart_activity_show");
    }

    /**
     * 统计返利二维码页显示
     */
    public static void reportRebateQrcodeActivityShow(Context context) {
        StatsTracker.logEvent(context, "rebate_qrcode_activity_show");
    }

    /**
     * Report事件
     *
     * @param event
     */
    public static void reportEvent(Context context, String event) {
        // The caller's string becomes the event name unchanged, with no parameters; reportRawEvent
        // does exactly the same.
        StatsTracker.logEvent(context, event);
    }

    public static void reportQuickEntryClickReddoc(Context context, String title, String command, boolean isRed) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The flag prints as "true" or "false", e.g. ("Sign", "go", true) gives "Sign_go_true";
        // reportQuickEntryClickLogin sends the same event name under the key "title_login".
        map.put("title_command_reddoc", String.format("%s_%s_%s", title, command, isRed));
        StatsTracker.logEventWithParams(context, "quick_entry_click", map);
    }

    public static void reportQuickEntryClickLogin(Context context, String title, boolean isLogin) {
        HashMap<String, String> map = new HashMap<String, String>();
        // e.g. ("Sign", false) gives "Sign_false".
        map.put("title_login", String.format("%s_%s", title, isLogin));
        StatsTracker.logEventWithParams(context, "quick_entry_click", map);
    }

    public static void reportRebateSuggestionItemClick(Context context, int index) {
        HashMap<String, String> map = new HashMap<String, String>();
        // "%s" on the boxed int prints its decimal digits, e.g. index 3 gives "3", the same as
        // String.valueOf.
        map.put("position", String.format("%s", index));
        StatsTracker.logEventWithParams(context, "rebate_suggestion_item_click", map);
    }

    public static void reportRebateSuggestionAllClick(Context context) {
        StatsTracker.logEvent(context, "rebate_suggestion_all_click");
    }

    public static void reportUserShaidanShow(Context context) {
        StatsTracker.logEvent(context, "user_shaidan_show");
    }

    public static void reportSettingItemClick(Context context, String item) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The setting entry is stored under the key "title".
        map.put("title", item);
        StatsTracker.logEventWithParams(context, "setting_item_click", map);
    }

    public static void reportFaqShow(Context context) {
        StatsTracker.logEvent(context, "FAQ_show");
    }

    public static void reportCategoryClick(Context context) {
        StatsTracker.logEvent(context, "category_click");
    }

    public static void reportCategoryItemClick(Context context, String name) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("category", name);
        // The name goes in as is under "category"; reportCategoryAddToCartClick instead uses
        // "category_name" with a phase appended.
        StatsTracker.logEventWithParams(context, "category_item_click", map);
    }

    public static void reportCategoryAddToCartClick(Context context, String name, String phase) {
        HashMap<String, String> map = new HashMap<String, String>();
        // e.g. ("Food", "2") gives "Food_2".
        map.put("category_name", String.format("%s_%s", name, phase));
        StatsTracker.logEventWithParams(context, "category_add_to_cart_click", map);
    }

    public static void reportGoodsDetailShow(Context context, long price, long total_price) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Long values print in plain decimal with no grouping, e.g. 100 and 300 give "100_300"
        // under "unit_price".
        map.put("unit_price", String.format("%s_%s", price, total_price));
        StatsTracker.logEventWithParams(context, "goods_detail_show", map);
    }

    public static void reportAddToCartValueDistribution(Context context, long price, long total_price, long scores) {
        HashMap<String, String> map = new HashMap<String, String>();
        // e.g. 100, 300 and 20 give "100_300_20".
        map.put("unit_price_count", String.format("%s_%s_%s", price, total_price, scores));
        StatsTracker.logEventWithParams(context, "add_to_cart_value_distribution", map);
    }

    public static void reportGoodsItemClick(Context context, long price, long total_price) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Same key and format as reportGoodsDetailShow; only the event name tells the two apart.
        map.put("unit_price", String.format("%s_%s", price, total_price));
        StatsTracker.logEventWithParams(context, "goods_item_click", map);
    }

    public static void reportHomeIconClick(Context context) {
        StatsTracker.logEvent(context, "home_icon_click");
    }

    public static void reportWinEmptyToWinClick(Context context) {
        StatsTracker.logEvent(context, "win_empty_to_win_click");
    }

    public static void reportShareResult(Context context, String type, String source, String result) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Joined in type, source, result order, e.g. "moments_detail_ok".
        map.put("type_source_result", String.format("%s_%s_%s", type, source, result));
        StatsTracker.logEventWithParams(context, "share_result", map);
    }

    public static void reportShowShareDialogShow(Context context) {
        StatsTracker.logEvent(context, "show_share_dialog_show");
    }

    public static void reportShowShareDialogClick(Context context) {
        StatsTracker.logEvent(context, "show_share_dialog_click");
    }

    public static void reportShowPrizeUnavailable(Context context, String source) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("source", source);
        StatsTracker.logEventWithParams(context, "show_prize_unavailable", map);
    }

    public static void reportShowPrizeSuccessTipsShow(Context context) {
        StatsTracker.logEvent(context, "show_prize_success_tips_show");
    }

    public static void reportShowPrizeSuccessTipsOkClick(Context context) {
        StatsTracker.logEvent(context, "show_prize_success_tips_ok_click");
    }

    public static void reportShowDetailTipsShow(Context context) {
        StatsTracker.logEvent(context, "show_detail_tips_show");
    }

    public static void reportMyshowBannerTipsClick(Context context) {
        StatsTracker.logEvent(context, "myshow_banner_tips_click");
    }

    public static void reportRawEvent(Context context, String event) {
        StatsTracker.logEvent(context, event);
    }

    public static void reportLastSplashClick(Context context) {
        StatsTracker.logEvent(context, "last_splash_click");
    }

    public static void reportXgPushNotifyClick(Context context, String title, String content) {
        // An empty or null title ends the call with no event sent, which also keeps the startsWith
        // calls below from running on null.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        String eventName = "xg_push_notify_click";
        // Titles beginning with either fixed prefix go under the "auto" event name, all others
        // keep the default; content is passed as is, even when null.
        if (title.startsWith("恭喜亲，升到了") || title.startsWith("您参与的")) {
            eventName = "xg_auto_push_notify_click";
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", title);
        map.put("content", content);
        StatsTracker.logEventWithParams(context, eventName, map);
    }

    public static void reportXgPushNotifyShow(Context context, String title, String content) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        String eventName = "xg_push_notify_show";
        // Same two-prefix rule as the click report, here choosing between the two show event
        // names.
        if (title.startsWith("恭喜亲，升到了") || title.startsWith("您参与的")) {
            eventName = "xg_auto_push_notify_show";
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", title);
        map.put("content", content);
        StatsTracker.logEventWithParams(context, eventName, map);
    }

    public static void reportTopBarTimeClick(Context context) {
        StatsTracker.logEvent(context, "top_bar_time_click");
    }

    public static void reportMainShareBtnClick(Context context) {
        StatsTracker.logEvent(context, "main_share_btn_click");
    }

    public static void reportDetailClickCalculation(Context context) {
        StatsTracker.logEvent(context, "Detail_Click_Calculation");
    }

    public static void reportDetailClickList(Context context) {
        StatsTracker.logEvent(context, "Detail_Click_List");
    }

    public static void reportNewActivityGoodsDialog(Context context, String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The URL is stored under "url"; the Go and Close variants use the same key, so the three
        // dialog events can be matched per URL.
        map.put("url", url);
        StatsTracker.logEventWithParams(context, "New_Activity_Goods_Dialog", map);
    }

    public static void reportNewActivityGoodsDialogGo(Context context, String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        StatsTracker.logEventWithParams(context, "New_Activity_Goods_Dialog_Go", map);
    }

    public static void reportNewActivityGoodsDialogClose(Context context, String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        StatsTracker.logEventWithParams(context, "New_Activity_Goods_Dialog_Close", map);
    }

    /**
     * 上传新手任务 弹窗展示
     */
    public static void reportNewbieTaskPopoutDisplay(Context context) {
        // This report and the popout and registration reports after it each send one fixed name
        // with no parameters, one name per dialog outcome.
        StatsTracker.logEvent(context, "NewbieTask_PopoutWindow_Display");
    }

    /**
     * 上传新手任务 弹窗确定
     */
    public static void reportNewbieTaskPopoutConfirm(Context context) {
        StatsTracker.logEvent(context, "NewbieTask_PopoutWindow_Click_Confirm");
    }

    /**
     * 上传新手任务 弹窗退出
     */
    public static void reportNewbieTaskPopoutExit(Context context) {
        StatsTracker.logEvent(context, "NewbieTask_PopoutWindow_Click_Exit");
    }

    /**
     * 新用户弹窗展示
     */
    public static void reportNewUserPopoutDisplay(Context context) {
        StatsTracker.logEvent(context, "NewUser_PopoutWindow_Display");
    }

    /**
     * 新用户弹窗开启
     */
    public static void reportNewUserPopoutOpen(Context context) {
        StatsTracker.logEvent(context, "NewUser_PopoutWindow_Click_Open");
    }

    /**
     * 新用户弹窗退出
     */
    public static void reportNewUserPopoutExit(Context context) {
        StatsTracker.logEvent(context, "NewUser_PopoutWindow_Click_Exit");
    }

    /**
     * 新用户注册 退出
     */
    public static void reportNewUserRegistrationExit(Context context) {
        StatsTracker.logEvent(context, "NewUser_Registration_Exit");
    }

    /**
     * 新用户注册 确认
     */
    public static void reportNewUserRegistrationConfirm(Context context) {
        StatsTracker.logEvent(context, "NewUser_Registration_Confirm");
    }

    /**
     * 新用户注册 成功
     */
    public static void reportNewUserRegistrationSuccess(Context context) {
        StatsTracker.logEvent(context, "NewUser_Registration_Success");
    }

    /**
     * 统计 点击领取验证码
     */
    public static void reportQuickRegisterGetAuthCode(Context context) {
        // The event names in this group are sent exactly as written, doubled underscores included,
        // so editing one sends a different event name.
        StatsTracker.logEvent(context, "QuickRegisterLandingPage__fromPopoutWindow_TelephoneInput_GetAuth_Code");
    }

    /**
     * 统计 手机号码输入界面退出
     */
    public static void reportQuickRegisterLandingPageExit(Context context) {
        StatsTracker.logEvent(context, "QuickRegisterLandingPage_Exit");
    }

    /**
     * 统计 验证码提交
     */
    public static void reportQuickRegisterAuthCodeSubmit(Context context) {
        StatsTracker.logEvent(context, "QuickRegisterLandingPage__fromPopoutWindow_Auth_CodeInput_Sumbt");
    }

    /**
     * 统计 验证码界面退出
     */
    public static void reportQuickRegisterAuthCodeExit(Context context) {
        StatsTracker.logEvent(context, "QuickRegisterLandingPage_Auth_CodeInput_Exit");
    }

    /**
     * 统计 密码输入提交
     */
    public static void reportQuickRegisterPasswordSubmit(Context context) {
        StatsTracker.logEvent(context, "QuickRegisterLandingPage__fromPopoutWindow_PasswordInput_Submit");
    }

    /**
     * 统计 密码输入界面退出
     */
    public static void reportQuickRegisterPasswordExit(Context context) {
        StatsTracker.logEvent(context, "QuickRegisterLandingPage_PasswordInput_Exit");
    }

    /**
     * 统计 商品详情页点击加入购物车
     */
    public static void reportNewuserProductDetailCart(Context context) {
        StatsTracker.logEvent(context, "newuser_registrationcomplete_iPhone_productdetail_cart");
    }

    /**
     * 统计 商品详情页立即购买
     */
    public static void reportNewuserBuyNow(Context context) {
        StatsTracker.logEvent(context, "newuser_registrationcomplete_iPhone_buynow");
    }

    /**
     * 统计 付款验证界面点击确认购买
     */
    public static void reportNewuserBuyNowConfirmPayment(Context context) {
        StatsTracker.logEvent(context, "newuser_registrationcomplete_iPhone_buynow_confirmpayment");
    }
    /**
     * 充值的支付ID 成功或失败
     */
    public static void reportChargePayId(Context context, Boolean isSuccess) {
        // isSuccess is a boxed Boolean unboxed by the if, so a null argument throws
        // NullPointerException instead of choosing either event.
        if(isSuccess){
            StatsTracker.logEvent(context, "Charge_PayId_Success");}
        else{
            StatsTracker.logEvent(context, "Charge_PayId_Failed");
    }
}

    public static void reportChargeSubmit(Context context,Boolean isSuccess) {
        // Same Boolean rule: true sends the Success name, false the Failed name, and null throws
        // on unboxing.
        if(isSuccess) {
            StatsTracker.logEvent(context, "Charge_Submit_Success");
        }else{
            StatsTracker.logEvent(context, "Charge_Submit_Failed");
        }
    }

    /**
     * 充值的支付ID 数据为空
     */
    public static void reportChargeDataIsEmpty(Context context) {
        StatsTracker.logEvent(context, "Charge_Data_Is_Empty");
    }
}
