/*
 * Shows the detail header of one auction: a countdown line, bidder or winner, prices, per-bid cost
 * and increment, the user's bid count, finish time and coin balance. bindAuction stores the
 * auction and picks one of three binders by status, and each binder decides which sub-views are
 * shown before filling them. Each tick of the inherited countdown calls onCountdown, which
 * re-reads the stored auction to refresh the time line. When an auction reaches zero or ends, it
 * notifies the registered AuctionCountdownCallback. Both paths read the same auction field, so
 * ticks that come before the first non-null bind change nothing.
 */
package com.bralazo.Auction.Detail;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.bralazo.Auction.model.AuctionInfo;
import com.bralazo.countdown.SecondCountdownView;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.TimeUtils;
import com.millionaire.happybuy.R;

public class AuctionDetailView extends SecondCountdownView {

    private TextView timeDesc;
    private TextView timeText;

    private View userView;
    private TextView userText;

    private View priceView;
    private TextView startPriceLabel;
    private TextView priceValue;
    private TextView originalPrice;
    private TextView capPrice;

    private View preOnceView;
    private TextView costText;
    private TextView amountText;

    private View targetView;
    private TextView targetText;

    private View finishedTimeView;
    private TextView finishedTimeText;

    private View balanceView;
    private TextView balanceText;

    private AuctionInfo auction;

    /**
     * Optional listener told when a countdown reaches zero or the auction is found ended; without
     * it, an expired countdown keeps being redrawn on every tick.
     */
    private AuctionCountdownCallback countdownCallback;

    public AuctionDetailView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflates the layout into this view and caches every child once, so the bind methods only set
     * text and visibility. Several rows use the same child ids (text_time, text_balance), so those
     * rows are looked up inside their container views rather than on the whole view.
     */
    private void init(Context context) {
        inflate(context, R.layout.auction_detail_view_layout, this);

        timeDesc = (TextView) findViewById(R.id.text_time_des);
        timeText = (TextView) findViewById(R.id.text_time);
        timeText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        userView = findViewById(R.id.item_auction_user_view);
        userText = (TextView) userView.findViewById(R.id.text_user);

        priceView = findViewById(R.id.item_price_view);
        startPriceLabel = (TextView) findViewById(R.id.text_price_1);
        priceValue = (TextView) findViewById(R.id.text_price_2);
        priceValue.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        originalPrice = (TextView) findViewById(R.id.text_price_3);
        capPrice = (TextView) findViewById(R.id.text_price_4);

        preOnceView = findViewById(R.id.item_auction_pre_once_view);
        costText = (TextView) preOnceView.findViewById(R.id.text_price_cost);
        amountText = (TextView) preOnceView.findViewById(R.id.text_price_amount);

        targetView = findViewById(R.id.item_auction_target_view);
        targetText = (TextView) targetView.findViewById(R.id.text_target);

        finishedTimeView = findViewById(R.id.item_auction_finished_time_view);
        finishedTimeText = (TextView) finishedTimeView.findViewById(R.id.text_time);

        balanceView = findViewById(R.id.item_user_balance_view);
        balanceText = (TextView) balanceView.findViewById(R.id.text_balance);
        // Tapping the balance row runs command "41" through CommandUtil with this view's context.
        balanceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandUtil.executeCommand(getContext(), "41");
            }
        });
        ThemeConfig.applyTextViewTheme((TextView) findViewById(R.id.balance_to_charge));
    }


    // 0 准备  1 开始  其他 已结束
    public void bindAuction(AuctionInfo auction) {
        // A null auction is ignored, which keeps the previous auction and display in place.
        if (auction != null) {
            this.auction = auction;
            // Passes false to the inherited updateCountEnd on every rebind, the opposite of the
            // true that refreshCountdown passes once a countdown stops.
            updateCountEnd(false);
            int status = auction.status;
            if (status == 0) {
                bindUpcoming(auction);
            } else if (1 == status) {
                bindOngoing(auction);
            } else {
                bindFinished(auction);
            }
        }
    }

    /**
     * Shows the price, per-bid and balance rows, and hides the bidder, bid-count and finish-time
     * rows; the time line is left for refreshCountdown to fill.
     */
    private void bindUpcoming(AuctionInfo auction) {
        userView.setVisibility(View.GONE);
        priceView.setVisibility(View.VISIBLE);
        preOnceView.setVisibility(View.VISIBLE);
        targetView.setVisibility(View.GONE);
        finishedTimeView.setVisibility(View.GONE);
        balanceView.setVisibility(View.VISIBLE);

        startPriceLabel.setText("起拍价:");
        priceValue.setText(String.format("￥%s", auction.currentPrice));
        originalPrice.setText(String.format(" ￥%s", auction.price));
        // ORing in the strike-through flag does nothing if it is already set, so rebinding the
        // same view more than once is harmless.
        originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        capPrice.setText(String.format("封顶价￥%s", auction.endPrice));

        String s = String.format("单次喊价消耗: %s欢乐币", auction.upConsume);
        // The parts to colour inside s go in ss, with the colour for each part at the same index
        // in ci: the number takes the theme colour and the unit text takes black.
        String[] ss = new String[]{String.valueOf(auction.upConsume), "欢乐币"};
        int[] ci = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
        costText.setText(SpanHelper.highlightEach(s, ss, ci));

        s = String.format("单次抬价金额: %s元", auction.upPrice);
        ss = new String[]{String.valueOf(auction.upPrice), "元"};
        ci = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
        amountText.setText(SpanHelper.highlightEach(s, ss, ci));

        s = String.format("欢乐币余额: %s", auction.balance);
        ss = new String[]{String.valueOf(auction.balance), ""};
        ci = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
        balanceText.setText(SpanHelper.highlightEach(s, ss, ci));
    }

    /**
     * Matches bindUpcoming except that the current-bidder row replaces the per-bid row and the
     * price label changes; costText and amountText are still filled even though their container is
     * hidden.
     */
    private void bindOngoing(AuctionInfo auction) {
        userView.setVisibility(View.VISIBLE);
        priceView.setVisibility(View.VISIBLE);
        preOnceView.setVisibility(View.GONE);
        targetView.setVisibility(View.GONE);
        finishedTimeView.setVisibility(View.GONE);
        balanceView.setVisibility(View.VISIBLE);

        String currentUser = auction.currentUser;
        // A missing bidder, or one given as the literal text "null", is shown as "暂无" so the
        // highlight call always has something to match.
        if (TextUtils.isEmpty(currentUser) || TextUtils.equals("null", currentUser)) {
            currentUser = "暂无";
        }
        String s = String.format("当前抬价人: %s", currentUser);
        userText.setText(SpanHelper.highlight(s, currentUser, getResources().getColor(R.color.black)));

        startPriceLabel.setText("当前价:");
        priceValue.setText(String.format("￥%s", auction.currentPrice));
        originalPrice.setText(String.format(" ￥%s", auction.price));
        originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        capPrice.setText(String.format("封顶价￥%s", auction.endPrice));

        s = String.format("单次喊价消耗: %s欢乐币", auction.upConsume);
        String[] ss = new String[]{String.valueOf(auction.upConsume), "欢乐币"};
        int[] ci = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
        costText.setText(SpanHelper.highlightEach(s, ss, ci));

        s = String.format("单次抬价金额: %s元", auction.upPrice);
        ss = new String[]{String.valueOf(auction.upPrice), "元"};
        ci = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
        amountText.setText(SpanHelper.highlightEach(s, ss, ci));

        s = String.format("欢乐币余额: %s", auction.balance);
        ss = new String[]{String.valueOf(auction.balance), ""};
        ci = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
        balanceText.setText(SpanHelper.highlightEach(s, ss, ci));
    }

    /**
     * Fills the time line directly with a zeroed value because refreshCountdown will not count for
     * this status. The winning price takes the place of the current price, and the cap-price text
     * is cleared.
     */
    private void bindFinished(AuctionInfo auction) {
        userView.setVisibility(View.VISIBLE);
        priceView.setVisibility(View.VISIBLE);
        preOnceView.setVisibility(View.GONE);
        targetView.setVisibility(View.VISIBLE);
        finishedTimeView.setVisibility(View.VISIBLE);
        balanceView.setVisibility(View.GONE);

        timeDesc.setText("已结束:");
        timeText.setText("00时00分00秒");

        String userName = auction.winnerNickName;
        if (TextUtils.isEmpty(userName) || TextUtils.equals("null", userName)) {
            userName = "暂无";
        }
        String s = String.format("获拍人: %s", userName);
        userText.setText(SpanHelper.highlight(s, userName, getResources().getColor(R.color.black)));

        startPriceLabel.setText("获拍价:");
        priceValue.setText(String.format("￥%s", auction.luckyPrice));
        originalPrice.setText(String.format("￥%s", auction.price));
        originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        capPrice.setText(null);

        // The count string ends with a space, and the unit highlighted in ss ("次 ") must include
        // that same space to match.
        s = String.format("本期抬价次数: %s次 ", auction.myNumCount);
        String[] ss = new String[]{String.valueOf(auction.myNumCount), "次 "};
        int[] ci = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
        targetText.setText(SpanHelper.highlightEach(s, ss, ci));

        s = String.format("获拍时间: %s", auction.announcedTime);
        finishedTimeText.setText(SpanHelper.highlight(s, auction.announcedTime, getResources().getColor(R.color.black)));
    }

    // 0 准备  1 开始  其他 已结束
    @Override
    public void onCountdown() {
        super.onCountdown();
        // Uses the stored field, so the tick keeps showing the last auction passed to bindAuction.
        refreshCountdown(auction);
    }

    /**
     * Chooses what the time line shows. Status 1 with no bids (totalApply of zero or less) shows a
     * waiting message and stops. Any status above 1 shows a zeroed time and stops without calling
     * the callback. Status 0, status 1 with bids, and negative status go through the cached
     * countdown.
     */
    private void refreshCountdown(AuctionInfo auction) {
        if (auction != null) {
            if (1 == auction.status && auction.totalApply <= 0) {
                timeDesc.setText("等待出价中...");
                timeText.setText("");
                updateCountEnd(true);
            } else if (auction.status > 1) {
                timeDesc.setText("已结束:");
                timeText.setText("00时00分00秒");
                updateCountEnd(true);
            } else {
                // The remaining time comes from the auction object only when there is no
                // ExpiringCache instance; otherwise the cache entry replaces it.
                long remainTs = auction.remainTs;
                ExpiringCache cache = ExpiringCache.getInstance();
                if (cache != null) {
                    // The key combines gid, id and status, so an auction that moves from status 0
                    // to 1 reads a separate timer; gid 7, id 12, status 1 gives
                    // "auction_gid_7_id_12_status_1".
                    String key = String.format("auction_gid_%s_id_%s_status_%s",
                            auction.gid, auction.id, auction.status);
                    remainTs = cache.remainingTime(key);
                }
                if (auction.status == 0) {
                    timeDesc.setText("距开始:");
                    timeText.setText(TimeUtils.formatDuration(getContext(), remainTs));
                    // Stopping and notifying both need a registered callback; without one, a
                    // non-positive remaining time is still formatted again on each tick.
                    if (remainTs <= 0 && countdownCallback != null) {
                        updateCountEnd(true);
                        countdownCallback.onFinish();
                    }
                } else if (1 == auction.status) {
                    timeDesc.setText("距结束:");
                    timeText.setText(TimeUtils.formatDuration(getContext(), remainTs));
                    if (remainTs <= 0 && countdownCallback != null) {
                        updateCountEnd(true);
                        countdownCallback.onFinish();
                    }
                } else {
                    // Reached only for a negative status; unlike the status above 1 branch, this
                    // one does call the callback.
                    updateCountEnd(true);
                    if (countdownCallback != null) {
                        countdownCallback.onFinish();
                    }
                    timeDesc.setText("已结束:");
                    timeText.setText("00时00分00秒");
                }
            }
        }
    }

    /**
     * Replaces any earlier callback; passing null turns notifications off.
     */
    public void setOnAuctionCountDownCallback(AuctionCountdownCallback callback) {
        this.countdownCallback = callback;
    }

    public interface AuctionCountdownCallback {
        void onFinish();
    }
}
