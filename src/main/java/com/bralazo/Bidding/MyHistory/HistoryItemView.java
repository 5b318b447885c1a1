/*
 * Draws one bidding history entry: goods image, term and name, the user's entry count, and then
 * either an in-progress section with a countdown or a winner section. bind stores the record and
 * switches sections by status. onCountdown, inherited from SecondCountdownView, refreshes the
 * remaining-time text from the stored record. Clicking the row or the buy-more button opens the
 * detail screen. The check-records button opens MyBiddingRecordsActivity. All three handlers read
 * the record kept by bind, so they rely on bind having run with a non-null record.
 */
package com.bralazo.Bidding.MyHistory;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Bidding.Detail.Records.MyBiddingRecordsActivity;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.countdown.SecondCountdownView;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.TimeUtils;
import com.millionaire.happybuy.R;

public class HistoryItemView extends SecondCountdownView {
    private BiddingRecord bidding;
    private ImageView icon;
    private TextView title;
    private TextView subTimeTitle;
    private TextView subTime;

    private TextView recordsCountText;
    private View statusLayout;
    private Button buyMoreButton;
    private Button checkRecordsButton;
    private View emptyView;
    private View subTimeView;
    private View winnerLayout;
    private TextView winnerName;
    private TextView winnerPrice;
    private TextView winnerCost;
    private TextView winnerTime;

    public HistoryItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.bidding_my_history_item_view_layout, this);
        icon = (ImageView) findViewById(R.id.main_icon);
        title = (TextView) findViewById(R.id.main_title);
        statusLayout = findViewById(R.id.status_layout);
        subTimeView = findViewById(R.id.sub_time_view);
        subTimeTitle = (TextView) findViewById(R.id.sub_time_title);
        subTime = (TextView) findViewById(R.id.sub_time);
        // Theme colour is read once when the view is built; a later theme change does not recolour
        // an existing view.
        subTime.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        buyMoreButton = (Button) findViewById(R.id.btn_buy_more);
        buyMoreButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        recordsCountText = (TextView) findViewById(R.id.records_count_text);
        checkRecordsButton = (Button) findViewById(R.id.btn_check_records);
        emptyView = findViewById(R.id.empty_view);

        winnerLayout = findViewById(R.id.winner_layout);
        // Winner fields are looked up inside winnerLayout rather than the whole view.
        winnerName = (TextView) winnerLayout.findViewById(R.id.winner_name);
        winnerPrice = (TextView) winnerLayout.findViewById(R.id.winner_price);
        winnerCost = (TextView) winnerLayout.findViewById(R.id.winner_cost);
        winnerTime = (TextView) winnerLayout.findViewById(R.id.winner_time);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail();
            }
        });
        buyMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail();
            }
        });
        checkRecordsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecords();
            }
        });
    }

    private void openDetail() {
        Intent intent = new Intent(getContext(), BiddingDetailActivity.class);
        // Extra keys are written as literal strings, so they must stay equal to the keys
        // BiddingDetailActivity reads.
        intent.putExtra("BiddingDetailActivity_KEY_EXTRA_GID", bidding.gid);
        intent.putExtra("BiddingDetailActivity_KEY_EXTRA_ID", bidding.id);
        ActivityLauncher.launchIntent(getContext(), intent);
    }

    private void openRecords() {
        Intent intent = new Intent(getContext(), MyBiddingRecordsActivity.class);
        intent.putExtra(MyBiddingRecordsActivity.KEY_EXTRA_ID, bidding.id);
        // The user's lucky price is passed as text so the records screen can compare it with each
        // record string and give the matching one the winning layout.
        intent.putExtra(MyBiddingRecordsActivity.KEY_EXTRA_NUM, String.valueOf(bidding.myLuckyPrice));
        intent.putExtra(MyBiddingRecordsActivity.KEY_EXTRA_COUNT, bidding.myNumCount);
        ActivityLauncher.launchIntent(getContext(), intent);
    }

    public void bind(BiddingRecord record) {
        if (record != null) {
            this.bidding = record;

            // Status 1: bidding still in progress
            if (1 == record.status) {
                statusLayout.setVisibility(VISIBLE);
                winnerLayout.setVisibility(GONE);
                subTimeView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(GONE);
            } else {
                // Any status other than 1 shows the winner section and hides the countdown.
                statusLayout.setVisibility(GONE);
                winnerLayout.setVisibility(VISIBLE);
                subTimeView.setVisibility(View.GONE);
                emptyView.setVisibility(GONE);
                // May switch straight to the empty view, undoing the winner visibility set just
                // above.
                bindWinner();
            }

            ImageLoader.loadGoodsImage(getContext(), icon, record.goodsCover);
            title.setText(String.format("第%s期: %s", record.term, record.goodsName));
            String recordsCountStr = String.format("本期参与: %s个", record.myNumCount);
            // Only the count inside the sentence is drawn in the theme colour, e.g. "3" within
            // "本期参与: 3个".
            recordsCountText.setText(SpanHelper.highlight(recordsCountStr, String.valueOf(record.myNumCount),
                    ThemeManager.getInstance().getTheme().getThemeColor()));
        }
    }

    private void bindWinner() {
        // A lucky price of zero or below shows the empty view in place of the winner details.
        if (bidding.announcedLuckyPrice <= 0) {
            winnerLayout.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        } else {
            String winnerNameStr = String.format("猜赢者: %s", bidding.winnerNickName);
            String addr = bidding.winnerAddr;
            if (!TextUtils.isEmpty(addr)) {
                // Address is added in parentheses only when present, e.g. "猜赢者: X" becomes "猜赢者: X
                // (Y)".
                winnerNameStr = String.format("%s (%s)", winnerNameStr, addr);
            }
            // String.valueOf makes a null nickname highlight the text "null", matching what
            // String.format wrote into the line.
            winnerName.setText(SpanHelper.highlight(winnerNameStr, String.valueOf(bidding.winnerNickName),
                    getResources().getColor(R.color.text_blue_color)));

            String luckyPriceStr = String.format("猜赢价格: ￥%s", bidding.announcedLuckyPrice);
            winnerPrice.setText(SpanHelper.highlight(luckyPriceStr, String.format("￥%s", bidding.announcedLuckyPrice),
                    ThemeManager.getInstance().getTheme().getThemeColor()));

            String joinCountStr = String.format("本期参与: %s个", bidding.winnerNumCount);
            winnerCost.setText(SpanHelper.highlight(joinCountStr, String.valueOf(bidding.winnerNumCount),
                    ThemeManager.getInstance().getTheme().getThemeColor()));

            winnerTime.setText(String.format("猜赢时间: %s", bidding.winnerTime));
        }
    }

    @Override
    public void onCountdown() {
        super.onCountdown();
        // bidding is null until bind runs; updateCountdown skips a null record.
        updateCountdown(bidding);
    }

    private void updateCountdown(BiddingRecord detail) {
        if (detail != null) {
            ExpiringCache cache = ExpiringCache.getInstance();
            // remainTs is used only when there is no cache instance; otherwise the cached value
            // replaces it.
            long remainTime = detail.remainTs;
            // Prefer the cached remaining time for this bidding and status
            if (cache != null) {
                // Key includes status, so once a record's status changes its countdown reads a
                // different cache entry.
                String key = String.format("bidding_gid_%s_id_%s_status_%s", detail.gid, detail.id, detail.status);
                remainTime = cache.remainingTime(key);
            }

            // Status 0 reports the end through updateCountEnd(true) and leaves the time text as it
            // was.
            if (detail.status == 0) {
                updateCountEnd(true);
            } else if (1 == detail.status) {
                subTimeTitle.setText("距结束:");
                subTime.setText(TimeUtils.formatDuration(getContext(), remainTime));
            } else {
                // Any status other than 0 or 1 shows a fixed zero time and also ends the
                // countdown.
                subTimeTitle.setText("已结束:");
                subTime.setText("00时00分00秒");
                updateCountEnd(true);
            }
        }
    }
}
