/*
 * Shows one bidding term. bindBidding stores the term, picks one of three layouts by its status (0
 * before start, 1 running, anything else finished) and fills the labels with theme-colored spans.
 * Each countdown tick reaches onCountdown, which re-reads the stored term and rewrites the
 * countdown label from a cached remaining time. When time runs out, or the term has ended, the
 * countdown is stopped through updateCountEnd(true) and the registered CountdownCallback is told.
 * So bindBidding must come before ticks matter, and setOnBiddingCountDownCallback before the time
 * can reach zero.
 */
package com.bralazo.Bidding.Detail;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.bralazo.ApiUrls;
import com.bralazo.Bidding.model.BiddingTermInfo;
import com.bralazo.countdown.SecondCountdownView;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.TimeUtils;
import com.millionaire.happybuy.R;

public class BiddingDetailView extends SecondCountdownView {

    /**
     * Notified from refreshCountdown when a status 0 or 1 term's remaining time reaches zero, or
     * on a tick that sees a negative status.
     */
    public interface CountdownCallback {
        void onCountdownEnd();
    }

    private TextView timeDesText;
    private TextView timeText;

    private View userView;
    private TextView userText;

    private View priceView;
    private TextView marketPriceText;
    private TextView secondPriceText;
    private TextView thirdPriceText;

    private View preOnceView;
    private TextView priceCostText;

    private View rulesView;
    private TextView ruleText;

    private View targetView;
    private TextView targetText;

    private View finishedTimeView;
    private TextView finishedTimeText;

    private View balanceView;
    private TextView balanceText;

    /**
     * Last term passed to bindBidding; every tick reads it, and a null bind leaves the previous
     * term in place.
     */
    private BiddingTermInfo bidding;
    private CountdownCallback countdownCallback;

    public BiddingDetailView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Inflates the layout into this view and caches its children once; the theme color is read
     * only here, so a later theme change does not recolor these texts.
     */
    private void initViews(Context context) {
        View.inflate(context, R.layout.bidding_detail_view_layout, this);
        timeDesText = (TextView) findViewById(R.id.text_time_des);
        timeText = (TextView) findViewById(R.id.text_time);
        timeText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        userView = findViewById(R.id.item_auction_user_view);
        userText = (TextView) userView.findViewById(R.id.text_user);

        priceView = findViewById(R.id.item_price_view);
        marketPriceText = (TextView) findViewById(R.id.text_price_1);
        secondPriceText = (TextView) findViewById(R.id.text_price_2);
        secondPriceText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        thirdPriceText = (TextView) findViewById(R.id.text_price_3);
        thirdPriceText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        preOnceView = findViewById(R.id.item_auction_pre_once_view);
        priceCostText = (TextView) preOnceView.findViewById(R.id.text_price_cost);

        rulesView = findViewById(R.id.item_bidding_rules_view);
        ruleText = (TextView) rulesView.findViewById(R.id.text_rule);
        // The rules URL is appended after the "11#" prefix to form the command string handed to
        // CommandUtil.
        rulesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandUtil.executeCommand(getContext(), String.format("11#%s", ApiUrls.biddingRuleUrl));
            }
        });

        targetView = findViewById(R.id.item_auction_target_view);
        targetText = (TextView) targetView.findViewById(R.id.text_target);

        finishedTimeView = findViewById(R.id.item_auction_finished_time_view);
        // Looked up within finishedTimeView's own subtree, so this text_time resolves inside that
        // row.
        finishedTimeText = (TextView) finishedTimeView.findViewById(R.id.text_time);

        balanceView = findViewById(R.id.item_user_balance_view);
        balanceText = (TextView) balanceView.findViewById(R.id.text_balance);
        balanceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandUtil.executeCommand(getContext(), "41");
            }
        });

        ThemeConfig.applyTextViewTheme((TextView) findViewById(R.id.balance_to_charge));
    }

    /**
     * A null term is ignored and the previous binding stays. updateCountEnd(false) runs before
     * every status branch, so only the finished branch leaves the countdown marked over.
     */
    public void bindBidding(BiddingTermInfo bidding) {
        if (null == bidding) {
            return;
        }
        this.bidding = bidding;

        updateCountEnd(false);
        int status = bidding.status;
        if (0 == status) {
            bindPreState(bidding);

        } else if (1 == status) {
            bindOngoingState(bidding);

        } else {
            updateCountEnd(true); // 倒计时中止
            bindFinishedState(bidding);
        }
    }

    /**
     * Every visibility is set explicitly because the same view may have shown the finished layout
     * before.
     */
    private void bindPreState(BiddingTermInfo dp) {
        userView.setVisibility(View.GONE);
        priceView.setVisibility(View.VISIBLE);
        preOnceView.setVisibility(View.VISIBLE);
        rulesView.setVisibility(View.VISIBLE);
        targetView.setVisibility(View.GONE);
        finishedTimeView.setVisibility(View.GONE);
        balanceView.setVisibility(View.VISIBLE);

        marketPriceText.setText("市场价:");
        secondPriceText.setText(String.format("￥%s", dp.price));
        // Clears the old-price text that the finished layout fills and strikes through.
        thirdPriceText.setText(null);

        String originPriceCostString = String.format("单次喊价消耗: %s欢乐币", dp.unit);

        // highlightEach pairs each substring with the color at the same index: the unit number
        // gets the theme color and the coin word black; for unit 5 the text reads "单次喊价消耗: 5欢乐币".
        priceCostText.setText(SpanHelper.highlightEach(originPriceCostString, new String[]{String.valueOf(dp.unit), "欢乐币",},
                new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)}));
        ruleText.setText(
                SpanHelper.highlight("所喊价格若为最终唯一最低价即获胜",
                        "唯一最低价",
                        ThemeManager.getInstance().getTheme().getThemeColor()));

        String balanceString = String.format("欢乐币余额: %s", dp.myBalance);
        balanceText.setText(
                SpanHelper.highlightEach(balanceString, new String[]{String.valueOf(dp.myBalance), "",},
                        new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)}));

    }

    /**
     * Sets exactly the same rows and texts as bindPreState; status 0 and 1 differ only in the
     * countdown label that refreshCountdown writes.
     */
    private void bindOngoingState(BiddingTermInfo dp) {
        userView.setVisibility(View.GONE);
        priceView.setVisibility(View.VISIBLE);
        preOnceView.setVisibility(View.VISIBLE);
        rulesView.setVisibility(View.VISIBLE);
        targetView.setVisibility(View.GONE);
        finishedTimeView.setVisibility(View.GONE);
        balanceView.setVisibility(View.VISIBLE);

        marketPriceText.setText("市场价:");
        secondPriceText.setText(String.format("￥%s", dp.price));
        thirdPriceText.setText(null);

        String originPriceCostString = String.format("单次喊价消耗: %s欢乐币", dp.unit);
        priceCostText.setText(SpanHelper.highlightEach(originPriceCostString, new String[]{String.valueOf(dp.unit), "欢乐币",},
                new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)}));

        ruleText.setText(SpanHelper.highlight("所喊价格若为最终唯一最低价即获胜",
                "唯一最低价",
                ThemeManager.getInstance().getTheme().getThemeColor()));

        String balanceString = String.format("欢乐币余额: %s", dp.myBalance);
        balanceText.setText(
                SpanHelper.highlightEach(balanceString, new String[]{String.valueOf(dp.myBalance), "",},
                        new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)}));
    }

    /**
     * Swaps in the winner, guess-count and win-time rows, hides cost, rules and balance, and
     * writes the zeroed clock at once instead of waiting for a tick.
     */
    private void bindFinishedState(BiddingTermInfo dp) {
        userView.setVisibility(View.VISIBLE);
        priceView.setVisibility(View.VISIBLE);
        preOnceView.setVisibility(View.GONE);
        rulesView.setVisibility(View.GONE);
        targetView.setVisibility(View.VISIBLE);
        finishedTimeView.setVisibility(View.VISIBLE);
        balanceView.setVisibility(View.GONE);

        timeDesText.setText("已结束:");
        timeText.setText("00时00分00秒");

        String userString = String.format("猜赢者: %s", dp.winnerNickName);
        userText.setText(
                SpanHelper.highlight(userString, dp.winnerNickName,
                        getResources().getColor(R.color.black)));

        marketPriceText.setText("猜赢价:");
        // The announced winning price takes the second slot, and the market price moves to the
        // third, struck through.
        secondPriceText.setText(String.format("￥%s", dp.announcedLuckyPrice));
        thirdPriceText.setText(String.format("￥%s", dp.price));
        // OR-ing into the current paint flags keeps whatever flags are already set; the flag is
        // only ever added here, and the other states set this text to null.
        thirdPriceText.getPaint().setFlags(thirdPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        String winTargetString = String.format("本期竞猜次数: %s次 ", dp.winnerNumCount);
        targetText.setText(
                SpanHelper.highlightEach(winTargetString, new String[]{String.valueOf(dp.winnerNumCount), "次 ",},
                        new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)}));

        String finishedTimeString = String.format("猜赢时间: %s", dp.winnerTime);
        finishedTimeText.setText(
                SpanHelper.highlight(finishedTimeString, dp.winnerTime,
                        getResources().getColor(R.color.black)));

    }

    @Override
    public void onCountdown() {
        super.onCountdown();
        refreshCountdown(bidding);
    }

    private void refreshCountdown(BiddingTermInfo bidding) {
        if (null == bidding) {
            return;
        }

        // && binds tighter than ||, and status 1 already satisfies status <= 1, so this branch
        // runs exactly when status is above 1; e.g. status 2 ends here, while status 1 continues
        // whatever totalApply holds.
        if (!(1 == bidding.status && bidding.totalApply <= 0 || bidding.status <= 1)) {
            // 结束状态
            timeDesText.setText("已结束:");
            timeText.setText("00时00分00秒");
            updateCountEnd(true); // 倒计时中止
            return;
        }

        // The term's own remainTs is used only when no ExpiringCache instance exists. Otherwise
        // the cache's remaining time under a key built from gid, id and status wins; e.g. gid 7,
        // id 3, status 1 gives "bidding_gid_7_id_3_status_1", so a status change reads a different
        // entry.
        ExpiringCache expiringCache = ExpiringCache.getInstance();
        long remainTs = bidding.remainTs;
        if (null != expiringCache) {
            remainTs = expiringCache.remainingTime(String.format("bidding_gid_%s_id_%s_status_%s",
                    bidding.gid,
                    bidding.id,
                    bidding.status));
        }

        if (0 == bidding.status) {
            // 待开始状态
            timeDesText.setText("距开始:");
            timeText.setText(TimeUtils.formatDuration(getContext(), remainTs));

            // 倒计时结束
            if (remainTs <= 0 && null != countdownCallback) {
                updateCountEnd(true); // 倒计时中止
                countdownCallback.onCountdownEnd();
            }
            return;
        }

        if (1 == bidding.status) {
            // 开始状态
            timeDesText.setText("距结束:");
            timeText.setText(TimeUtils.formatDuration(getContext(), remainTs));

            // 倒计时结束
            if (remainTs <= 0 && null != countdownCallback) {
                updateCountEnd(true); // 倒计时中止
                countdownCallback.onCountdownEnd();
            }
            return;
        }

        // 状态小于0
        timeDesText.setText("已结束:");
        timeText.setText("00时00分00秒");
        updateCountEnd(true); // 倒计时中止

        // 倒计时结束
        if (null != countdownCallback) {
            countdownCallback.onCountdownEnd();
        }
    }

    /**
     * Replaces any earlier callback; passing null turns the end notice off.
     */
    public void setOnBiddingCountDownCallback(CountdownCallback countdownCallback) {
        this.countdownCallback = countdownCallback;
    }
}
