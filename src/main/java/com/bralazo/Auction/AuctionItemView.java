/*
 * Shows one auction entry in a list row and keeps its countdown current. setItem binds an
 * AuctionBrief's image, title, bid count, leader and prices. updateButton then picks the action
 * button by status: 0 is before the start, 1 is running, and higher values are ended. On each
 * countdown, onCountdown has updateCountdown redraw the remaining time, preferring the shared
 * ExpiringCache value over the brief's own remainTs. When time runs out, refreshStatus asks
 * AuctionApi for a fresh brief, and onLite feeds it back into setItem.
 */
package com.bralazo.Auction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.auction.AuctionApi;
import com.api.cache.ExpiringCache;
import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Auction.model.AuctionBrief;
import com.bralazo.Bidding.Alert.BiddingAlertManager;
import com.bralazo.countdown.SecondCountdownView;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.TimeUtils;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

/**
 * Auction list item with a countdown and an action button.
 */
public class AuctionItemView extends SecondCountdownView implements View.OnClickListener, AuctionApi.LiteCallback {
    /**
     * The brief being shown; it stays null until setItem receives a non-null one, and the button
     * listener ignores clicks until then.
     */
    private AuctionBrief item;
    private ImageView icon;
    private TextView title;
    private TextView timeDesc;
    private TextView timeText;
    private View pricePanel;
    private TextView priceTitle;
    private TextView currentPrice;
    private TextView globalPrice;
    private TextView userView;
    private TextView count;
    private TextView actionButton;

    public AuctionItemView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Inflates the row layout into this view and caches its children; the theme colour for the
     * time and current price is read once here, not on each setItem.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.main_auction_list_item_view, this);
        icon = (ImageView) findViewById(R.id.main_icon);
        // A tap anywhere on the row opens the detail screen through onClick below.
        setOnClickListener(this);

        title = (TextView) findViewById(R.id.main_title);
        timeDesc = (TextView) findViewById(R.id.main_time_des);
        timeText = (TextView) findViewById(R.id.main_time_text);
        timeText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        pricePanel = findViewById(R.id.main_price_view);
        priceTitle = (TextView) findViewById(R.id.main_price_title);
        currentPrice = (TextView) findViewById(R.id.main_current_price);
        globalPrice = (TextView) findViewById(R.id.main_global_price);
        currentPrice.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        userView = (TextView) findViewById(R.id.main_user_view);
        count = (TextView) findViewById(R.id.main_count);
        actionButton = (TextView) findViewById(R.id.main_action_button);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == item) {
                    return;
                }

                // Before the start (status 0) the button toggles a reminder; in any other status
                // it opens details, though updateButton hides it for statuses above 1.
                if (item.status == 0) {
                    toggleReminder();
                } else {
                    openDetail();
                }
            }
        });
    }

    /**
     * A null brief is ignored, which leaves a recycled row showing its previous binding.
     */
    public void setItem(AuctionBrief item) {
        if (null == item) {
            return;
        }

        // Passes false to updateCountEnd before the item is swapped, the opposite of what
        // updateCountdown passes once a zero or ended state is reached, so a recycled or refreshed
        // row leaves that ended state.
        updateCountEnd(false);
        this.item = item;
        ImageLoader.loadGoodsImage(getContext(), icon, item.cover);
        // Term goes before goods name, e.g. term 12 and name X give "第12期: X".
        title.setText(String.format("第%s期: %s", item.term, item.goodsName));

        if (item.myNumCount > 0) {
            count.setVisibility(View.VISIBLE);
            // Only the number inside the bid-count text is highlighted in red, e.g. 3 bids
            // highlight the "3".
            count.setText(SpanHelper.highlight(String.format("已出价%s次", item.myNumCount), String.valueOf(item.myNumCount), getResources().getColor(R.color.global_title_red_color)));
        } else {
            count.setVisibility(View.GONE);
        }

        String leader = item.currentUser;
        // An empty leader or the literal text "null" is shown as the "暂无" placeholder instead.
        if (TextUtils.isEmpty(item.currentUser) || TextUtils.equals("null", item.currentUser)) {
            leader = "暂无";
        }
        userView.setText(SpanHelper.highlight(String.format("当前出价人: %s", leader), leader, getResources().getColor(R.color.global_line_gray_text_color)));

        // Status 0 hides the leader line and labels the price as the starting price; other
        // statuses show the leader and label it as the current price, and only this branch sets
        // pricePanel visible.
        if (item.status == 0) {
            userView.setVisibility(View.GONE);
            priceTitle.setText("起拍价");
        } else {
            userView.setVisibility(View.VISIBLE);
            pricePanel.setVisibility(View.VISIBLE);
            priceTitle.setText("当前价");
        }

        currentPrice.setText(String.format("￥%s", item.currentPrice));
        globalPrice.setText(String.format(" ￥%s ", item.price));
        // OR-ing the strike flag into the paint's existing flags keeps the other flags, so
        // repeating it on every rebind changes nothing.
        globalPrice.getPaint().setFlags(globalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        updateButton();
    }

    @Override
    public void onClick(View view) {
        openDetail();
    }

    /**
     * Reminders are keyed by the constant 1, gid and term. In status 0 an existing reminder is
     * removed, otherwise one is added with remainTs, and the button is redrawn; in any other
     * status the reminder is only removed.
     */
    private void toggleReminder() {
        if (item.status != 0) {
            BiddingAlertManager.getInstance().removeAlert(getContext(), 1, item.gid, item.term);
        } else {
            if (BiddingAlertManager.getInstance().hasAlert(getContext(), 1, item.gid, item.term)) {
                BiddingAlertManager.getInstance().removeAlert(getContext(), 1, item.gid, item.term);
            } else {
                BiddingAlertManager.getInstance().addAlert(getContext(), 1, item.gid, item.term, item.remainTs);
            }
            updateButton();
        }
    }

    /**
     * Both gid and id go along as extras; refreshStatus shows that id may be 0 or less for briefs
     * looked up by gid.
     */
    private void openDetail() {
        Intent intent = new Intent(getContext(), AuctionDetailActivity.class);
        intent.putExtra("AuctionDetailActivity_KEY_EXTRA_GID", item.gid);
        intent.putExtra("AuctionDetailActivity_KEY_EXTRA_ID", item.id);
        getContext().startActivity(intent);
    }

    @Override
    public void onCountdown() {
        // The base class handles the countdown first, then the time text is redrawn from the
        // current item.
        super.onCountdown();
        updateCountdown(item);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    }

    /**
     * Checks run in order: running with no bids shows the waiting text, and status above 1 shows
     * ended with zero time. Otherwise, remainTs of -10 or less only stops the countdown, and any
     * other value reads remaining seconds from the cache.
     */
    private void updateCountdown(AuctionBrief item) {
        if (null == item) {
            return;
        }

        if (1 == item.status && item.totalApply <= 0) {
            timeDesc.setTextColor(getResources().getColor(R.color.global_title_red_color));
            timeDesc.setText("等待出价中...");
            timeText.setText(null);
            updateCountEnd(true);
        } else if (item.status > 1) {
            timeDesc.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
            timeDesc.setText("已结束:");
            timeText.setText("00时00分00秒");
            updateCountEnd(true);
        } else {
            long endInS = item.remainTs;
            if (endInS <= -10) {
                updateCountEnd(true);
            } else {
                // remaining time is taken from the shared countdown cache when available
                ExpiringCache cache = ExpiringCache.getInstance();
                if (null != cache) {
                    // The key combines gid, id and status, e.g. gid 5, id 12, status 1 gives
                    // "auction_gid_5_id_12_status_1", so a status change reads a different entry;
                    // the cached value replaces remainTs whenever the cache exists.
                    endInS = cache.remainingTime(String.format("auction_gid_%s_id_%s_status_%s", item.gid, item.id, item.status));
                }

                timeDesc.setTextColor(getResources().getColor(R.color.black));

                if (item.status == 0) {
                    timeDesc.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
                    timeDesc.setText("距开始:");
                    timeText.setText(TimeUtils.formatDuration(getContext(), endInS));
                    // At zero the countdown stops and the server is asked for the new state, which
                    // returns through onLite and rebinds via setItem.
                    if (endInS <= 0) {
                        updateCountEnd(true);
                        refreshStatus();
                    }
                } else if (1 == item.status) {
                    timeDesc.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
                    timeDesc.setText("距结束:");
                    timeText.setText(TimeUtils.formatDuration(getContext(), endInS));
                    if (endInS <= 0) {
                        updateCountEnd(true);
                        refreshStatus();
                    }
                } else {
                    timeDesc.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
                    timeDesc.setText("已结束:");
                    timeText.setText("00时00分00秒");
                    updateCountEnd(true);
                    refreshStatus();
                }
            }
        }
    }

    /**
     * Text colour is reset to white first because the cancel-reminder style sets green, which a
     * recycled row would otherwise keep. Status 0 shows the set or cancel reminder style depending
     * on hasAlert, and status 1 shows the raise-bid button, themed after its red background.
     * Higher statuses hide the button.
     */
    private void updateButton() {
        if (null == item) {
            return;
        }

        actionButton.setVisibility(View.VISIBLE);
        actionButton.setTextColor(Color.WHITE);
        if (item.status == 0) {
            if (BiddingAlertManager.getInstance().hasAlert(getContext(), 1, item.gid, item.term)) {
                actionButton.setText("取消提醒");
                actionButton.setTextColor(0xff4db87a);
                UiUtils.setBackgroundCompat(actionButton, getResources().getDrawable(R.drawable.btn_background_with_blue_circle_line));
            } else {
                actionButton.setText("提醒我");
                UiUtils.setBackgroundCompat(actionButton, getResources().getDrawable(R.drawable.solid_blue_button_20));
            }
        } else if (item.status == 1) {
            actionButton.setText("我要抬价");
            UiUtils.setBackgroundCompat(actionButton, getResources().getDrawable(R.drawable.solid_red_button_20));
            ThemeConfig.applyButtonTheme(actionButton);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Briefs with a positive id are reloaded by id, others by gid through the preparing call; both
     * replies arrive at onLite on this view.
     */
    private void refreshStatus() {
        if (item.id > 0) {
            AuctionApi.getInstance().loadLite(getContext(), item.id, this);
        } else {
            AuctionApi.getInstance().loadPreparingLite(getContext(), item.gid, this);
        }
    }

    @Override
    public void onLite(AuctionBrief item) {
        setItem(item);
    }
}
