/*
 * Shows one list row for a BiddingRecord: a title line, a cover image, and either an empty
 * placeholder or a winner panel. The layout is inflated once in the constructor. bind then fills
 * the views again each time the row is reused for a different record. bind keeps the last record
 * it was given so that a tap can open the detail screen for that record's gid and id.
 */
package com.bralazo.Bidding.Recent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;

public class RecentBiddingItemView extends LinearLayout {

    private TextView titleView;
    private ImageView iconView;
    private View emptyView;
    private View winnerFrame;
    private TextView winnerNameView;
    private TextView winnerPriceView;
    private TextView winnerCostView;

    /**
     * Last record passed to bind, read by the click listener. It stays null until a non-null
     * record is bound.
     */
    private BiddingRecord entry;

    public RecentBiddingItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.bidding_recent_item_view_layout, this);
        emptyView = findViewById(R.id.empty_view);
        winnerFrame = findViewById(R.id.winner_frame);

        iconView = (ImageView) findViewById(R.id.main_icon);
        titleView = (TextView) findViewById(R.id.text_title);
        winnerNameView = (TextView) findViewById(R.id.winner_name);
        winnerPriceView = (TextView) findViewById(R.id.winner_price);
        winnerCostView = (TextView) findViewById(R.id.winner_cost);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row that has never been bound ignores taps. Otherwise the detail screen gets
                // this row's gid and id as extras.
                if (entry != null) {
                    Intent intent = new Intent(getContext(), BiddingDetailActivity.class);
                    intent.putExtra("BiddingDetailActivity_KEY_EXTRA_GID", entry.gid);
                    intent.putExtra("BiddingDetailActivity_KEY_EXTRA_ID", entry.id);
                    ActivityLauncher.launchIntent(getContext(), intent);
                }
            }
        });
    }

    public void bind(BiddingRecord entry) {
        // A null record changes nothing, so the row keeps whatever it showed before.
        if (entry == null) {
            return;
        }
        this.entry = entry;
        titleView.setText(String.format("第%s期: 结束时间: %s", entry.term, entry.announcedTime));
        // A lucky price of zero or less counts as not yet revealed. In that case only the
        // placeholder shows and the title keeps the announced time.
        if (this.entry.announcedLuckyPrice <= 0) {
            // 未揭晓
            emptyView.setVisibility(View.VISIBLE);
            winnerFrame.setVisibility(View.GONE);
        } else {
            // 揭晓
            emptyView.setVisibility(View.GONE);
            winnerFrame.setVisibility(View.VISIBLE);

            // For a revealed record this replaces the title set above, using the winner time
            // instead of the announced time. The cover image is loaded only in this branch.
            titleView.setText(String.format("第%s期: 猜赢时间: %s", entry.term, entry.winnerTime));
            ImageLoader.loadGoodsImage(getContext(), iconView, entry.goodsCover);

            String winnerName = String.format("猜赢者: %s", entry.winnerNickName);
            String addr = entry.winnerAddr;
            if (!TextUtils.isEmpty(addr)) {
                // The address is added in brackets only when it is not empty. Example: nickname
                // "abc" with address "x" gives the nickname text followed by " (x)".
                winnerName = String.format("%s (%s)", winnerName, addr);
            }
            // Highlights the nickname inside the full text. String.valueOf turns a null nickname
            // into the text "null", so the highlight text is never null.
            winnerNameView.setText(SpanHelper.highlight(winnerName, String.valueOf(entry.winnerNickName),
                    getResources().getColor(R.color.text_blue_color)));

            // The highlighted part is the price with its currency sign. Example: a price of 25
            // shows as ￥25 inside the full line and highlights "￥25".
            String winnerPrice = String.format("猜赢价格: ￥%s", entry.announcedLuckyPrice);
            winnerPriceView.setText(SpanHelper.highlight(winnerPrice,
                    String.format("￥%s", entry.announcedLuckyPrice),
                    ThemeManager.getInstance().getTheme().getThemeColor()));

            // The count is highlighted in the theme color, in the same way as the price line.
            String myNum = String.format("本期参与: %s个", entry.winnerNumCount);
            winnerCostView.setText(SpanHelper.highlight(myNum,
                    String.valueOf(entry.winnerNumCount),
                    ThemeManager.getInstance().getTheme().getThemeColor()));
        }

    }
}
