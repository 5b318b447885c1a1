/*
 * Stores app settings and UI state as key/value pairs in one private SharedPreferences file, which
 * getPreferences opens under the name held in the app-name string resource. Every accessor goes
 * through getPreferences, and every write uses a synchronous commit(), so a getter called after
 * its setter on the same file sees the new value. Several setters also pass the new value on to
 * TipsManager, with zero or false turned into null. resetTips and resetChargeTurn each chain
 * existing setters to put a group of keys back to their default values. Only a few methods check
 * for a null context; the rest need a non-null one.
 */
package com.bralazo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralazo.cart.TipsManager;
import com.millionaire.happybuy.R;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * app配置存储.
 */
public class AppPreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();

    /**
     * Logs and returns null for a null context. Otherwise it opens the file named by
     * R.string.happy_buy_app_name in MODE_PRIVATE, so every method here shares one file only while
     * that resource string stays the same; renaming it makes every stored value read back as its
     * default.
     */
    public static SharedPreferences getPreferences(Context context) {

        SharedPreferences preferences = null;
        if (context == null) {
            Logger.error(TAG, "getPreferences ERR. context is nil");
        } else {
            preferences = context.getSharedPreferences(context.getResources()
                    .getString(R.string.happy_buy_app_name),
                    Context.MODE_PRIVATE);
        }

        return preferences;
    }

    /**
     * The returned true means only that context was non-null. The boolean from commit() is
     * dropped, so the result does not report whether the write reached disk. setAppVersion,
     * setScreenDisplayWidth and setScreenDisplayHeight follow the same pattern.
     */
    public static boolean setApkRunCount(Context context, int count) {

        boolean isSucc = false;
        if (context == null) {
            Logger.error(TAG, "setApkRunCount ERR. context is nil");
        } else {
            getPreferences(context).edit()
                    .putInt("KEY_APK_RUN_COUNT", count).commit();
            isSucc = true;
        }

        return isSucc;
    }

    public static int getApkRunCount(Context context) {

        // 0 is returned both for a null context and for a count that was never stored, so callers
        // cannot tell those two cases apart.
        int count = 0;
        if (context == null) {
            Logger.error(TAG, "getApkRunCount ERR. context is nil");
        } else {
            count = getPreferences(context).getInt(
                    "KEY_APK_RUN_COUNT", 0);
        }

        return count;
    }

    /**
     * Takes no version argument and stores whatever PackageUtils.getVersionCode returns for this
     * context.
     */
    public static boolean setAppVersion(Context context) {

        boolean isSucc = false;
        if (context == null) {
            Logger.error(TAG, "setAppVersion ERR. context is nil");
        } else {
            getPreferences(context)
                    .edit()
                    .putInt("_happy_buy_app__version_code_1",
                            PackageUtils.getVersionCode(context)).commit();
            isSucc = true;
        }

        return isSucc;
    }

    public static int getAppVersion(Context context) {

        // -1 is returned both for a null context and when no version was ever stored, which lets a
        // caller compare it with the current code to detect a first run.
        int version = -1;
        if (context == null) {
            Logger.error(TAG, "getAppVersion ERR. context is nil");
        } else {
            version = getPreferences(context).getInt(
                    "_happy_buy_app__version_code_1", -1);
        }

        return version;
    }

    /**
     * There is no null guard here, so a null context makes getPreferences return null and the
     * chained getInt throws NullPointerException. The same precondition holds for every later
     * method that calls getPreferences directly.
     */
    public static int getLuckyShopVersion(Context context) {
        return getPreferences(context).getInt(
                "_lucky_shop_version_code_", -1);
    }

    public static void setLuckyShopVersion(Context context, int version) {
        getPreferences(context).edit()
                .putInt("_lucky_shop_version_code_", version).commit();
    }

    public static boolean setScreenDisplayWidth(Context context, int width) {

        boolean isSucc = false;
        if (context == null) {
            Logger.error(TAG, "setApkRunCount ERR. context is nil");
        } else {
            getPreferences(context).edit()
                    .putInt("KEY_SCREEN_DISPLAY_WIDTH", width).commit();
            isSucc = true;
        }

        return isSucc;
    }

    public static int getScreenDisplayWidth(Context context) {

        // Defaults to 0 both when the context is null and when no width has been saved.
        int width = 0;
        if (context == null) {
            Logger.error(TAG, "getScreenDisplayWidth ERR. context is nil");
        } else {
            width = getPreferences(context).getInt(
                    "KEY_SCREEN_DISPLAY_WIDTH", 0);
        }

        return width;
    }

    public static boolean setScreenDisplayHeight(Context context, int height) {

        boolean isSucc = false;
        if (context == null) {
            Logger.error(TAG, "setScreenDisplayHeight ERR. context is nil");
        } else {
            getPreferences(context).edit()
                    .putInt("KEY_SCREEN_DISPLAY_HEIGHT", height)
                    .commit();
            isSucc = true;
        }

        return isSucc;
    }


    /**
     * Defaults to true, so the splash shows on a fresh install until clearSplashFirstRun stores
     * false. From then on this returns false for as long as the preferences file exists.
     */
    public static boolean isNeedShowSplash(Context context) {
        SharedPreferences sharedPreferences = getPreferences(context);
        return sharedPreferences.getBoolean("_need_show_splash_when_first_run__", true);
    }

    public static void clearSplashFirstRun(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("_need_show_splash_when_first_run__", false);
        editor.commit();
    }

    public static void setLuckyNotifyEnabled(Context context, boolean enabled) {
        getPreferences(context).edit()
                .putBoolean("_lucky_need_enable_notify_1", enabled).commit();
    }

    public static boolean isLuckyNotifyEnabled(Context context) {
        return getPreferences(context).getBoolean("_lucky_need_enable_notify_1", false);
    }

    /**
     * Adds the tip to the stored set of tips already handled. With a stored set {"a"}, calling
     * with "b" commits {"a","b"}. Calling again with "a" finds it already present and writes
     * nothing.
     */
    public static void addShowTip(Context context, String tip) {
        SharedPreferences preferences = getPreferences(context);
        // 复制一份，SharedPreferences 返回的集合不能直接修改
        Set<String> tips = new HashSet<String>(preferences.getStringSet("_lucky_need_show_tips_2", new HashSet<String>()));

        // Returning early for a duplicate skips a needless commit; the set could not hold the tip
        // twice anyway.
        if (!tips.contains(tip)) {
            tips.add(tip);
            preferences.edit()
                    .putStringSet("_lucky_need_show_tips_2", tips)
                    .commit();
        }
    }

    /**
     * Returns true for a tip until addShowTip has recorded it. With a stored set {"a"}, "a" gives
     * false and "b" gives true. The set is only read here, so unlike addShowTip it is not copied.
     */
    public static boolean shouldShowTip(Context context, String tip) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> tips = preferences.getStringSet("_lucky_need_show_tips_2", new HashSet<String>());
        return !tips.contains(tip);
    }

    /**
     * 保存是否显示角标，并同步到 TipsManager
     */
    public static void setShowBadge(Context context, boolean needShowBadge) {
        getPreferences(context)
                .edit().putBoolean("_lucky_need_show_badge_1", needShowBadge).commit();
        // The preference is committed before TipsManager is told. true is passed as the string
        // "true" and false as null, under the name "show".
        TipsManager.getInstance().showTips("show", needShowBadge ? String.valueOf(needShowBadge) : null);
    }


    public static void setWinBadge(Context context, boolean needShowBadge) {
        getPreferences(context)
                .edit().putBoolean("_lucky_need_win_badge_1", needShowBadge).commit();

        // Same mapping as setShowBadge, under the name "win": true becomes "true" and false
        // becomes null.
        TipsManager.getInstance().showTips("win", needShowBadge ? String.valueOf(needShowBadge) : null);
    }

    public static void setDiscoveryTips(Context context, int tips) {
        getPreferences(context)
                .edit().putInt("_lucky_discovery_tips", tips).commit();

        // A positive count is passed as text, so 3 becomes "3". Zero or a negative value sends
        // null, while the stored int keeps the exact value given, for example -2.
        if (tips > 0) {
            TipsManager.getInstance().showTips("discover", String.valueOf(tips));
        } else {
            TipsManager.getInstance().showTips("discover", null);
        }
    }

    public static int getDiscoveryTips(Context context) {
        return getPreferences(context).getInt("_lucky_discovery_tips", 0);
    }

    public static void setChannelConfig(Context context, String config) {
        // The channel config defaults to null rather than "", so callers must handle null when
        // nothing has been saved.
        getPreferences(context).edit().putString("_happy_buy__channel_congif_1", config).commit();
    }

    public static String getChannelConfig(Context context) {
        return getPreferences(context).getString("_happy_buy__channel_congif_1", null);
    }

    public static void setScrollingStay(Context context, int scroll) {
        getPreferences(context).edit().putInt("_happy_buy__scrolling_stay_1", scroll).commit();
    }

    public static int getScrollingStay(Context context) {
        // Defaults to 5 when no value has been stored.
        return getPreferences(context).getInt("_happy_buy__scrolling_stay_1", 5);
    }

    public static void setScrollingInterval(Context context, long interval) {
        getPreferences(context).edit().putLong("_happy_buy__scrolling_interval_1", interval).commit();
    }

    public static long getScrollingInterval(Context context) {
        // Defaults to 600 when no interval has been stored; the unit is whatever the callers of
        // setScrollingInterval use.
        return getPreferences(context).getLong("_happy_buy__scrolling_interval_1", 600);
    }

    public static int getRebateNotice(Context context) {
        return getPreferences(context).getInt("_happy_buy__rebate_notice_", 0);
    }

    public static void setRebateNotice(Context context, int count) {
        getPreferences(context).edit().putInt("_happy_buy__rebate_notice_", count).commit();
        // Same rule as setDiscoveryTips: only a count above 0 is sent as text, and anything else
        // clears the tip with null.
        if (count > 0) {
            TipsManager.getInstance().showTips("rebate_notice", String.valueOf(count));
        } else {
            TipsManager.getInstance().showTips("rebate_notice", null);
        }
    }

    public static void setTipsValue(Context context, String value) {
        // The string is committed and then handed unchanged to TipsManager.updateCounts. resetTips
        // sends "", which is also the default getTipsValue returns.
        getPreferences(context).edit().putString("_happy_buy__tips_value_", value).commit();
        TipsManager.getInstance().updateCounts(value);
    }

    public static String getTipsValue(Context context) {
        return getPreferences(context).getString("_happy_buy__tips_value_", "");
    }

    public static void setTipsKey(Context context, String key) {
        // Committed first, then passed to TipsManager.updateAliases; "" matches the getter's
        // default.
        getPreferences(context).edit().putString("_happy_buy__tips_key_", key).commit();
        TipsManager.getInstance().updateAliases(key);
    }

    public static String getTipsKey(Context context) {
        return getPreferences(context).getString("_happy_buy__tips_key_", "");
    }

    /**
     * Runs six separate commits, each followed by its TipsManager call: discover, win, show and
     * rebate_notice are cleared with null, then updateCounts("") and updateAliases(""). A failure
     * partway through leaves the earlier keys already reset.
     */
    public static void resetTips(Context context) {
        setDiscoveryTips(context, 0);
        setWinBadge(context, false);
        setShowBadge(context, false);
        setRebateNotice(context, 0);

        setTipsValue(context, "");
        setTipsKey(context, "");
    }

    public static boolean isProgressGuideShown(Context context) {
        // Defaults to false, so the guide counts as not shown until setProgressGuideShown(true) is
        // called.
        return getPreferences(context).getBoolean("pref_show_progress_guide", false);
    }

    public static void setProgressGuideShown(Context context, boolean shown) {
        getPreferences(context).edit().putBoolean("pref_show_progress_guide", shown).commit();
    }

    public static boolean isComputeGuideShown(Context context) {
        return getPreferences(context).getBoolean("pref_show_compute_guide", false);
    }

    public static void setComputeGuideShown(Context context, boolean shown) {
        getPreferences(context).edit().putBoolean("pref_show_compute_guide", shown).commit();
    }

    public static void setEaseMobAccount(Context context, String account) {
        getPreferences(context).edit().putString("_happy_buy__ease_mob_account_", account).commit();
    }

    public static String getEaseMobAccount(Context context) {
        // Defaults to "" when no account has been stored.
        return getPreferences(context).getString("_happy_buy__ease_mob_account_", "");
    }


    public static boolean isZeroBuyNotify(Context context) {
        return getPreferences(context).getBoolean("_zero_buy_notify_", false);
    }

    public static boolean setZeroBuyNotify(Context context, boolean notify) {
        // Unlike most setters here, this returns the commit() result, so false means the write did
        // not persist.
        return getPreferences(context).edit().putBoolean("_zero_buy_notify_", notify).commit();
    }

    public static void setLoginUid(Context context, String uid) {
        getPreferences(context).edit().putString("_user_login_tag_uid_01", uid).commit();
    }

    public static String getLoginUid(Context context) {
        // Defaults to null. Because putString with a null value removes the key,
        // setLoginUid(context, null) also makes this return null.
        return getPreferences(context).getString("_user_login_tag_uid_01", null);
    }

    public static void setUsefulCoupon(Context context, String coupon) {
        getPreferences(context).edit().putString("_req_my_useful_coupon_", coupon).commit();
    }

    public static String getUsefulCoupon(Context context) {
        // Defaults to null when no coupon string has been stored.
        return getPreferences(context).getString("_req_my_useful_coupon_", null);
    }

    public static void setStartUpFileName(Context context, String fileName) {
        getPreferences(context).edit().putString("_key_start_up_file_name_02", fileName).commit();
    }

    public static String getStartUpFileName(Context context) {
        // Defaults to "" when no file name has been saved.
        return getPreferences(context).getString("_key_start_up_file_name_02", "");
    }

    /**
     * X and Y are committed in separate writes, so a reader between the two calls sees the new X
     * with the old Y. Both default to -1, since 0 is the left and top edge.
     */
    public static void setLotteryViewX(Context context, int x) {
        getPreferences(context).edit().putInt("key_lottery_view_x", x).commit();
    }

    public static void setLotteryViewY(Context context, int y) {
        getPreferences(context).edit().putInt("key_lottery_view_y", y).commit();
    }

    public static int getLotteryViewX(Context context) {
        return getPreferences(context).getInt("key_lottery_view_x", -1);
    }

    public static int getLotteryViewY(Context context) {
        return getPreferences(context).getInt("key_lottery_view_y", -1);
    }

    /**
     * Same two-write rule and -1 defaults as the lottery view position.
     */
    public static void setChargeViewX(Context context, int x) {
        getPreferences(context).edit().putInt("key_charge_view_x", x).commit();
    }

    public static void setChargeViewY(Context context, int y) {
        getPreferences(context).edit().putInt("key_charge_view_y", y).commit();
    }

    public static int getChargeViewX(Context context) {
        return getPreferences(context).getInt("key_charge_view_x", -1);
    }

    public static int getChargeViewY(Context context) {
        return getPreferences(context).getInt("key_charge_view_y", -1);
    }


    public static boolean isNewbieDialogXShown(Context context) {
        // Defaults to true and turns false once markNewbieDialogXShown has run, so true here means
        // the mark has not been made yet.
        return getPreferences(context).getBoolean("key_newbie_dialog_x_show", true);
    }


    public static boolean markNewbieDialogXShown(Context context) {
        // Returns the commit() result so the caller can tell whether the false value was saved.
        return getPreferences(context).edit().putBoolean("key_newbie_dialog_x_show", false).commit();
    }

    public static void setNewbieDialogShow(Context context, boolean newbieDialogShow) {
        // Writes "key_newbie_dialog__show", a different key from "key_newbie_dialog_x_show", so it
        // has no effect on isNewbieDialogXShown.
        getPreferences(context).edit().putBoolean("key_newbie_dialog__show", newbieDialogShow).commit();
    }


    public static String getHomeViewConfig(Context context) {
        // Defaults to null when no home view config has been saved.
        return getPreferences(context).getString("key_home_view_config_", null);
    }

    public static void setHomeViewConfig(Context context, String data) {
        getPreferences(context).edit().putString("key_home_view_config_", data).commit();
    }

    public static String getHomeTabViewConfig(Context context) {
        return getPreferences(context).getString("key_home_tab_view_config_", null);
    }

    public static void setHomeTabViewConfig(Context context, String data) {
        getPreferences(context).edit().putString("key_home_tab_view_config_", data).commit();
    }

    public static void setHomePageSellGoods(Context context, boolean needJump) {
        getPreferences(context).edit().putBoolean("_key_home_page_sell_goods_config", needJump).commit();
    }

    public static void setHomePageAuctionGoods(Context context, boolean needJump) {
        getPreferences(context).edit().putBoolean("_key_home_page_auction_goods_config_01", needJump).commit();
    }

    public static boolean isHomePageAuctionGoods(Context context) {
        // Defaults to false until setHomePageAuctionGoods stores true.
        return getPreferences(context).getBoolean("_key_home_page_auction_goods_config_01", false);
    }

    public static void setHomePageBiddingGoods(Context context, boolean needJump) {
        getPreferences(context).edit().putBoolean("_key_home_page_bidding_goods_config_01", needJump).commit();
    }

    public static boolean isHomePageBiddingGoods(Context context) {
        // Defaults to false until setHomePageBiddingGoods stores true.
        return getPreferences(context).getBoolean("_key_home_page_bidding_goods_config_01", false);
    }


    public static String getMineContact(Context context) {
        // Defaults to null when no contact has been saved.
        return getPreferences(context).getString("key_mine_contact_", null);
    }

    public static void setMineContact(Context context, String contact) {
        getPreferences(context).edit().putString("key_mine_contact_", contact).commit();
    }


    public static String getMineConfig(Context context) {
        return getPreferences(context).getString("key_mine_config_", null);
    }

    public static void setMineConfig(Context context, String config) {
        getPreferences(context).edit().putString("key_mine_config_", config).commit();
    }

    public static long getThemeStartTs(Context context) {
        // Defaults to 0 when no start timestamp has been stored.
        return getPreferences(context).getLong("_happy_buy_app_theme_start_ts_", 0);
    }

    public static void setThemeStartTs(Context context, long startTs) {
        getPreferences(context).edit().putLong("_happy_buy_app_theme_start_ts_", startTs).commit();
    }

    public static long getThemeEndTs(Context context) {
        // Defaults to 0 when no end timestamp has been stored, the same default as the start
        // timestamp.
        return getPreferences(context).getLong("_happy_buy_app_theme_end_ts_", 0);
    }

    public static void setThemeEndTs(Context context, long endTs) {
        getPreferences(context).edit().putLong("_happy_buy_app_theme_end_ts_", endTs).commit();
    }

    public static String getThemeData(Context context) {
        // Defaults to null when no theme data has been stored.
        return getPreferences(context).getString("_happy_buy_app_theme_data_", null);
    }

    public static void setThemeData(Context context, String data) {
        getPreferences(context).edit().putString("_happy_buy_app_theme_data_", data).commit();
    }

    /**
     * Takes any key, so passing one of this class's fixed keys reads or overwrites that setting.
     * Reading a key through a getter of another type, for example getInt on a key stored by
     * putString, throws ClassCastException.
     */
    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        // Uses "" as its default, unlike the typed getters above that return null for some keys.
        return getPreferences(context).getString(key, "");
    }

    public static int getInt(Context context, String key) {
        // Uses 0 as its default, so a key that was never stored reads the same as one that holds
        // 0.
        return getPreferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key,int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void setUpVersionCode(Context context,int value) {
        getPreferences(context).edit().putInt("_up_v_code_01", value).commit();
    }

    public static int getUpVersionCode(Context context) {
        // Defaults to 0 when no update version code has been stored.
        return getPreferences(context).getInt("_up_v_code_01", 0);
    }
    /**
     * The version name is stored here, but no getter for "_up_v_name_01_" appears in this class;
     * read it through getString with that key.
     */
    public static void setUpVersionName(Context context,String value) {
        getPreferences(context).edit().putString("_up_v_name_01_", value).commit();
    }
    public static void setUpMessage(Context context,String value) {
        getPreferences(context).edit().putString("_up_v_msg_01_", value).commit();
    }
    public static String getUpMessage(Context context) {
        // Defaults to "" when no update message has been stored.
        return getPreferences(context).getString("_up_v_msg_01_", "");
    }
    public static void setUpUrl(Context context,String value) {
        getPreferences(context).edit().putString("_up_v_url_01_", value).commit();
    }
    public static String getUpUrl(Context context) {
        // Defaults to "" when no update URL has been stored.
        return getPreferences(context).getString("_up_v_url_01_", "");
    }
    public static void setUpModeForced(Context context,boolean value) {
        getPreferences(context).edit().putBoolean("_up_v_mode_01_", value).commit();
    }
    public static boolean isUpModeForced(Context context) {
        // Defaults to false, so an update is not treated as forced until setUpModeForced(true) is
        // called.
        return getPreferences(context).getBoolean("_up_v_mode_01_", false);
    }
    public static void setUpApkSize(Context context,long value) {
        getPreferences(context).edit().putLong("_up_apk_size_01_", value).commit();
    }
    public static long getUpApkSize(Context context) {
        // Defaults to 0L when no APK size has been stored.
        return getPreferences(context).getLong("_up_apk_size_01_",0L);
    }
    public static void setChooseGuideViewState(Context context,boolean value){
        getPreferences(context).edit().putBoolean("_up_v_ChooseGuideViewState_",value).commit();
    }
    public static boolean getChooseGuideViewState(Context context){
        // Defaults to true until setChooseGuideViewState(false) is called.
        return getPreferences(context).getBoolean("_up_v_ChooseGuideViewState_",true);
    }

    public static void setCanShowChargeTurn(Context context,boolean value){
        getPreferences(context).edit().putBoolean("_can_show_charge_turn_activity_",value).commit();

    }
    public static boolean canShowChargeTurn(Context context){
        // Defaults to false until setCanShowChargeTurn(true) is called.
        return getPreferences(context).getBoolean("_can_show_charge_turn_activity_",false);
    }


    public static void setCompleteChargeTurn(Context context,boolean value){
        getPreferences(context).edit().putBoolean("_complete_charge_turn_activity_",value).commit();

    }
    public static boolean isCompleteChargeTurn(Context context){
        // Defaults to false until setCompleteChargeTurn(true) is called.
        return getPreferences(context).getBoolean("_complete_charge_turn_activity_",false);
    }

    public static void setShowChargeTurnTime(Context context,long value) {
        getPreferences(context).edit().putLong("_show_charge_turn_activity_time_", value).commit();
    }
    public static long getShowChargeTurnTime(Context context) {
        // Defaults to 0L, the same value resetChargeTurn writes.
        return getPreferences(context).getLong("_show_charge_turn_activity_time_",0L);
    }
    /**
     * Writes false, false and 0L in three separate commits. Those equal the getters' defaults, so
     * after a reset the three values read the same as if they had never been set.
     */
    public static void resetChargeTurn(Context context){
        setCanShowChargeTurn(context,false);
        setCompleteChargeTurn(context,false);
        setShowChargeTurnTime(context,0L);
    }

    /**
     * App 补丁版本
     */
    public static void setPatchVersionCode(Context context,long value){
        getPreferences(context).edit().putLong("_app_patch_version_code_", value).commit();
    }

    public static long getPatchVersionCode(Context context){
        // Defaults to 0 when no patch version has been recorded.
        return getPreferences(context).getLong("_app_patch_version_code_",0);
    }


    /**
     * 开关提现功能
     */
    public static void setWithdrawStatus(Context context,boolean status){
        getPreferences(context).edit().putBoolean("_app_withdraw_status_", status).commit();
    }

    public static boolean getWithdrawStatus(Context context){
        // Defaults to true, so withdrawal stays enabled until false is stored.
        return getPreferences(context).getBoolean("_app_withdraw_status_",true);
    }


    public static void setApiHost(Context context,String host){
        getPreferences(context).edit().putString("_app_api_host_", host).commit();
    }
    public static String getApiHost(Context context){
        // Defaults to "" when no API host has been saved, so callers need to handle the empty
        // case.
        return getPreferences(context).getString("_app_api_host_","");
    }

    public static void setWebHost(Context context,String host){
        getPreferences(context).edit().putString("_app_web_host_", host).commit();
    }
    public static String getWebHost(Context context){
        // Defaults to "" when no web host has been saved, the same as getApiHost.
        return getPreferences(context).getString("_app_web_host_","");
    }
}
