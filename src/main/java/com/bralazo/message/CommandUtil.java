/*
 * Turns '#'-separated command strings into navigation and actions: screens, web pages, a service,
 * dialogs and background requests. executeCommand splits the string, matches the first field
 * against a fixed set of numeric codes, and passes the later fields on as arguments. A code that
 * matches nothing does nothing except the debug log. Helper methods build the intents for each
 * target, and handleUrl sends two known discovery URLs to a dedicated activity before falling back
 * to the in-app browser. Two AsyncTask subclasses call the API on a worker thread and act on the
 * result in onPostExecute. The static signTask field lets a new sign-in request cancel the
 * previous one.
 */
package com.bralazo.message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.UserInfoManager;
import com.easemob.ui.EaseMobLoginActivity;
import com.bralazo.ApiUrls;
import com.bralazo.HotSale.HotSaleBuyHistoryActivity;
import com.bralazo.Main.CartActivity;
import com.bralazo.Main.MainDiscoveryActivity;
import com.bralazo.Main.MainDrawActivity;
import com.bralazo.MainActivity;
import com.bralazo.activity.DialogActivity;
import com.bralazo.activity.IntegrationActivity;
import com.bralazo.activity.MessageGroupActivity;
import com.bralazo.activity.ShowActivity;
import com.bralazo.activity.UserFeedBackActivity;
import com.bralazo.activity.UserPrizeTipsActivity;
import com.bralazo.activity.WealthyGodActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.cart.CartDataManager;
import com.bralazo.category.CategoryDetailActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.level.LevelIntroductionActivity;
import com.bralazo.level.LevelRankingActivity;
import com.bralazo.level.LevelUpdateActivity;
import com.bralazo.level.MyLevelActivity;
import com.bralazo.pk.PkListActivity;
import com.bralazo.rebate.RebateDetailActivity;
import com.bralazo.update.UpdateService;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.MyPacketsActivity;
import com.bralazo.user.MyShowListActivity;
import com.bralazo.user.MyShowTipsActivity;
import com.bralazo.user.RegisterActivity;
import com.bralazo.user.RegisterSuccessActiviy;
import com.bralazo.user.UserBuyHistoryActivity;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.user.UserInfoActivity;
import com.bralazo.user.UserPayHistoryActivity;
import com.bralazo.user.UserWinHistoryActivity;
import com.bralazo.user.address.MultiReceiverInfoManagerActivity;
import com.bralazo.view.BottomBarView;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.EmailHelper;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.SupportUtils;
import com.bralazo.util.WebUrls;

import org.json.JSONObject;

public class CommandUtil {

    /**
     * The sign-in task currently running, if any. Each code-16 command cancels it and replaces it,
     * and handleSignResult sets it back to null once a result has been handled.
     */
    private static IntegrationSignTask signTask;

    /**
     * Page addresses built on ApiUrls.webBaseUrl. handleUrl compares wealthyGodUrl and
     * springStrategyUrl by exact string equality. springStrategyUrl ends with a slash, so the same
     * address without that slash falls through to the browser.
     */
    public static final String rebateUrl = ApiUrls.webBaseUrl + "/user/my_rebate";
    public static final String invitesUrl = ApiUrls.webBaseUrl + "/user/more_invites";
    public static final String newbieTaskUrl = ApiUrls.webBaseUrl + "/user/newbie_task";
    public static final String fillInvitedCodeUrl = ApiUrls.webBaseUrl + "/user/fill_invited_code";
    public static final String rebateQaUrl = ApiUrls.webBaseUrl + "/rebate_qa2";
    public static final String tutorialUrl = ApiUrls.webBaseUrl + "/tutorial";
    public static final String awardFlowUrl = ApiUrls.webBaseUrl + "/awardflow";
    public static final String wealthyGodUrl = ApiUrls.webBaseUrl + "/discovery/wealthy_god";
    public static final String springStrategyUrl = ApiUrls.webBaseUrl + "/discovery/spring_strategy/";
    public static final String dailyAttendanceUrl = ApiUrls.webBaseUrl + "/user/my_daily_attendance";

    /**
     * Overload that passes a null title, so any URL opened by code 11 gets no title.
     */
    public static void executeCommand(Context context, String command) {
        executeCommand(context, command, null);
    }

    /**
     * command format:
     * "cmd#cmd_arg0#cmd_arg1..."
     */
    public static String[] splitCommand(String command) {
        // Returns null, not an empty array, for null or empty input, so callers must check for
        // null. String.split drops trailing empty fields, so "2#abc#" gives two parts, not three.
        if (TextUtils.isEmpty(command)) {
            return null;
        }
        String[] parts = command.split("#");
        return parts;
    }

    /**
     * The two discovery URLs open in WealthyGodActivity, which ignores the title; any other URL,
     * with its title, goes to BrowserUtil.openUrl.
     */
    private static void handleUrl(Context context, String url, String title) {
        if (wealthyGodUrl.equals(url)) {
            CommandUtil.openWealthyGod(context);
        } else if (springStrategyUrl.equals(url)) {
            CommandUtil.openSpringStrategy(context);
        } else {
            BrowserUtil.openUrl(context, url, title);
        }
    }

    /**
     * Each code is compared as a string with parts[0], so "02" or " 2" matches nothing. The
     * branches are not in numeric order, and a command with no matching code only reaches the
     * debug log.
     */
    public static void executeCommand(Context context, String command, String title) {
        if (!TextUtils.isEmpty(command)) {
            // String.split drops trailing empty strings. "#" therefore yields an empty array,
            // which the length check rejects, and "7#3#" yields ["7","3"].
            String[] parts = command.split("#");
            if (parts != null && parts.length > 0) {
                if ("0".equals(parts[0])) {
                    openHome(context);
                } else if ("1".equals(parts[0])) {
                    openMessageGroup(context);
                } else if ("2".equals(parts[0])) {
                    // With one argument, that argument is an item id. With two arguments, a first
                    // argument longer than 10 characters is an item id, and a second argument of
                    // "1" adds the buy dialog. A shorter first argument is a numeric gid paired
                    // with a term. For example, "2#1234#56" opens gid 1234, term 56, and
                    // "2#abcdefghijk#1" opens item abcdefghijk with the buy dialog. Any other
                    // count does nothing.
                    if (parts.length == 2 && !TextUtils.isEmpty(parts[1])) {
                        openLuckyItemDetail(context, parts[1]);
                    } else if (parts.length == 3) {
                        if (parts[1].length() > 10) {
                            if (TextUtils.equals("1", parts[2])) {
                                openLuckyItemBuyDialog(context, parts[1]);
                            } else {
                                openLuckyItemDetail(context, parts[1]);
                            }
                        } else {
                            openLuckyItemById(context, parts[1], parts[2]);
                        }
                    }
                } else if ("3".equals(parts[0])) {
                    openWinHistory(context);
                } else if ("4".equals(parts[0])) {
                    openMainTab(context);
                } else if ("5".equals(parts[0])) {
                    openMineOrRegister(context);
                } else if ("6".equals(parts[0])) {
                    openLogin(context);
                } else if ("7".equals(parts[0])) {
                    // Opens the newest item of a numeric type. A third field of "1" also opens the
                    // buy dialog: "7#3#1" does both, while "7#3" or "7#3#0" shows only the detail.
                    if (parts.length >= 2 && !TextUtils.isEmpty(parts[1])) {
                        if (TextUtils.equals("1", parts.length > 2 ? parts[2] : "")) {
                            openNewestLuckyItemBuy(context, parts[1]);
                        } else {
                            openNewestLuckyItem(context, parts[1]);
                        }
                    }
                } else if ("10".equals(parts[0])) {
                    openMyShowList(context);
                } else if ("11".equals(parts[0])) {
                    // parts[1] is the URL for logged-in users and an optional parts[2] is the URL
                    // for logged-out users. Without a non-empty third field, parts[1] opens for
                    // everyone. For example, "11#A#B" opens B when there is no session and A
                    // otherwise. A URL that itself contains '#' is cut at that character by the
                    // split.
                    if (parts.length >= 2) {
                        if (parts.length == 2 || (parts.length == 3
                                && TextUtils.isEmpty(parts[2]))) {
                            handleUrl(context, parts[1], title);
                        } else if (parts.length == 3 && !TextUtils.isEmpty(parts[2])) {
                            if (UserManager.getSession(context) == null) {
                                handleUrl(context, parts[2], title);
                            } else {
                                handleUrl(context, parts[1], title);
                            }
                        }
                    }
                } else if ("12".equals(parts[0])) {
                    openRulesPage(context);
                } else if ("13".equals(parts[0])) {
                    openShow(context);
                } else if ("14".equals(parts[0])) {
                    openMyShowTips(context);
                } else if ("15".equals(parts[0])) {
                    fetchRegisterCommand(context);
                } else if ("17".equals(parts[0])) {
                    ShareHelper.shareText(context, "command");
                } else if ("16".equals(parts[0])) {
                    // Cancelling with true stops the previous task, and AsyncTask then skips its
                    // onPostExecute. Only the newest request's result is toasted.
                    if (signTask != null) {
                        signTask.cancel(true);
                    }
                    signTask = new IntegrationSignTask(context);
                    signTask.execute();
                } else if ("8".equals(parts[0])) {
                    startUpdateService(context);
                } else if ("18".equals(parts[0])) {
                    openAwardFlow(context);
                } else if ("19".equals(parts[0])) {
                    openRebateDetail(context);
                } else if ("20".equals(parts[0])) {
                    // Code 20 needs a message and a URL and asks for a type-1 dialog. Code 21 asks
                    // for a type-2 dialog with only a message. showDialog can still refuse either
                    // one.
                    if (parts.length >= 3) {
                        showDialog(context, 1, parts[1], parts[2]);
                    }
                } else if ("21".equals(parts[0])) {
                    if (parts.length >= 2) {
                        showDialog(context, 2, parts[1], null);
                    }
                } else if ("9".equals(parts[0])) {
                    openPrizeTips(context);
                } else if ("22".equals(parts[0])) {
                    WebUrls.openUrl(context, WebUrls.serviceUrl);
                } else if ("23".equals(parts[0])) {
                    // A logged-in user gets the integration screen; without a session the credit
                    // Q&A web page opens instead.
                    if (UserManager.getSession(context) != null) {
                        context.startActivity(new Intent(context, IntegrationActivity.class));
                    } else {
                        WebUrls.openUrl(context, WebUrls.creditQaUrl);
                    }
                } else if ("24".equals(parts[0])) {
                    ActivityLauncher.launch(context, MyPacketsActivity.class);
                } else if ("25".equals(parts[0])) {
                    ActivityLauncher.launch(context, CartActivity.class);
                } else if ("26".equals(parts[0])) {
                    ActivityLauncher.launch(context, MyLevelActivity.class);
                } else if ("27".equals(parts[0])) {
                    if (parts.length >= 3) {
                        openLevelUpdate(context, parts[1], parts[2]);
                    }
                } else if ("28".equals(parts[0])) {
                    WebUrls.openUrl(context, WebUrls.serviceUrl);
                } else if ("29".equals(parts[0])) {
                    openLevelRanking(context);
                } else if ("30".equals(parts[0])) {
                    CartDataManager.getInstance().refresh(context, 0L, true);
                } else if ("31".equals(parts[0])) {
                    // Logged-in users see their own level screen; others see the level
                    // introduction.
                    if (isLoggedIn(context)) {
                        ActivityLauncher.launch(context, MyLevelActivity.class);
                    } else {
                        ActivityLauncher.launch(context, LevelIntroductionActivity.class);
                    }
                } else if ("32".equals(parts[0])) {
                    openUserInfo(context);
                } else if ("35".equals(parts[0])) {
                    context.startActivity(new Intent(context, UserFeedBackActivity.class));
                } else if ("36".equals(parts[0])) {
                    if (parts.length >= 2) {
                        EmailHelper.sendEmail(context, parts[1]);
                    }
                } else if ("37".equals(parts[0])) {
                    if (parts.length >= 2) {
                        SupportUtils.startQqChat(context, parts[1]);
                    }
                } else if ("38".equals(parts[0])) {
                    if (parts.length >= 2) {
                        SupportUtils.showCallPrompt(context, parts[1]);
                    }
                } else if ("34".equals(parts[0])) {
                    {
                        context.startActivity(new Intent(context, EaseMobLoginActivity.class).putExtra("message_to", 1));
                    }
                } else if ("33".equals(parts[0])) {
                    // 个人中心
                    if (parts.length == 4) {
                        // Needs exactly three arguments, in the order user id, name and avatar;
                        // any other count is ignored.
                        openUserCenter(context, parts[1], parts[2], parts[3]);
                    }
                } else if ("39".equals(parts[0])) {
                    openPkList(context);

                } else if ("40".equals(parts[0])) {
                    // Hands parts[1] to whatever app can view it as a URI. If none can, the
                    // ActivityNotFoundException is caught and only printed.
                    if (parts.length >= 2) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(parts[1]);
                        intent.setData(content_url);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                } else if ("41".equals(parts[0])) {
                    // Charging needs a session, so a logged-out user is sent to the login screen
                    // instead of the charge screen.
                    Intent intent = new Intent();
                    if (!isLoggedIn(context)) {
                        intent.setClass(context, LoginActivity.class);
                    } else {
                        intent.setClass(context, ChargeActivity.class);
                    }
                    context.startActivity(intent);

				} else if("42".equals(parts[0]) || "319".equals(parts[0])) {
					// Needs exactly two arguments, the numeric category id first and then the
					// title. For example, "42#15#Phones" opens category 15 titled Phones. A
					// non-numeric id makes Long.parseLong throw NumberFormatException.
					if(parts.length == 3) {
						Intent intent = new Intent(context, CategoryDetailActivity.class);
						intent.putExtra("extra_title", parts[2]);
						intent.putExtra("extra_category_id", Long.parseLong(parts[1]));
						context.startActivity(intent);
					} 
					
                }else if ("305".equals(parts[0])) {
                    // The 3xx codes open a user page and report the page view. Codes 307 and 315
                    // also clear the win and show badge flags.
                    ActivityLauncher.launch(context, UserBuyHistoryActivity.class);
                    EventReporter.reportMyPage(context, "user_buy_history");
                } else if ("307".equals(parts[0])) {
                    ActivityLauncher.launch(context, UserWinHistoryActivity.class);
                    EventReporter.reportMyPage(context, "user_win_history");
                    AppPreferences.setWinBadge(context, false);
                } else if ("306".equals(parts[0])) {
                    ActivityLauncher.launch(context, UserPayHistoryActivity.class);
                    EventReporter.reportMyPage(context, "user_pay_history");
                } else if ("315".equals(parts[0])) {
                    ActivityLauncher.launch(context, MyShowListActivity.class);
                    AppPreferences.setShowBadge(context, false);
                    EventReporter.reportMyPage(context, "user_show_list");
                } else if ("316".equals(parts[0])) {
                    ActivityLauncher.launch(context, MultiReceiverInfoManagerActivity.class);
                    EventReporter.reportMyPage(context, "receiver_address");
                }
                else if ("63".equals(parts[0])) {
					// Codes 60 to 63 open single screens with no arguments and no login check
					// here.
					ActivityLauncher.launch(context, HotSaleBuyHistoryActivity.class);
				}else if("60".equals(parts[0])){
                    ActivityLauncher.launch(context, MainDrawActivity.class);
                }else if("62".equals(parts[0])){
                    ActivityLauncher.launch(context, CartActivity.class);
                }else if("61".equals(parts[0])){
                    ActivityLauncher.launch(context, MainDiscoveryActivity.class);
                }
                // Runs for every command that splits into at least one field, whether or not a
                // code matched.
                Logger.debugFormat("CommandUtil", "command %s", command);
            }
        }
    }

    /**
     * The extra keys are literal strings that UserCenterActivity must read back with exactly the
     * same text.
     */
    private static void openUserCenter(Context context, String userId, String userName, String avatar) {
        Intent intent = new Intent(context, UserCenterActivity.class);
        intent.putExtra("UserCenterActivity.KEY_USER_NAME", userName);
        intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", avatar);
        intent.putExtra("UserCenterActivity.KEY_USER_ID", userId);
        context.startActivity(intent);
    }

    private static boolean isLoggedIn(Context context) {
        return UserManager.getSession(context) != null;
    }

    /**
     * When called from BrowserActivity, the info screen is started for a result with that
     * activity's request code, so the result comes back to BrowserActivity's onActivityResult.
     * Other contexts start it plainly.
     */
    private static void openUserInfo(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        if (context instanceof BrowserActivity) {
            ((BrowserActivity) context).startActivityForResult(intent, BrowserActivity.USER_INFO_REQUEST_CODE);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity, such as an
     * application or service context.
     */
    private static void openLevelUpdate(Context context, String levelNumber, String levelName) {
        Intent intent = new Intent(context, LevelUpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_level_number", levelNumber);
        intent.putExtra("extra_level_name", levelName);
        context.startActivity(intent);
    }

    private static void openPrizeTips(Context context) {
        context.startActivity(new Intent(context, UserPrizeTipsActivity.class));
    }

    /**
     * Returns false and starts nothing when context is null or DialogActivity.canShowDialog
     * rejects the type, message and URL. Otherwise it starts DialogActivity in a new task, passing
     * the message as the "title" extra, and returns true.
     */
    public static boolean showDialog(Context context, int dialogType, String message, String url) {
        if (context == null ||
                !DialogActivity.canShowDialog(dialogType, message, url)) {
            return false;
        }

        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialog_type", dialogType);
        intent.putExtra("title", message);
        intent.putExtra("detail_url", url);
        context.startActivity(intent);
        return true;
    }

    private static void openRebateDetail(Context context) {
        context.startActivity(new Intent(context, RebateDetailActivity.class));
    }

    private static void openAwardFlow(Context context) {
        WebUrls.openUrl(context, WebUrls.creditQaUrl);
    }

    private static void openShow(Context context) {
        context.startActivity(new Intent(context, ShowActivity.class));
    }

    private static void openMyShowTips(Context context) {
        context.startActivity(new Intent(context, MyShowTipsActivity.class));
    }

    /**
     * Creates a new task on every call without keeping a reference, so repeated code-15 commands
     * can run several requests at once.
     */
    private static void fetchRegisterCommand(Context context) {
        new RegisterCommandTask(context).execute();
    }

    private static void openHome(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity opens on the tab index that BottomBarView.getMainIndex reports for this
        // context.
        intent.putExtra("extra_index", BottomBarView.getMainIndex(context));
        context.startActivity(intent);
    }

    private static void openMessageGroup(Context context) {
        context.startActivity(new Intent(context, MessageGroupActivity.class));
    }

    private static void openRulesPage(Context context) {
        WebUrls.openUrl(context, WebUrls.privacyPolicyUrl);
    }

    /**
     * Sends a LotteryItem whose only field set is the string id, under the KEY_DATA extra.
     */
    private static void openLuckyItemDetail(Context context, String id) {
        Intent intent = new Intent(context, LuckyItemDetailActivity.class);
        LotteryItem item = new LotteryItem();
        item.id = id;
        intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
        context.startActivity(intent);
    }

    /**
     * Same as openLuckyItemDetail, plus KEY_SHOW_BUY_DLG set to true so the detail screen gets the
     * buy-dialog flag.
     */
    private static void openLuckyItemBuyDialog(Context context, String id) {
        Intent intent = new Intent(context, LuckyItemDetailActivity.class);
        LotteryItem item = new LotteryItem();
        item.id = id;
        intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
        intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", true);
        context.startActivity(intent);
    }

    /**
     * Parses gid as a long and term as an int. Any parse failure, such as term "abc", a value out
     * of range or null, is caught and printed, and no activity starts.
     */
    private static void openLuckyItemById(Context context, String gid, String term) {
        Intent intent = new Intent(context, LuckyItemDetailActivity.class);
        LotteryItem item = new LotteryItem();
        try {
            item.gid = Long.valueOf(gid);
            item.term = Integer.valueOf(term);
            intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openWinHistory(Context context) {
        context.startActivity(new Intent(context, UserWinHistoryActivity.class));
    }

    private static void openMainTab(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("extra_index", BottomBarView.getMainIndex(context));
        context.startActivity(intent);
    }

    private static void openMineOrRegister(Context context) {
        // Uses UserManager.isLoggedIn, while the other login checks in this class test getSession
        // for null.
        if (UserManager.isLoggedIn(context)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("extra_index", BottomBarView.getMineIndex(context));
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(context, RegisterActivity.class));
        }
    }

    private static void openLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    private static void openMyShowList(Context context) {
        context.startActivity(new Intent(context, MyShowListActivity.class));
    }

    private static void openPkList(Context context) {
        context.startActivity(new Intent(context, PkListActivity.class));
    }

    /**
     * Empty or non-integer input, such as "x", returns without starting anything. Otherwise the
     * parsed type goes into gid of an otherwise empty LotteryItem, sent with
     * KEY_SHOW_NEWEST_DETAIL set to true. For example, "3" sets gid 3.
     */
    private static void openNewestLuckyItem(Context context, String stype) {
        if (TextUtils.isEmpty(stype)) {
            return;
        }
        int type;
        try {
            type = Integer.valueOf(stype);
        } catch (NumberFormatException e) {
            return;
        }
        Intent intent = new Intent(context, LuckyItemDetailActivity.class);
        intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL", true);
        LotteryItem item = new LotteryItem();
        item.gid = type;
        intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
        context.startActivity(intent);
    }

    /**
     * Same parsing and early returns as openNewestLuckyItem, with KEY_SHOW_BUY_DLG also set to
     * true.
     */
    private static void openNewestLuckyItemBuy(Context context, String stype) {
        if (TextUtils.isEmpty(stype)) {
            return;
        }
        int type;
        try {
            type = Integer.valueOf(stype);
        } catch (NumberFormatException e) {
            return;
        }
        Intent intent = new Intent(context, LuckyItemDetailActivity.class);
        intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL", true);
        intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", true);
        LotteryItem item = new LotteryItem();
        item.gid = type;
        intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
        context.startActivity(intent);
    }

    /**
     * Starts UpdateService with lastModify false and need_toast true; a null context does nothing.
     */
    private static void startUpdateService(Context context) {
        if (context != null) {
            Intent service = new Intent(context, UpdateService.class);
            service.putExtra("lastModify", false);
            service.putExtra("need_toast", true);
            context.startService(service);
        }
    }

    /**
     * The URL goes under the extra name BrowserActivity.KEY_URL even though the target is
     * WealthyGodActivity; a null context is ignored.
     */
    public static void openWealthyGod(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, WealthyGodActivity.class);
            intent.putExtra("BrowserActivity.KEY_URL", wealthyGodUrl);
            context.startActivity(intent);
        }
    }

    /**
     * Same as openWealthyGod but loads springStrategyUrl.
     */
    public static void openSpringStrategy(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, WealthyGodActivity.class);
            intent.putExtra("BrowserActivity.KEY_URL", springStrategyUrl);
            context.startActivity(intent);
        }
    }

    private static void openLevelRanking(Context context){
        context.startActivity(new Intent(context, LevelRankingActivity.class));
    }

    /**
     * doInBackground calls ApiService.signIn with the stored session on a worker thread.
     * onPostExecute then shows a toast on the main thread according to the result. The context
     * passed to the constructor is used in both phases.
     */
    public static class IntegrationSignTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private Context context;

        public IntegrationSignTask(Context context) {
            this.context = context;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... args) {
            return requestSign(args);
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult apiResult) {
            handleSignResult(apiResult);
        }

        /**
         * Returns null when there is no session, and handleSignResult treats null as a failure.
         */
        protected ApiService.ApiResult requestSign(Void... args) {
            Credentials credentials = UserManager.getSession(context);
            return credentials != null ?
                    ApiService.signIn(credentials.getUser(), credentials.getToken()) : null;
        }

        /**
         * Checks success first, then an expired token, then a redirect; anything else, including
         * null, shows the failure toast. A success with addedCredit of 0 or less shows nothing.
         * The success text receives continuousTimes and addedCredit, in that order, as strings.
         */
        protected void handleSignResult(ApiService.ApiResult apiResult) {
            if (apiResult != null &&
                    apiResult.isSuccess() &&
                    apiResult.data instanceof ApiService.SignResult) {
                ApiService.SignResult result = (ApiService.SignResult) apiResult.data;
                if (result.addedCredit > 0) {
                    String content = String.format(context.getResources().getString(
                            R.string.happy_buy_integration_sign_success),
                            String.valueOf(result.continuousTimes),
                            String.valueOf(result.addedCredit));
                    Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                    UserInfoManager.getInstance()
                            .refresh(context.getApplicationContext());
                }
            } else if (apiResult != null && apiResult.isTokenExpired()) {
                UserManager.handleInvalidToken(context);
            } else if (apiResult != null && apiResult.isRedirect()) { // already signed today
                String content = context.getString(
                        R.string.happy_buy_integration_signed);
                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                UserInfoManager.getInstance()
                        .refresh(context.getApplicationContext());
            } else {
                Toast.makeText(context, R.string.happy_buy_integration_sign_failed,
                        Toast.LENGTH_SHORT).show();
            }

            // Clears the shared field, so the next code-16 command has no finished task to cancel.
            signTask = null;
        }
    }

    /**
     * For a logged-in user, fetches a JSON object from getRecommendFresh. If its "cmd" field is
     * non-empty, it opens RegisterSuccessActiviy with that value in extra_cmd. Without a session
     * the request returns null and nothing happens.
     */
    public static class RegisterCommandTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private Context context;

        public RegisterCommandTask(Context context) {
            this.context = context;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... args) {
            return requestInfo(args);
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            handleResult(result);
        }

        protected ApiService.ApiResult requestInfo(Void... args) {
            Credentials credentials = UserManager.getSession(context);
            return credentials != null ?
                    ApiService.getRecommendFresh(credentials.getUser(), credentials.getToken()) : null;
        }

        protected void handleResult(ApiService.ApiResult result) {
            if (result != null && result.isSuccess()) {
                // The cast expects result.data to be a JSONObject on success. optString returns an
                // empty string for a missing key, and the emptiness check below then skips it.
                JSONObject json = (JSONObject) result.data;
                String cmd = json.optString("cmd");
                if (!TextUtils.isEmpty(cmd)) {
                    Intent intent = new Intent(context, RegisterSuccessActiviy.class);
                    intent.putExtra("extra_cmd", cmd);
                    context.startActivity(intent);
                }
            }
        }
    }
}
