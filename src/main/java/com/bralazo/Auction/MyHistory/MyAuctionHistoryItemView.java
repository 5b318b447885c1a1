/*
 * Renders one auction in the history list and opens other screens from it. bind stores the auction
 * and switches between two blocks by status: status 1 shows the current bidder and price, and any
 * other status shows the winner block. Tapping the row or the buy-more button opens the auction
 * detail screen. The records button opens the bid record list with the auction's id, price and
 * count as extras. The click handlers read the stored auction, so each click acts on the item most
 * recently bound to this row.
 */
package com.bralazo.Auction.MyHistory;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Auction.Detail.Records.MyAuctionRecordsActivity;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;

public class MyAuctionHistoryItemView extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;

    // For ongoing
    private View statusLayout;
    private TextView subStatusView;
    private TextView subUserView;
    private TextView subPriceView;
    private TextView recordsCountView;
    private Button buyMoreButton;
    private Button checkRecordsButton;

    // For finish
    private View winnerLayout;
    private TextView winnerNameView;
    private TextView winnerPriceView;
    private TextView winnerCostView;
    private TextView winnerTimeView;

    /**
     * Set by bind only for a non-null item; every click handler reads its fields.
     */
    private AuctionItem auction;

    public MyAuctionHistoryItemView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.auction_my_history_item_view_layout, this);

        iconView = (ImageView) findViewById(R.id.main_icon);
        titleView = (TextView) findViewById(R.id.main_title);

        statusLayout = findViewById(R.id.status_layout);

        subStatusView = (TextView) findViewById(R.id.sub_status);
        subUserView = (TextView) findViewById(R.id.sub_user);
        subPriceView = (TextView) findViewById(R.id.sub_price);
        buyMoreButton = (Button) findViewById(R.id.btn_buy_more);

        recordsCountView = (TextView) findViewById(R.id.records_count_text);
        checkRecordsButton = (Button) findViewById(R.id.btn_check_records);

        // The winner fields are looked up inside winnerLayout, so they must be its descendants.
        winnerLayout = findViewById(R.id.winner_layout);
        winnerNameView = (TextView) winnerLayout.findViewById(R.id.winner_name);
        winnerPriceView = (TextView) winnerLayout.findViewById(R.id.winner_price);
        winnerCostView = (TextView) winnerLayout.findViewById(R.id.winner_cost);
        winnerTimeView = (TextView) winnerLayout.findViewById(R.id.winner_time);

        // A tap on the whole row and the buy-more button both lead to openDetail.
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

    /**
     * Carries the bound auction's gid and id under the detail screen's extra keys.
     */
    private void openDetail() {
        Intent intent = new Intent(getContext(), AuctionDetailActivity.class);
        intent.putExtra("AuctionDetailActivity_KEY_EXTRA_GID", auction.gid);
        intent.putExtra("AuctionDetailActivity_KEY_EXTRA_ID", auction.id);
        ActivityLauncher.launchIntent(getContext(), intent);
    }

    /**
     * Uses the same extra keys that MyAuctionRecordsActivity reads for id, price and count.
     */
    private void openRecords() {
        Intent intent = new Intent(getContext(), MyAuctionRecordsActivity.class);
        intent.putExtra("MyAuctionRecordsActivity_KEY_EXTRA_ID", auction.id);

        intent.putExtra("MyAuctionRecordsActivity_KEY_EXTRA_NUM", String.valueOf(auction.myLuckyPrice));

        intent.putExtra("MyAuctionRecordsActivity_KEY_EXTRA_COUNT", auction.myNumCount);

        ActivityLauncher.launchIntent(getContext(), intent);
    }

    /**
     * A null auction leaves the row untouched, including the previously stored item.
     */
    public void bind(AuctionItem auction) {
        if (null != auction) {
            this.auction = auction;

            // Only status 1 counts as ongoing. Every other value, 0 included, takes the winner
            // layout.
            if (1 == auction.status) {
                // on going items
                statusLayout.setVisibility(View.VISIBLE);
                winnerLayout.setVisibility(View.GONE);

                bindOngoing();
            } else {
                // finish items
                statusLayout.setVisibility(View.GONE);
                winnerLayout.setVisibility(View.VISIBLE);

                bindWinner();
            }

            ImageLoader.loadGoodsImage(getContext(), iconView, auction.cover);
            titleView.setText(String.format("第%s期: %s", auction.term, auction.goodsName));

            // The highlighted part is the same count text used in the sentence, so 3 gives 本期参与:
            // 3次 with "3" as the marked substring.
            String countText = String.format("本期参与: %s次", auction.myNumCount);
            recordsCountView.setText(SpanHelper.highlight(countText, String.valueOf(auction.myNumCount),
                    ThemeManager.getInstance().getTheme().getThemeColor()));
        }
    }

    private void bindOngoing() {
        String userName = auction.currentUser;
        // An empty name and the literal text "null" both fall back to 暂无.
        if (TextUtils.isEmpty(auction.currentUser) || TextUtils.equals("null", auction.currentUser)) {
            userName = "暂无";
        }

        String userText = String.format("当前出价人: %s", userName);
        subUserView.setText(SpanHelper.highlight(userText, userName,
                getResources().getColor(R.color.global_line_gray_text_color)));

        String priceText = String.format("当前价: ￥%s", auction.currentPrice);
        // The substring to highlight is built with the same ￥%s pattern as the full text, so the
        // two match character for character.
        subPriceView.setText(SpanHelper.highlight(priceText, String.format("￥%s", auction.currentPrice),
                ThemeManager.getInstance().getTheme().getThemeColor()));
    }

    private void bindWinner() {

        String winnerText = String.format("获拍者: %s", auction.winnerNickName);
        String addr = auction.winnerAddr;

        // The address is appended in parentheses only when non-empty. Name A with address B gives
        // 获拍者: A (B).
        if (!TextUtils.isEmpty(addr)) {
            winnerText = String.format("%s (%s)", winnerText, addr);
        }
        // String.valueOf turns a null nickname into "null", matching what %s wrote into the text.
        winnerNameView.setText(SpanHelper.highlight(winnerText, String.valueOf(auction.winnerNickName),
                getResources().getColor(R.color.text_blue_color)));


        String priceText = String.format("获拍价格: ￥%s", auction.luckyPrice);
        winnerPriceView.setText(SpanHelper.highlight(priceText, String.format("￥%s", auction.luckyPrice),
                ThemeManager.getInstance().getTheme().getThemeColor()));

        // The count is marked in the theme color by passing its string form as the substring, the
        // same text %s inserted.
        String countText = String.format("本期参与: %s个", auction.winnerNumCount);
        winnerCostView.setText(SpanHelper.highlight(countText, String.valueOf(auction.winnerNumCount),
                ThemeManager.getInstance().getTheme().getThemeColor()));

        winnerTimeView.setText(String.format("获拍时间: %s", auction.announcedTime));
    }
}
