/*
 * Holds a parsed theme, with colors kept as "r,g,b" strings and icons as URL strings, and builds
 * Android colors, drawables and color state lists from it. parse fills the fields from nested JSON
 * sections. The color getters convert on every read and fall back to the global theme color, or to
 * the theme text color, when their own value is empty. loadStateImage fetches a normal and then a
 * pressed image through Picasso and, through StateBitmapTarget, combines them into a state
 * drawable placed on a CheckBox or on a TextView's top edge. The static apply methods read the
 * current theme from ThemeManager.
 */
package com.bralazo.theme;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bralazo.ApplicationCore;
import com.bralazo.util.DensityUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONObject;

public class ThemeConfig {
    /**
     * Global color as an "r,g,b" string. Every color getter without its own value falls back to
     * it, and an empty or malformed value turns into black.
     */
    String themeColor;
    /**
     * Fallback for the title bar text color and the highlighted button text color; when this is
     * empty too, the theme color is used.
     */
    String themeTextColor;
    String titleBarBgColor;
    String titleBarTextColor;
    String textBlueColor;
    String userCenterTopBgColor;
    String myProfileTopBgColor;
    String progressBarLightColor;
    String revealedCountDownTextColor;
    String zeroFreshCountDownTextColor;
    String highlightButtonBgColor;
    String highlightButtonTextColor;
    /**
     * Icon fields hold URL strings as read from "theme_icon", with no conversion; they are null
     * when that section is absent and empty when only the key is missing.
     */
    String mainTitleCategoryIcon;
    String mainTitleSearchIcon;
    String mainTitleNoticeIcon;
    String checkBoxCheckIcon;
    String checkBoxUncheckIcon;
    String titleBarBackIcon;
    String titleBarTipsIcon;
    String titleBarShareIcon;
    String titleBarSettingIcon;
    String titleBarCartIcon;
    /**
     * Normal and pressed image URLs for each main tab, read from "main_tab"/"item_icon"; each pair
     * is meant for loadStateImage.
     */
    String mainIconNormal;
    String mainIconPress;
    String drawIconNormal;
    String drawIconPress;
    String discoverIconNormal;
    String discoverIconPress;
    String cartIconNormal;
    String cartIconPress;
    String myIconNormal;
    String myIconPress;
    String auctionIconNormal;
    String auctionIconPress;
    String biddingIconNormal;
    String biddingIconPress;
    String lotteryIconNormal;
    String lotteryIconPress;
    String gamecityIconNormal;
    String gamecityIconPress;
    /**
     * Tab text colors used by createTabTextColorList. Unlike the other colors they have no
     * fallback, so an empty value gives black.
     */
    String textNormalColor;
    String textSelectColor;
    String showTagImage;

    public String getMainIconNormal() {
        return mainIconNormal;
    }

    public String getMainIconPress() {
        return mainIconPress;
    }

    public String getDrawIconNormal() {
        return drawIconNormal;
    }

    public String getDrawIconPress() {
        return drawIconPress;
    }

    public String getDiscoverIconNormal() {
        return discoverIconNormal;
    }

    public String getDiscoverIconPress() {
        return discoverIconPress;
    }

    public String getCartIconNormal() {
        return cartIconNormal;
    }

    public String getCartIconPress() {
        return cartIconPress;
    }

    public String getMyIconNormal() {
        return myIconNormal;
    }

    public String getMyIconPress() {
        return myIconPress;
    }

    public String getAuctionIconNormal() {
        return auctionIconNormal;
    }

    public String getAuctionIconPress() {
        return auctionIconPress;
    }

    public String getBiddingIconNormal() {
        return biddingIconNormal;
    }

    public String getBiddingIconPress() {
        return biddingIconPress;
    }

    public String getLotteryIconNormal() {
        return lotteryIconNormal;
    }

    public String getLotteryIconPress() {
        return lotteryIconPress;
    }

    public String getTitleBarSettingIcon() {
        return titleBarSettingIcon;
    }

    public String getGamecityIconNormal() {
        return gamecityIconNormal;
    }

    public String getGamecityIconPress() {
        return gamecityIconPress;
    }

    public String getShowTagImage() {
        return showTagImage;
    }

    /**
     * Converted on every call through parseRgbString, so an empty or malformed themeColor gives
     * black (0,0,0).
     */
    public int getThemeColor() {
        return parseRgbString(this.themeColor);
    }

    /**
     * Second step of a two-step chain: the title bar text color and the highlighted button text
     * color fall back here, and this falls back in turn to the theme color.
     */
    public int getThemeTextColor() {
        return (TextUtils.isEmpty(this.themeTextColor))
                ? this.getThemeColor() : parseRgbString(this.themeTextColor);
    }

    /**
     * For example, "255,8,0" gives "#ff0800", while an empty or malformed value gives the
     * eight-digit "#00000000".
     */
    public String getThemeColorHex() {
        return toHexColorString(this.themeColor);
    }

    public int getTitleBarBgColor() {
        return (TextUtils.isEmpty(this.titleBarBgColor))
                ? this.getThemeColor() : parseRgbString(this.titleBarBgColor);
    }

    public int getTitleBarTextColor() {
        return (TextUtils.isEmpty(this.titleBarTextColor))
                ? this.getThemeTextColor() : parseRgbString(this.titleBarTextColor);
    }

    public int getUserCenterTopBgColor() {
        return (TextUtils.isEmpty(this.userCenterTopBgColor))
                ? this.getThemeColor() : parseRgbString(this.userCenterTopBgColor);
    }

    public int getProgressBarLightColor() {
        return (TextUtils.isEmpty(this.progressBarLightColor))
                ? this.getThemeColor() : parseRgbString(this.progressBarLightColor);
    }

    /**
     * Builds a ProgressBar drawable: a light grey rounded track under a fill in the progress
     * color. The layer ids background and progress are how ProgressBar finds the two layers, and
     * it drives the ClipDrawable's level from the current progress.
     */
    public LayerDrawable createProgressDrawable() {
        GradientDrawable bgDrawable = new GradientDrawable();
        // The track and the fill use the same 5dp radius, so their ends line up.
        bgDrawable.setCornerRadius(DensityUtils.dpToPx(5));
        bgDrawable.setColor(Color.parseColor("#e5e5e5"));
        GradientDrawable pgDrawable = new GradientDrawable();
        pgDrawable.setCornerRadius(DensityUtils.dpToPx(5));
        pgDrawable.setColor(this.getProgressBarLightColor());
        // Left gravity with horizontal clipping makes the fill grow rightward as the level rises
        // from 0 to 10000, so half progress shows the left half.
        ClipDrawable clipDrawable = new ClipDrawable(pgDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{bgDrawable, clipDrawable});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        return drawable;
    }

    public int getRevealedCountDownTextColor() {
        return (TextUtils.isEmpty(this.revealedCountDownTextColor))
                ? this.getThemeColor() : parseRgbString(this.revealedCountDownTextColor);
    }

    public int getZeroFreshCountDownTextColor() {
        return (TextUtils.isEmpty(this.zeroFreshCountDownTextColor))
                ? this.getThemeColor() : parseRgbString(this.zeroFreshCountDownTextColor);
    }

    public int getHighlightButtonBgColor() {
        return (TextUtils.isEmpty(this.highlightButtonBgColor))
                ? this.getThemeColor() : parseRgbString(this.highlightButtonBgColor);
    }

    public int getHighlightButtonTextColor() {
        return (TextUtils.isEmpty(this.highlightButtonTextColor))
                ? this.getThemeTextColor() : parseRgbString(this.highlightButtonTextColor);
    }

    public String getMainTitleCategoryIcon() {
        return mainTitleCategoryIcon;
    }

    public String getMainTitleSearchIcon() {
        return mainTitleSearchIcon;
    }

    public String getNoticeIcon() {
        return mainTitleNoticeIcon;
    }

    public String getTitleBarBackIcon() {
        return titleBarBackIcon;
    }

    public String getCheckBoxCheckIcon() {
        return checkBoxCheckIcon;
    }

    public String getCheckBoxUncheckIcon() {
        return checkBoxUncheckIcon;
    }

    public String getTitleBarTipsIcon() {
        return titleBarTipsIcon;
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so the empty catch-all must
     * come last. Pressed or selected views show the theme color; all other views show the grey.
     */
    public StateListDrawable createPressedStateDrawable() {
        StateListDrawable stateDrawable = new StateListDrawable();
        ColorDrawable normalColorDrawable = new ColorDrawable(Color.parseColor("#e5e5e5"));
        ColorDrawable pressedColorDrawable = new ColorDrawable(parseRgbString(this.themeColor));
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedColorDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, pressedColorDrawable);
        stateDrawable.addState(new int[]{}, normalColorDrawable);
        return stateDrawable;
    }

    public StateListDrawable createEnabledStateDrawable() {
        StateListDrawable stateDrawable = new StateListDrawable();
        ColorDrawable enabledColorDrawable = new ColorDrawable(parseRgbString(this.themeColor));
        ColorDrawable disabledColorDrawable = new ColorDrawable(Color.parseColor("#e5e5e5"));
        // Disabled is listed first, so a disabled view gets the grey whatever its other states
        // are; the enabled entry and the catch-all both use the theme color.
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledColorDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledColorDrawable);
        stateDrawable.addState(new int[]{}, enabledColorDrawable);
        return stateDrawable;
    }

    /**
     * Button background with 4dp corners. Pressed, selected and enabled all use the theme color.
     * Only a view that is disabled and neither pressed nor selected gets the #bcbcbc grey, because
     * pressed and selected are matched before the disabled entry.
     */
    public StateListDrawable createButtonStateDrawable() {
        StateListDrawable stateDrawable = new StateListDrawable();
        GradientDrawable normalColorDrawable = new GradientDrawable();
        normalColorDrawable.setCornerRadius(DensityUtils.dpToPx(4));
        normalColorDrawable.setColor(this.getThemeColor());
        GradientDrawable pressedColorDrawable = new GradientDrawable();
        pressedColorDrawable.setCornerRadius(DensityUtils.dpToPx(4));
        pressedColorDrawable.setColor(this.getThemeColor());
        GradientDrawable disabledColorDrawable = new GradientDrawable();
        disabledColorDrawable.setCornerRadius(DensityUtils.dpToPx(4));
        disabledColorDrawable.setColor(Color.parseColor("#bcbcbc"));
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedColorDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, pressedColorDrawable);
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledColorDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, normalColorDrawable);
        stateDrawable.addState(new int[]{}, normalColorDrawable);
        return stateDrawable;
    }

    /**
     * Each color lines up with the state at the same index: disabled and the default get the
     * normal color, while pressed, focused and selected get the select color. ColorStateList takes
     * the first match, so a view that is both disabled and selected stays in the normal color.
     */
    public ColorStateList createTabTextColorList() {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},            // 表示不可用时的颜色状态
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_selected},            // 表示开始选中时的颜色状态
                new int[]{}            // 默认颜色状态
        };
        //各状态对应的颜色值
        int normalColor = parseRgbString(this.textNormalColor);
        int color = parseRgbString(this.textSelectColor);
        int[] colors = new int[]{normalColor, color, color, color, normalColor};
        //通过传入状态和颜色创建ColorStateList对象
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    /**
     * Selected views get the theme color; all other views get #333333.
     */
    public ColorStateList createSelectedTextColorList() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int c2 = Color.parseColor("#333333");
        int[] colors = new int[]{parseRgbString(this.themeColor), c2};
        //通过传入状态和颜色创建ColorStateList对象
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    /**
     * Reads the first three comma-separated integers, so "255,128,0" gives Color.rgb(255,128,0)
     * and a fourth part is ignored. Empty input, fewer than three parts, or parts holding spaces
     * or non-digits throw inside the try and are swallowed, leaving black.
     */
    private int parseRgbString(String rgbString) {
        int color = Color.rgb(0, 0, 0);
        try {
            if (!TextUtils.isEmpty(rgbString)) {
                String[] rgbItems = rgbString.split(",");
                int r, g, b;
                r = Integer.parseInt(rgbItems[0]);
                g = Integer.parseInt(rgbItems[1]);
                b = Integer.parseInt(rgbItems[2]);
                color = Color.rgb(r, g, b);
            }
        } catch (Exception e) {
        }
        return color;
    }

    /**
     * Each channel is written in hex and padded to two digits, so 8 becomes "08". A failure keeps
     * the eight-digit default, while a success yields six digits with no alpha part.
     */
    private String toHexColorString(String rgbString) {
        String hexString = "#00000000";
        try {
            if (!TextUtils.isEmpty(rgbString)) {
                String[] rgbItems = rgbString.split(",");
                // red
                String v1 = Integer.toHexString(Integer.parseInt(rgbItems[0]));
                if (v1.length() == 1) {
                    v1 = "0" + v1;
                }
                // green
                String v2 = Integer.toHexString(Integer.parseInt(rgbItems[1]));
                if (v2.length() == 1) {
                    v2 = "0" + v2;
                }
                // blue
                String v3 = Integer.toHexString(Integer.parseInt(rgbItems[2]));
                if (v3.length() == 1) {
                    v3 = "0" + v3;
                }
                // Built only after all three channels parse; a failure in any channel leaves the
                // default unchanged.
                hexString = "#" + v1 + v2 + v3;
            }
        } catch (Exception e) {
        }
        return hexString;
    }

    /**
     * Pressed, checked and selected all show the second bitmap; the checked state covers use as a
     * CheckBox button. Both bitmaps are wrapped with the application's Resources, so their density
     * follows the device.
     */
    private StateListDrawable createStateDrawable(Bitmap normalImage, Bitmap pressedImage) {
        StateListDrawable stateDrawable = new StateListDrawable();
        Resources res = ApplicationCore.getInstance().getResources();
        BitmapDrawable normalDrawable = new BitmapDrawable(res, normalImage);
        BitmapDrawable pressedDrawable = new BitmapDrawable(res, pressedImage);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, pressedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        stateDrawable.addState(new int[]{}, normalDrawable);
        return stateDrawable;
    }

    /**
     * Returns null on any exception: null or unparsable input, or a "theme_color", "theme_icon",
     * "main_tab", "item_icon" or per-tab entry that isn't an object. A missing section leaves its
     * fields null, and a missing key inside a present section becomes an empty string through
     * optString; the getters treat both as empty.
     */
    public static final ThemeConfig parse(String str) {
        ThemeConfig themeConfig = null;
        try {
            JSONObject jsonObject = new JSONObject(str);
            themeConfig = new ThemeConfig();
            // theme color
            if (jsonObject.has("theme_color")) {
                JSONObject jo = jsonObject.getJSONObject("theme_color");
                themeConfig.themeColor = jo.optString("global_theme_color");
                themeConfig.textBlueColor = jo.optString("global_text_blue_color");
                themeConfig.themeTextColor = jo.optString("global_theme_text_color");
                themeConfig.titleBarBgColor = jo.optString("title_bar_bg_color");
                themeConfig.titleBarTextColor = jo.optString("title_bar_text_color");
                themeConfig.userCenterTopBgColor = jo.optString("user_center_top_bg_color");
                themeConfig.myProfileTopBgColor = jo.optString("my_profile_top_bg_color");
                themeConfig.progressBarLightColor = jo.optString("progress_bar_light_color");
                themeConfig.revealedCountDownTextColor = jo.optString("revealed_count_down_text_color");
                themeConfig.zeroFreshCountDownTextColor = jo.optString("zero_fresh_count_down_text_color");
                themeConfig.highlightButtonBgColor = jo.optString("hight_light_button_bg_color");
                themeConfig.highlightButtonTextColor = jo.optString("hight_light_button_text_color");
            }
            // theme icon
            if (jsonObject.has("theme_icon")) {
                JSONObject jo = jsonObject.getJSONObject("theme_icon");
                themeConfig.mainTitleCategoryIcon = jo.optString("main_title_category_icon");
                themeConfig.mainTitleSearchIcon = jo.optString("main_title_search_icon");
                themeConfig.mainTitleNoticeIcon = jo.optString("main_title_notice_icon");
                themeConfig.checkBoxCheckIcon = jo.optString("check_box_check_icon");
                themeConfig.checkBoxUncheckIcon = jo.optString("check_box_uncheck_icon");
                themeConfig.titleBarBackIcon = jo.optString("title_bar_back_icon");
                themeConfig.titleBarTipsIcon = jo.optString("title_bar_tips_icon");
                themeConfig.titleBarShareIcon = jo.optString("title_bar_share_icon");
                themeConfig.titleBarSettingIcon = jo.optString("title_bar_setting_icon");
                themeConfig.titleBarCartIcon = jo.optString("title_bar_cart_icon");
                themeConfig.showTagImage = jo.optString("show_tag_image");
            }
            if (jsonObject.has("main_tab")) {
                JSONObject jo = jsonObject.getJSONObject("main_tab");
                themeConfig.textNormalColor = jo.optString("text_normal_color");
                themeConfig.textSelectColor = jo.optString("text_select_color");
                // Each tab entry is an object with "normal" and "press" URLs. Absent tabs keep
                // null URLs, which loadStateImage answers with its default drawable.
                if (jo.has("item_icon")) {
                    JSONObject item_icon = jo.getJSONObject("item_icon");
                    if (item_icon.has("main")) {
                        JSONObject item_data = item_icon.getJSONObject("main");
                        themeConfig.mainIconNormal = item_data.optString("normal");
                        themeConfig.mainIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("draw")) {
                        JSONObject item_data = item_icon.getJSONObject("draw");
                        themeConfig.drawIconNormal = item_data.optString("normal");
                        themeConfig.drawIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("discover")) {
                        JSONObject item_data = item_icon.getJSONObject("discover");
                        themeConfig.discoverIconNormal = item_data.optString("normal");
                        themeConfig.discoverIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("cart")) {
                        JSONObject item_data = item_icon.getJSONObject("cart");
                        themeConfig.cartIconNormal = item_data.optString("normal");
                        themeConfig.cartIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("my")) {
                        JSONObject item_data = item_icon.getJSONObject("my");
                        themeConfig.myIconNormal = item_data.optString("normal");
                        themeConfig.myIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("auction")) {
                        JSONObject item_data = item_icon.getJSONObject("auction");
                        themeConfig.auctionIconNormal = item_data.optString("normal");
                        themeConfig.auctionIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("bidding")) {
                        JSONObject item_data = item_icon.getJSONObject("bidding");
                        themeConfig.biddingIconNormal = item_data.optString("normal");
                        themeConfig.biddingIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("lottery")) {
                        JSONObject item_data = item_icon.getJSONObject("lottery");
                        themeConfig.lotteryIconNormal = item_data.optString("normal");
                        themeConfig.lotteryIconPress = item_data.optString("press");
                    }
                    if (item_icon.has("gamecity")) {
                        JSONObject item_data = item_icon.getJSONObject("gamecity");
                        themeConfig.gamecityIconNormal = item_data.optString("normal");
                        themeConfig.gamecityIconPress = item_data.optString("press");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure partway through discards the whole theme instead of returning the fields
            // filled so far.
            themeConfig = null;
        }
        return themeConfig;
    }

    /**
     * The view's background must be a GradientDrawable, or the cast throws, and ThemeManager must
     * already hold a theme. Draws a 1dp outline and the text in the theme color.
     */
    public static void applyTextViewTheme(TextView textView) {
        ((GradientDrawable) textView.getBackground()).setStroke(DensityUtils.dpToPx(1), ThemeManager
                .getInstance().getTheme().getThemeColor());
        textView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
    }

    /**
     * Same background rule as applyTextViewTheme. Fills and outlines the shape in the theme color
     * but leaves the text color as it is.
     */
    public static void applyButtonTheme(TextView textView) {
        ((GradientDrawable) textView.getBackground()).setStroke(DensityUtils.dpToPx(1), ThemeManager
                .getInstance().getTheme().getThemeColor());
        ((GradientDrawable) textView.getBackground()).setColor(ThemeManager
                .getInstance().getTheme().getThemeColor());
    }

    /**
     * Loads the two images one after the other: the normal image first, and only once it arrives,
     * the pressed image. onPrepareLoad shows defDrawable at once, and a failed or null normal
     * image leaves it in place. Synchronization on this ThemeConfig covers only starting the load;
     * the Picasso callbacks run later, outside the lock.
     */
    public synchronized void loadStateImage(final View view, final String normalUrl
            , final String pressedUrl, @NonNull final Drawable defDrawable) {
        if (view != null && !TextUtils.isEmpty(normalUrl) && !TextUtils.isEmpty(pressedUrl)) {
            Target normalImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        StateBitmapTarget pressedImageTarget = new StateBitmapTarget(view, bitmap);
                        // Replacing the tag moves the strong reference from the finished normal
                        // target to the pressed target, which still has to stay alive.
                        view.setTag(pressedImageTarget);
                        Picasso.with(ApplicationCore.getInstance())
                                .load(pressedUrl).into(pressedImageTarget);
                    } else {
                        // With no normal bitmap there is nothing to pair, so the default is shown
                        // and the pressed image is never requested.
                        applyDrawable(view, defDrawable);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    applyDrawable(view, defDrawable);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Puts the default in place while the normal image loads, so the view is never
                    // left without an icon.
                    applyDrawable(view, defDrawable);
                }
            };
            // keep a strong reference so the target is not collected while loading
            view.setTag(normalImageTarget);
            // The load can finish later, after this method has returned; the view is updated only
            // through the callbacks above.
            Picasso.with(ApplicationCore.getInstance()).load(normalUrl).into(normalImageTarget);

        } else {
            // When the view is null, applyDrawable matches neither of its branches and does
            // nothing.
            if (defDrawable != null) {
                applyDrawable(view, defDrawable);
            }
        }
    }

    /**
     * CheckBox is tested first because it is itself a TextView. A CheckBox gets the drawable as
     * its button, any other TextView gets it as its top compound drawable, and other views are
     * left unchanged.
     */
    private void applyDrawable(View view, Drawable drawable) {
        if (view instanceof CheckBox) {
            ((CheckBox) view).setButtonDrawable(drawable);
        } else if (view instanceof TextView) {
            // Sizes by screen width in pixels: 1080 or more gives a fixed 69-pixel square, 480 or
            // less a 30-pixel square, and a width in between, such as 720, uses the drawable's
            // intrinsic size. setCompoundDrawables needs the bounds set beforehand, which is why
            // setBounds comes first in those two cases.
            int width = view.getContext().getResources().getDisplayMetrics().widthPixels;
            if (width >= 1080) {
                int dp = 69;
                drawable.setBounds(0, 0, dp, dp);
                ((TextView) view).setCompoundDrawables(null, drawable, null, null);
            } else if (width <= 480) {
                int dp = 30;
                drawable.setBounds(0, 0, dp, dp);
                ((TextView) view).setCompoundDrawables(null, drawable, null, null);
            } else {
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        }
    }

    /**
     * A non-static inner class, so it can call the enclosing ThemeConfig's createStateDrawable and
     * applyDrawable. It carries the already loaded normal bitmap while the pressed image loads.
     */
    class StateBitmapTarget implements Target {
        private Bitmap placeholderBitmap;
        private View targetView;

        public StateBitmapTarget(View view, Bitmap normalBitmap) {
            this.placeholderBitmap = normalBitmap;
            this.targetView = view;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Only a complete pair replaces the default drawable. The tag is cleared only here, so
            // after a failure the target stays referenced from the view.
            if (placeholderBitmap != null && bitmap != null) {
                StateListDrawable stateDrawable = createStateDrawable(placeholderBitmap, bitmap);
                applyDrawable(targetView, stateDrawable);
                // reset tag
                targetView.setTag(null);
            }
        }

        /**
         * Left empty: a failed pressed image leaves the default drawable shown by the normal
         * target's onPrepareLoad.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
