/*
 * Renders one bidding round as a countdown row: image, term and goods title, struck-through market
 * price, the user's count, a countdown and an action button. Each countdown tick calls
 * onCountdown, which recomputes the remaining time for the bound item from ExpiringCache. When
 * that time runs out it calls updateCountEnd(true) and asks BiddingApi for a fresh summary. The
 * reply arrives in onLite and is bound only if the row still shows the item that sent the request.
 * The action button toggles a start reminder for rounds with status 0 and opens the detail screen
 * for every other status.
 */
package com.bralazo.Bidding;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.bidding.BiddingApi;
import com.api.cache.ExpiringCache;
import com.bralazo.Bidding.Alert.BiddingAlertManager;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Bidding.model.BiddingSummary;
import com.bralazo.countdown.SecondCountdownView;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.TimeUtils;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class BiddingListItemView extends SecondCountdownView
        implements View.OnClickListener, BiddingApi.LiteCallback {

    private TextView titleView;
    private TextView priceDesc;
    private TextView priceView;
    private TextView timeDesc;
    private TextView timeText;
    private TextView termCost;
    private ImageView iconView;
    private TextView actionButton;

    /**
     * The summary now shown; bind replaces it, including with summaries delivered to onLite.
     */
    private BiddingSummary biddingItem;

    /**
     * The item that was bound when refreshStatus last sent a request. onLite compares it by
     * reference with biddingItem to drop replies for a row that has since been rebound.
     */
    private BiddingSummary requestedItem;

    public BiddingListItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.main_bidding_list_item_view, this);

        iconView = (ImageView) findViewById(R.id.main_icon);
        // Tapping anywhere on the row opens the detail screen through onClick.
        setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.main_title);

        timeDesc = (TextView) findViewById(R.id.main_time_des);
        timeText = (TextView) findViewById(R.id.main_time_text);
        timeText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        priceDesc = (TextView) findViewById(R.id.main_price_des_view);
        priceView = (TextView) findViewById(R.id.main_price_view);

        termCost = (TextView) findViewById(R.id.main_term_cost);
        actionButton = (TextView) findViewById(R.id.main_action_button);
        // Status 0 toggles the reminder and any other status opens the detail screen; before the
        // first bind the tap does nothing.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != biddingItem) {
                    if (biddingItem.status == 0) {
                        toggleReminder();
                    } else {
                        openDetail();
                    }
                }
            }
        });
    }

    public void bind(BiddingSummary biddingItem) {
        if (null != biddingItem) {
            this.biddingItem = biddingItem;
            updateCountEnd(false);

            ImageLoader.loadGoodsImage(getContext(), iconView, biddingItem.goodsCover);

            titleView.setText(String.format("第%s期: %s", biddingItem.term, biddingItem.goodsName));

            priceDesc.setText("市场价:");
            priceView.setText(String.format("￥%s", biddingItem.price));
            // Strike-through is added to the paint's existing flags, keeping the others.
            priceView.getPaint().setFlags(priceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The count appears only when it is positive, and is cleared otherwise so a recycled
            // row does not keep the previous count; myNumCount 5 shows "本期参与: 5个" with "5"
            // highlighted.
            if (biddingItem.myNumCount > 0) {
                String str = String.format("本期参与: %s个", biddingItem.myNumCount);
                termCost.setText(SpanHelper.highlight(str, String.valueOf(biddingItem.myNumCount),
                        ThemeManager.getInstance().getTheme().getThemeColor()));
            } else {
                termCost.setText(null);
            }

            updateCountEnd(false);
            updateActionButton();
        }
    }

    /**
     * Reminders use alert type 2 and are keyed by gid and term. For a status other than 0, any
     * reminder is removed without redrawing the button. For status 0 the reminder is toggled,
     * remainTs is passed when adding, and the button is redrawn.
     */
    private void toggleReminder() {
        if (biddingItem != null) {
            if (biddingItem.status != 0) {
                BiddingAlertManager.getInstance().removeAlert(getContext(), 2,
                        biddingItem.gid, biddingItem.term);
            } else {
                if (BiddingAlertManager.getInstance().hasAlert(getContext(), 2,
                        biddingItem.gid, biddingItem.term)) {
                    BiddingAlertManager.getInstance().removeAlert(getContext(), 2,
                            biddingItem.gid, biddingItem.term);
                } else {
                    BiddingAlertManager.getInstance().addAlert(getContext(), 2,
                            biddingItem.gid, biddingItem.term, biddingItem.remainTs);
                }
                updateActionButton();
            }
        }
    }

    private void updateActionButton() {
        if (null != biddingItem) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setTextColor(Color.WHITE);
            // The text is reset to white each time and overridden only for the cancel-reminder
            // state, so a recycled button does not keep the green. A status other than 0 or 1
            // hides the button.
            if (biddingItem.status == 0) {
                // 未开始
                if (BiddingAlertManager.getInstance().hasAlert(getContext(), 2, biddingItem.gid, biddingItem.term)) {
                    actionButton.setText("取消提醒");
                    actionButton.setTextColor(0xff4db87a);
                    UiUtils.setBackgroundCompat(actionButton, getResources()
                            .getDrawable(R.drawable.btn_background_with_blue_circle_line));
                } else {
                    actionButton.setText("提醒我");
                    UiUtils.setBackgroundCompat(actionButton, getResources()
                            .getDrawable(R.drawable.solid_blue_button_20));
                }
            } else if (biddingItem.status == 1) {
                // 进行中
                actionButton.setText("我要喊价");
                UiUtils.setBackgroundCompat(actionButton, getResources()
                        .getDrawable(R.drawable.solid_red_button_20));
                // The button theme is applied last, after the red background and white text are
                // set.
                ThemeConfig.applyButtonTheme(actionButton);
            } else {
                actionButton.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (null != biddingItem) {
            openDetail();
        }
    }

    private void openDetail() {
        Intent intent = new Intent(getContext(), BiddingDetailActivity.class);
        intent.putExtra("BiddingDetailActivity_KEY_EXTRA_GID", biddingItem.gid);
        intent.putExtra("BiddingDetailActivity_KEY_EXTRA_ID", biddingItem.id);
        ActivityLauncher.launchIntent(getContext(), intent);
    }

    @Override
    public void onCountdown() {
        super.onCountdown();
        updateCountdown(biddingItem);
    }

    /**
     * Overridden with an empty body, so the superclass's handling of visibility changes is not
     * run.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    }

    /**
     * Status 1 with no applicants shows a waiting text and then still falls through to the time
     * check below. Any status above 1 shows the ended text and returns without a refresh. The
     * later ended branch is therefore reached only for a negative status.
     */
    private void updateCountdown(BiddingSummary biddingItem) {
        if (null != biddingItem) {

            if (biddingItem.status == 1 && biddingItem.totalApply <= 0) {
                timeDesc.setTextColor(getResources().getColor(R.color.global_title_red_color));
                timeDesc.setText("等待喊价中...");
                timeText.setText(null);
            } else if (biddingItem.status > 1) {
                timeDesc.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
                timeDesc.setText("已结束:");
                timeText.setText("00时00分00秒");
                updateCountEnd(true);
                return;
            }

            // update remaining time
            long remainingTime = biddingItem.remainTs;
            // A remainTs of -10 or less ends the countdown without a cache lookup, display or
            // refresh; -9 still continues.
            if (remainingTime <= -10L) {
                updateCountEnd(true);
            } else {
                // The cache key combines gid, id and status, so gid 7, id 12 and status 1 read
                // "bidding_gid_7_id_12_status_1", and a change of status reads a different entry.
                // The cached value replaces remainTs only when a cache instance exists.
                ExpiringCache cache = ExpiringCache.getInstance();
                if (null != cache) {
                    remainingTime = cache.remainingTime(String.format("bidding_gid_%s_id_%s_status_%s",
                            biddingItem.gid, biddingItem.id, biddingItem.status));
                }

                if (biddingItem.status == 0) {
                    // 未开始: 距离开始
                    timeDesc.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
                    timeDesc.setText("距开始:");
                    timeText.setText(TimeUtils.formatDuration(getContext(), remainingTime));
                    if (remainingTime <= 0) {
                        updateCountEnd(true);
                        refreshStatus();
                    }
                } else if (1 == biddingItem.status) {
                    // 进行中: 距离结束
                    if (biddingItem.totalApply > 0) {
                        timeDesc.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
                        timeDesc.setText("距结束:");
                        timeText.setText(TimeUtils.formatDuration(getContext(), remainingTime));
                    }
                    if (remainingTime <= 0) {
                        updateCountEnd(true);
                        refreshStatus();
                    }
                } else {
                    // 已停止: 已结束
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
     * The bound item is recorded before the call so onLite can match the reply. An id above zero
     * loads by id; otherwise the preparing lookup uses gid.
     */
    private void refreshStatus() {
        requestedItem = biddingItem;
        if (biddingItem.id > 0) {
            BiddingApi.getInstance().loadLite(getContext(), biddingItem.id, this);
        } else {
            BiddingApi.getInstance().loadPreparingLite(getContext(), biddingItem.gid, this);
        }
    }

    /**
     * Binding the reply resets the countdown end flag and redraws the button, so the row can go on
     * ticking in its new status.
     */
    @Override
    public void onLite(BiddingSummary biddingItem) {
        if (requestedItem == this.biddingItem) {
            bind(biddingItem);
        }
    }
}
