/*
 * Shows one item's detail page from a Bundle: an image pager, a title with a status label,
 * purchase progress, a countdown, a winner card, the user's own participation, a special board and
 * rows that open other screens. bind() is the entry point. It stores the Bundle in itemData and
 * then runs each bind step in a fixed order, and every step reads from itemData. Two main-looper
 * Handlers carry deferred work: updateHandler rebuilds the images (what 0) or the user info (what
 * 1), and countdownHandler ticks every 20 ms with message 255. For status 1 a WinnerLoadTask
 * fetches the latest winner on a background thread. Window attach and detach restart or stop the
 * ticks and cancel that fetch.
 */
package com.bralazo.detail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.model.Credentials;
import com.api.model.Issue;
import com.api.model.Lottery;
import com.api.model.LotteryPeriod;
import com.api.model.LotteryResult;
import com.api.model.OrderInfo;
import com.api.model.UserInfo;
import com.api.net.ApiClient;
import com.bralazo.activity.LuckyHistoryActivity;
import com.bralazo.activity.UserShowListActivity;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.home.CirclePageIndicator;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.view.DetailUserInfoView;
import com.bralazo.view.PageIndicator;
import com.bralazo.view.WinnerView;
import com.millionaire.happybuy.R;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.util.WebUrls;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * update() reacts only to UserManager observables, and nothing in this class registers it, so a
 * caller has to add this view as an observer for login changes to reach refreshUserInfo.
 */
public class ItemDetailView extends LinearLayout implements Observer {
    /**
     * Called once when the countdown reaches zero; the tick handler clears the reference right
     * after calling it, so it fires at most once per bind.
     */
    public static interface CountdownListener {
        void onCountdownEnd();
    }

    /**
     * The most recent winner fetch; loadWinner cancels it before starting a new one, and
     * onDetachedFromWindow cancels it too.
     */
    WinnerLoadTask loadTask;
    private ViewPager viewPager;
    private PageIndicator indicator;
    private DetailPagerAdapter adapter;
    private String itemId;
    /**
     * Read from "target_amount" in bind; it is the denominator of the progress bar and is passed
     * on to the Bundle-based WinnerView.
     */
    private int targetAmount = 0;
    /**
     * Split from the comma-separated "imgs" value; it stays null until a non-empty value arrives,
     * and refreshImages does nothing while it is null.
     */
    private String[] imageUrls = null;
    /**
     * The caller's Bundle, stored by reference; click handlers read it when clicked, not when
     * bound.
     */
    private Bundle itemData;
    private LinearLayout userInfoLayout;
    private DetailUserInfoView userInfoView;

    private LinearLayout lastDetailLayout;
    private LinearLayout userShowLayout;

    /**
     * Forwards the login and buy taps of DetailUserInfoView to the host; both taps are dropped
     * while no listener is set.
     */
    public static interface DetailActionListener {
        void onLogin();

        void onBuy();
    }

    private DetailActionListener actionListener;

    /**
     * Runs on the main looper, so setImages and update() can be called from any thread; what 0
     * rebuilds the pager images and what 1 rebuilds the user info panel.
     */
    private Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                refreshImages();
            } else if (msg.what == 1) {
                refreshUserInfo();
            }
        }
    };

    private View shareButton;

    public ItemDetailView(Context context) {
        super(context);
        setupView(getContext());
    }

    /**
     * Inflates the layout into this view and links the pager to its indicator. The share button
     * gets a click listener but is set to GONE, and nothing here makes it visible again.
     */
    private void setupView(Context context) {
        inflate(context, R.layout.lucky_item_detail_view, this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new DetailPagerAdapter(getContext());
        viewPager.setAdapter(adapter);
        // The field type is PageIndicator, but the view is cast to CirclePageIndicator so that its
        // fill color can be set; a different view at R.id.indicator would throw
        // ClassCastException.
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        ((CirclePageIndicator) indicator).setFillColor(getResources().getColor(R.color.text_red_color));

        shareButton = findViewById(R.id.share_button);
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                share();
            }
        });
    }

    /**
     * 绑定数据
     */
    public void bind(Bundle goods, CountdownListener listener) {
        // The listener is stored even when goods is null, and in that case the rest of the view
        // keeps its earlier content.
        countdownListener = listener;
        if (goods != null) {
            itemData = goods;
            itemId = itemData.getString("id");
            // Bundle.getInt returns 0 for a missing key, so a Bundle without "target_amount" takes
            // the zero-target branch below.
            targetAmount = itemData.getInt("target_amount");
            TextView titleText = (TextView) findViewById(R.id.title_text);
            setImages(itemData);
            int price = itemData.getInt("price");
            int unit = itemData.getInt("unit");
            int buyLimit = itemData.getInt("buy_limit");
            ImageView badgeIcon = (ImageView) findViewById(R.id.icon_badge);
            UiUtils.setUnitLabel(getContext(), badgeIcon, unit, price, buyLimit);
            String name = itemData.getString("name");
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
            progressBar.setProgressDrawable(ThemeManager.getInstance().getTheme().createProgressDrawable());
            int target = targetAmount;
            int currentAmount = itemData.getInt("current_amount");
            ImageView statusIcon = (ImageView) findViewById(R.id.status);
            int status = itemData.getInt("status");
            LinearLayout progressLayout = ((LinearLayout) findViewById(R.id.progress_text_layout));
            // Only status 1 or lower (including 0 from a missing key) shows the progress bar and
            // texts; 2, 4 and higher hide them.
            if (status > 1) {
                progressBar.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
            } else {
                float progress;
                // Guards the division: with a zero target the float division would give Infinity
                // or NaN. Example: current 30 and target 120 give 0.25.
                if (target == 0) {
                    progress = 0f;
                } else {
                    progress = (float) currentAmount / target;
                }
                // The cast truncates, so 0.25 becomes 25 and one third becomes 33.
                progressBar.setProgress((int) (progress * 100));
                progressBar.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                TextView priceText = (TextView) findViewById(R.id.price_text);
                String priceTxt = getResources().getString(R.string.happy_buy_main_item_progress_all_text);
                String progressText = getResources().getString(R.string.happy_buy_main_item_progress_last_text);
                // Both format strings take an amount and the theme color hex; the second shows
                // what is left, e.g. 120 − 30 = 90.
                priceText.setText(Html.fromHtml(String.format(priceTxt, target, ThemeManager.getInstance().getTheme().getThemeColorHex())));
                ((TextView) findViewById(R.id.progress_text)).setText(Html.fromHtml(String.format(progressText, (target - currentAmount), ThemeManager.getInstance().getTheme().getThemeColorHex())));
            }
            Resources res = getResources();
            Drawable statusDrawable = res.getDrawable(R.drawable.detail_state_ongoing);
            String statusString = "";
            // Only statuses 1, 2 and 4 set a label. For any other status, statusString stays empty
            // and the ongoing drawable set above is kept.
            switch (status) {
                case 1:
                    statusString = res.getString(R.string.happy_buy_status_ongoing);
                    statusDrawable = res.getDrawable(R.drawable.detail_state_ongoing);
                    break;

                case 2:
                    statusString = res.getString(R.string.happy_buy_status_pre_finished);
                    statusDrawable = res.getDrawable(R.drawable.detail_state_count_down);
                    break;
                case 4:
                    statusString = res.getString(R.string.happy_buy_status_finished);
                    statusDrawable = res.getDrawable(R.drawable.detail_state_finished);
                    break;
            }
            // The status label is drawn in a near-white font before the name; with an empty label
            // only the padding spaces come before the name.
            titleText.setText(Html.fromHtml(String.format("<font color=\"#f8f8f8\"> %s </font>%s", statusString, name)));
            UiUtils.setBackgroundCompat(statusIcon, statusDrawable);
            statusIcon.setVisibility(View.VISIBLE);
            // These steps run in this order, and all of them need itemData to be set above.
            bindWinner();
            bindTimer();
            bindUserInfo();
            bindGoodsDetail();
            bindSpecialBoard();
            bindLastDetail();
            bindUserShow();
            bindStartTime();
        }
    }

    private void share() {
        ShareHelper.showShareDialog(getContext());
    }

    /**
     * A missing or empty "imgs" keeps the earlier imageUrls; "a.jpg,b.jpg" gives two pages. The
     * refresh goes through message 0 so that the adapter changes on the main thread.
     */
    public void setImages(Bundle goods) {
        String images = goods.getString("imgs");
        if (!TextUtils.isEmpty(images)) {
            imageUrls = images.split(",");
            updateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Replaces the adapter's ImageViews with one per current URL and tells the pager the data
     * changed.
     */
    private void refreshImages() {
        if (imageUrls != null) {
            if (adapter == null) {
                adapter = new DetailPagerAdapter(getContext());
            }
            adapter.setImageUrls(imageUrls);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof UserManager) {
            updateHandler.sendEmptyMessage(1);
        }
    }

    /**
     * 绑定获奖者
     */
    private void bindWinner() {
        // Status 4 builds the winner card from fields in the Bundle, and status 1 fetches it from
        // the server by "gid"; any other status leaves the winner container as it is.
        int status = itemData.getInt("status");
        if (status == 4) {
            LinearLayout winnerContainer = (LinearLayout) findViewById(R.id.winner_layout);
            // Clearing first keeps repeated binds from stacking winner views.
            winnerContainer.removeAllViews();
            WinnerView winnerView = new WinnerView(getContext());
            winnerContainer.addView(winnerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            String avatar = itemData.getString("avatar");
            String name = itemData.getString("nick_name");
            String uid = itemData.getString("uid");
            String time = itemData.getString("time");
            int amount = itemData.getInt("winner_cost");
            String address = itemData.getString("addr");
            String luckyNumber = itemData.getString("lucky_number");
            int level = itemData.getInt("level");
            String levelIcon = itemData.getString("level_icon");

            // This path passes false for the flag before level, while the fetched path in
            // showWinner passes true.
            winnerView.bindData(avatar, name, address, uid, amount, time, luckyNumber, itemId, targetAmount, false, level, levelIcon);
        } else if (status == 1) {
            loadWinner(itemData.getInt("gid"));
        }
    }

    private TextView timeText;
    private long remainMs = 0;

    /**
     * The timer bar is shown only for status 2; status 0 or a negative value matches no branch and
     * keeps its current visibility.
     */
    private void bindTimer() {
        int status = itemData.getInt("status");
        LinearLayout timerLayout = (LinearLayout) findViewById(R.id.timer_layout);
        timerLayout.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
        if (status == 1) {
            timerLayout.setVisibility(View.GONE);
        } else if (status == 2) {
            timerLayout.setVisibility(View.VISIBLE);
        } else if (status >= 3) {
            timerLayout.setVisibility(View.GONE);
        }
        timeText = (TextView) findViewById(R.id.time_text);
        // remain_ms is stored here, but each tick reads the time left from ExpiringCache.
        remainMs = itemData.getLong("remain_ms");
        startCountdown(status);

        Button calculateButton = (Button) findViewById(R.id.btn_calculate_detail);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calculateUrl is used as a format string; Bundle.get returns "latest_id" untyped,
                // so whatever type was stored is passed to String.format.
                String calculateUrl = WebUrls.calculateUrl;
                Object latestId = itemData.get("latest_id");
                String finalUrl = String.format(calculateUrl, latestId);
                WebUrls.openUrl(getContext(), finalUrl);
                EventReporter.reportDetailClickCalculation(getContext());
            }
        });
    }

    /**
     * Only status 2 schedules ticks; the first one comes 20 ms later.
     */
    private void startCountdown(int status) {
        if (status == 2) {
            countdownHandler.sendEmptyMessageDelayed(255, 20);
        }
    }

    /**
     * Lets the host drop all queued ticks and refreshes; a running winner fetch is left alone.
     */
    public void clearMessages() {
        countdownHandler.removeMessages(255);
        updateHandler.removeMessages(0);
        updateHandler.removeMessages(1);
    }

    /**
     * Each tick asks ExpiringCache for the time left for itemId instead of counting down locally,
     * so handler delays do not build up drift. A null cache counts as 0 and ends the countdown on
     * the first tick.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 255:
                    long remainTime = 0;
                    ExpiringCache cache = ExpiringCache.getInstance();
                    if (cache != null) {
                        remainTime = cache.remainingTime(itemId);
                    }
                    // Example: 125678 ms gives minutes 2, seconds 5678/1000 = 5, and a third field
                    // of 678/10 = 67, which is hundredths of a second, shown as "02:05:67".
                    int minutes = (int) (remainTime / (1000 * 60));
                    int seconds = (int) ((remainTime % (1000 * 60)) / 1000);
                    int millsecond = (int) ((remainTime % (1000 * 60) % 1000) / 10);
                    // Each field is padded to two digits; 100 minutes or more prints all their
                    // digits.
                    String timeText = String.format("%s:%s:%s", minutes < 10 ? String.format("0%s", minutes) : String.format("%s", minutes),
                            seconds < 10 ? String.format("0%s", seconds) : String.format("%s", seconds),
                            millsecond < 10 ? String.format("0%s", millsecond) : String.format("%s", millsecond));
                    // Ticking goes on while any field is positive, so less than 10 ms left or a
                    // negative time ends it.
                    if (minutes > 0 || seconds > 0 || millsecond > 0) {
                        sendEmptyMessageDelayed(255, 20);
                        ItemDetailView.this.timeText.setText(timeText);
                    } else {
                        ItemDetailView.this.timeText.setText(getResources().getString(R.string.happy_buy_main_item_progress_end_text));
                        // Also drops any other tick that is still queued, for example one posted
                        // from onAttachedToWindow.
                        removeMessages(255);
                        // Cleared after the call, so a later tick or a reattach cannot fire it
                        // again until bind sets a new listener.
                        if (null != countdownListener) {
                            countdownListener.onCountdownEnd();
                            countdownListener = null;
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 绑定用户信息
     */
    private void bindUserInfo() {
        // Removes the DetailUserInfoView of an earlier bind before adding a new one so rebinding
        // does not duplicate it; more() is left empty.
        userInfoLayout = (LinearLayout) findViewById(R.id.user_info_layout);
        if (userInfoView != null) {
            userInfoLayout.removeView(userInfoView);
        }
        userInfoView = new DetailUserInfoView(getContext(), new DetailUserInfoView.OnItemClickListener() {
            @Override
            public void more() {
            }

            @Override
            public void login() {
                if (null != actionListener) {
                    actionListener.onLogin();
                }
            }

            @Override
            public void buy() {
                if (null != actionListener) {
                    actionListener.onBuy();
                }
            }
        });
        userInfoLayout.addView(userInfoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Fills the new panel at once instead of waiting for a UserManager notification.
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        // Both checks are needed because update() can arrive before bind. A LotteryResult is built
        // from the Bundle: "mine" gets myNumberCount and myNumbers, "refer" gets term, id, name,
        // price and unit, and it is passed on with the current account.
        if (userInfoView != null && itemData != null) {

            //set userInfo
            AccountInfo userInfo = UserManager.getUserInfo(getContext());
            //set LotteryResult
            LotteryResult lotteryResult = new LotteryResult();

            //mine
            OrderInfo myOrderInfo = new OrderInfo();
            myOrderInfo.numCount = itemData.getInt("myNumberCount");
            myOrderInfo.numbers = itemData.getStringArray("myNumbers");
            lotteryResult.mine = myOrderInfo;

            //refer
            LotteryPeriod refer = new LotteryPeriod();
            Issue referIssue = new Issue();
            referIssue.name = itemData.getString("name");
            refer.term = itemData.getInt("term");
            refer.id = itemData.getString("id");
            refer.goods = referIssue;
            refer.price = itemData.getInt("price");
            refer.unit = itemData.getInt("unit");
            lotteryResult.refer = refer;

            //update
            userInfoView.updateStatus(userInfo, lotteryResult);
        }
    }

    /**
     * 图文详情
     */
    private void bindGoodsDetail() {
        LinearLayout goodsDetailLayout = (LinearLayout) findViewById(R.id.goods_detail);
        View divide = findViewById(R.id.goods_detail_divider);
        // "graphics" is only checked for being empty; the click opens the description by the item
        // "id", not by this value.
        String goodsDetailUrl = itemData.getString("graphics");
        if (!TextUtils.isEmpty(goodsDetailUrl)) {
            goodsDetailLayout.setVisibility(View.VISIBLE);
            divide.setVisibility(View.VISIBLE);
            goodsDetailLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = itemData.getString("id");
                    BrowserUtil.showGoodsImgDes(getContext(), id);
                }
            });
        } else {
            goodsDetailLayout.setVisibility(View.GONE);
            divide.setVisibility(View.GONE);
        }
    }

    /**
     * 尊享看版状态
     */
    private void bindSpecialBoard() {
        LinearLayout specialBoardLayout = (LinearLayout) findViewById(R.id.special_board);
        // A zero or missing "show_special_board" hides the board; a non-zero value needs a
        // "special_board" Bundle, because board is used without a null check.
        if (itemData.getInt("show_special_board") == 0) {
            specialBoardLayout.setVisibility(View.GONE);
        } else {
            Bundle board = itemData.getBundle("special_board");

            specialBoardLayout.setVisibility(View.VISIBLE);

            // View
            LinearLayout specialBoardTitle = (LinearLayout) findViewById(R.id.special_board_title);
            ImageView firstAvatar = (ImageView) findViewById(R.id.special_board_first_avatar);
            TextView firstNick = (TextView) findViewById(R.id.special_board_first_nickname);
            ImageView richAvatar = (ImageView) findViewById(R.id.special_board_rich_avatar);
            TextView richNick = (TextView) findViewById(R.id.special_board_rich_nickname);
            TextView richCount = (TextView) findViewById(R.id.special_board_rich_count);
            ImageView lastAvatar = (ImageView) findViewById(R.id.special_board_last_avatar);
            TextView lastNick = (TextView) findViewById(R.id.special_board_last_nickname);

            // Data
            final String firstUid = board.getString("first_uid");
            final String firstNickname = board.getString("first_nickname");
            final String firstAvatarId = board.getString("first_avatar_id");
            final String richUid = board.getString("rich_uid");
            final String richNickname = board.getString("rich_nickname");
            final String richAvatarId = board.getString("rich_avatar_id");
            String richBuyAmount = board.getString("rich_buy_amount");
            final String lastUid = board.getString("last_uid");
            final String lastNickname = board.getString("last_nickname");
            final String lastAvatarId = board.getString("last_avatar_id");

            // Fill data
            if (!TextUtils.isEmpty(firstUid)) {
                ImageLoader.loadAvatar(getContext(), firstAvatar, firstAvatarId);
                firstNick.setText(firstNickname);
                firstNick.setTextColor(getResources().getColor(com.easemob.easeui.R.color.btn_blue_normal));
                firstAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), UserCenterActivity.class);
                        intent.putExtra("UserCenterActivity.KEY_USER_NAME", firstNickname);
                        intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", firstAvatarId);
                        intent.putExtra("UserCenterActivity.KEY_USER_ID", firstUid);
                        getContext().startActivity(intent);
                    }
                });
            }
            if (!TextUtils.isEmpty(richUid)) {
                ImageLoader.loadAvatar(getContext(), richAvatar, richAvatarId);
                richNick.setText(richNickname);
                richNick.setTextColor(getResources().getColor(com.easemob.easeui.R.color.btn_blue_normal));
                // When rich_uid is set, rich_buy_amount must be numeric: null or other text makes
                // Float.valueOf throw. "12.6" rounds to 13.
                Float richBuyAmount2 = Float.valueOf(richBuyAmount);
                richBuyAmount = "共参与 <font color='" + ThemeManager.getInstance().getTheme().getThemeColorHex() + "'>" + Math.round(richBuyAmount2) + "</font> 人次";
                richCount.setText(Html.fromHtml(richBuyAmount), TextView.BufferType.SPANNABLE);
                richAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), UserCenterActivity.class);
                        intent.putExtra("UserCenterActivity.KEY_USER_NAME", richNickname);
                        intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", richAvatarId);
                        intent.putExtra("UserCenterActivity.KEY_USER_ID", richUid);
                        getContext().startActivity(intent);
                    }
                });
            }
            if (!TextUtils.isEmpty(lastUid)) {
                ImageLoader.loadAvatar(getContext(), lastAvatar, lastAvatarId);
                lastNick.setText(lastNickname);
                lastNick.setTextColor(getResources().getColor(com.easemob.easeui.R.color.btn_blue_normal));
                lastAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), UserCenterActivity.class);
                        intent.putExtra("UserCenterActivity.KEY_USER_NAME", lastNickname);
                        intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", lastAvatarId);
                        intent.putExtra("UserCenterActivity.KEY_USER_ID", lastUid);
                        getContext().startActivity(intent);
                    }
                });
            }
            // The title row opens a fixed web page, whichever slots are filled.
            specialBoardTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebUrls.openUrl(getContext(), WebUrls.privilegeStateUrl);
                }
            });
        }
    }

    /** 查看往期记录*/
    private void bindLastDetail() {
        // The click reads "gid" and "price" as ints at tap time and opens the history list.
        lastDetailLayout = (LinearLayout) findViewById(R.id.last_detail);
        lastDetailLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.logEvent(getContext(), "Detail_Click_History");
                Intent intent = new Intent(getContext(), LuckyHistoryActivity.class);
                intent.putExtra("goods_id", itemData.getInt("gid"));
                intent.putExtra("price", itemData.getInt("price"));
                getContext().startActivity(intent);
            }
        });
    }

    private void bindUserShow() {
        // Like the history row: at tap time "gid" and "active_code" are read as ints for
        // UserShowListActivity.
        userShowLayout = (LinearLayout) findViewById(R.id.user_show_detail);
        userShowLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsTracker.logEvent(getContext(), "Detail_Click_UserShow");
                Intent intent = new Intent(getContext(), UserShowListActivity.class);
                intent.putExtra("goods_id", itemData.getInt("gid"));
                intent.putExtra("active_code", itemData.getInt("active_code"));
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Cuts the start time at its first dot, so "10:20:30.5" becomes "10:20:30". A null time or one
     * starting with a dot gives an empty string, and then the text is left unchanged.
     */
    private void bindStartTime() {
        String time = itemData.getString("start_time");
        TextView textView = (TextView) findViewById(R.id.current_des_text);
        if (time == null) {
            time = new String();
        } else {
            String s[] = time.split("\\.");
            if (s[0] != null) {
                time = s[0];
            }
        }
        if (time != null && !time.isEmpty()) {
            textView.setText(String.format(getResources().getString(R.string.happy_buy_start_time), time));
        }
    }

    public void setOnActionListener(DetailActionListener listener) {
        actionListener = listener;
    }

    /**
     * 是否显示"还没有人购买，抢占第一吧"
     *
     * @param visible
     */
    public void setNoBuyUserVisible(boolean visible) {
        // Controlled by the host; nothing else in this class shows or hides this layout.
        LinearLayout noBuyUserLayout = (LinearLayout) findViewById(R.id.no_buy_user_layout);
        if (visible) {
            noBuyUserLayout.setVisibility(View.VISIBLE);
        } else {
            noBuyUserLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Set in bind and cleared by the tick handler once the countdown ends.
     */
    private CountdownListener countdownListener = null;

    /**************Detail Pager Adapter*****************/
    private class DetailPagerAdapter extends PagerAdapter {
        private String[] imageUrls;
        private List<ImageView> imageViews;

        public DetailPagerAdapter(Context context) {
        }

        /**
         * A null array keeps the old list of views but makes getCount return 0; a non-null array
         * always gets a fresh list.
         */
        public void setImageUrls(String[] urls) {
            imageUrls = urls;
            if (imageUrls != null) {
                if (imageViews != null) {
                    imageViews.clear();
                }
                imageViews = new ArrayList<ImageView>();
                for (int i = 0; i < imageUrls.length; i++) {
                    ImageView view = new ImageView(getContext());
                    imageViews.add(view);
                }
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.length;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(imageViews.get(position), 0);
            // The loader runs on every instantiation, so a page scrolled out and back is loaded
            // again.
            ImageLoader.loadGoodsImage(getContext(), imageViews.get(position), imageUrls[position]);
            return imageViews.get(position);
        }
    }

    /**********************Winner Load Task**********************/
    private class WinnerLoadTask extends AsyncTask {
        private long goodsId;
        private Context context;

        WinnerLoadTask(long goodsId) {
            this.goodsId = goodsId;
        }

        @Override
        protected void onPreExecute() {
            context = getContext();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works only because loadWinner passes a Void[] array itself as the varargs
            // array; another array type would throw ClassCastException.
            return loadWinners((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showWinner((List<Lottery>) result);
        }

        protected List<Lottery> loadWinners(Void... arg0) {
            Credentials session = UserManager.getSession(context);
            ApiClient client = ApiClient.getInstance();
            // Asks for the goods id with the arguments 0, 1 and null; only the first element of
            // the list is used.
            return client.fetchLotteriesPaged(session, goodsId, 0, 1, null);
        }

        /**
         * The container is cleared even when the result is null or empty, so no winner is shown
         * then; a lottery without a winner leaves an empty WinnerView.
         */
        protected void showWinner(List<Lottery> data) {
            LinearLayout winnerContainer = (LinearLayout) findViewById(R.id.winner_layout);
            winnerContainer.removeAllViews();
            if (data != null && data.size() > 0) {
                Lottery lottery = data.get(0);
                WinnerView winnerView = new WinnerView(getContext());
                winnerContainer.addView(winnerView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                UserInfo winner = lottery.winner;
                if (winner != null) {
                    winnerView.bindData(winner.avatar, winner.nickName, winner.address, winner.uid,
                            winner.numCount, lottery.revealTime, lottery.luckyNumber, lottery.activityId, lottery.targetAmount, true, winner.level, winner.levelIcon);

                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelWinnerLoad();
        countdownHandler.removeMessages(255);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (itemData != null && !countdownHandler.hasMessages(255)) {
            startCountdown(itemData.getInt("status"));
        }
    }

    /**
     * Any earlier fetch is cancelled first, so only the latest one can write the winner container.
     */
    public void loadWinner(long gid) {
        cancelWinnerLoad();
        loadTask = new WinnerLoadTask(gid);
        loadTask.execute(new Void[0]);
    }

    /**
     * cancel(true) may interrupt the running fetch, and a cancelled AsyncTask skips onPostExecute,
     * so a late result is not shown.
     */
    public void cancelWinnerLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

}
