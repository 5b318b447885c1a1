/*
 * Renders a bid-history preview for one auction, made of the user's bid count and at most five
 * fixed record rows, and opens the full record screens when tapped. bindRecords stores the auction
 * and the record count in fields. The title and "my records" click handlers later read those
 * fields, so until a non-null auction has been bound, taps open nothing. Each visible row is
 * filled by bindRecordItem, which marks the bid as leading or out by comparing its price to the
 * current price passed in.
 */
package com.bralazo.Auction.Detail;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Auction.Detail.Records.MyAuctionRecordsActivity;
import com.bralazo.Auction.Detail.Records.UserAuctionRecordsActivity;
import com.bralazo.Auction.model.AuctionBidRecord;
import com.bralazo.Auction.model.AuctionInfo;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.millionaire.happybuy.R;

import java.util.List;

public class AuctionRecordsView extends LinearLayout {

    private TextView balanceText;

    /**
     * Size of the last non-empty list bound; openUserRecords only opens the full list when it is
     * positive.
     */
    private int recordCount;
    private View emptyView;
    private View recordItem1;
    private View recordItem2;
    private View recordItem3;
    private View recordItem4;
    private View recordItem5;
    private View checkAllButton;
    private View checkMyButton;

    private AuctionInfo auction;

    public AuctionRecordsView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflates the layout and wires the two click areas. The record rows are looked up later, in
     * bindRecords.
     */
    private void init(Context context) {
        inflate(context, R.layout.auction_records_view_layout, this);
        View v = findViewById(R.id.records_view_title);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserRecords();
            }
        });
        checkAllButton = findViewById(R.id.btn_check_all_records);

        emptyView = findViewById(R.id.record_empty_view);

        v = findViewById(R.id.item_my_auction_recores_view);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyRecords();
            }
        });
        this.balanceText = (TextView) findViewById(R.id.text_balance);
        checkMyButton = findViewById(R.id.btn_check_my_records);
    }

    /**
     * A null auction leaves the view unchanged. currentPrice is only used to mark which rows are
     * leading, so it should match the price the records were saved with.
     */
    public void bindRecords(AuctionInfo auction,
                            List<AuctionBidRecord> records, double currentPrice) {
        if (auction != null) {
            this.auction = auction;
            String s = String.format("我的本期抬价次数: %s次 ", auction.myNumCount);
            String ss[] = new String[]{String.valueOf(auction.myNumCount), "次 "};
            int ci[] = new int[]{ThemeManager.getInstance().getTheme().getThemeColor(), getResources().getColor(R.color.black)};
            balanceText.setText(SpanHelper.highlightEach(s, ss, ci));

            // The five rows are looked up again on every bind, which has to happen before the
            // visibility code and bindRecordItem use them.
            recordItem1 = findViewById(R.id.record_item_1);
            recordItem2 = findViewById(R.id.record_item_2);
            recordItem3 = findViewById(R.id.record_item_3);
            recordItem4 = findViewById(R.id.record_item_4);
            recordItem5 = findViewById(R.id.record_item_5);

            // For an empty or null list, every row is hidden and the empty view is shown. The
            // buttons become INVISIBLE rather than GONE, so they keep their space in the layout.
            if (records == null || records.isEmpty()) {
                recordItem1.setVisibility(GONE);
                recordItem2.setVisibility(GONE);
                recordItem3.setVisibility(GONE);
                recordItem4.setVisibility(GONE);
                recordItem5.setVisibility(GONE);

                emptyView.setVisibility(VISIBLE);
                checkAllButton.setVisibility(View.INVISIBLE);
                checkMyButton.setVisibility(View.INVISIBLE);
            } else {
                recordCount = records.size();
                emptyView.setVisibility(GONE);
                checkAllButton.setVisibility(VISIBLE);
                checkMyButton.setVisibility(VISIBLE);

                // The number of visible rows is capped at five; with 8 records, count becomes 5
                // and rows 1 to 5 are shown.
                int count = records.size();
                if (count > 5) {
                    count = 5;
                }
                if (1 == count) {
                    recordItem1.setVisibility(VISIBLE);
                    recordItem2.setVisibility(GONE);
                    recordItem3.setVisibility(GONE);
                    recordItem4.setVisibility(GONE);
                    recordItem5.setVisibility(GONE);
                } else if (2 == count) {
                    recordItem1.setVisibility(VISIBLE);
                    recordItem2.setVisibility(VISIBLE);
                    recordItem3.setVisibility(GONE);
                    recordItem4.setVisibility(GONE);
                    recordItem5.setVisibility(GONE);
                } else if (3 == count) {
                    recordItem1.setVisibility(VISIBLE);
                    recordItem2.setVisibility(VISIBLE);
                    recordItem3.setVisibility(VISIBLE);
                    recordItem4.setVisibility(GONE);
                    recordItem5.setVisibility(GONE);
                } else if (4 == count) {
                    recordItem1.setVisibility(VISIBLE);
                    recordItem2.setVisibility(VISIBLE);
                    recordItem3.setVisibility(VISIBLE);
                    recordItem4.setVisibility(VISIBLE);
                    recordItem5.setVisibility(GONE);
                } else if (5 == count) {
                    recordItem1.setVisibility(VISIBLE);
                    recordItem2.setVisibility(VISIBLE);
                    recordItem3.setVisibility(VISIBLE);
                    recordItem4.setVisibility(VISIBLE);
                    recordItem5.setVisibility(VISIBLE);
                }

                // The loop covers the whole list, but the default branch skips every index from 5
                // on, so only the first five records are bound; with 3 records, rows 1 to 3 get
                // data.
                for (int i = 0; i < records.size(); i++) {
                    switch (i) {
                        case 0:
                            bindRecordItem(recordItem1, records.get(i), currentPrice);
                            break;
                        case 1:
                            bindRecordItem(recordItem2, records.get(i), currentPrice);
                            break;
                        case 2:
                            bindRecordItem(recordItem3, records.get(i), currentPrice);
                            break;
                        case 3:
                            bindRecordItem(recordItem4, records.get(i), currentPrice);
                            break;
                        case 4:
                            bindRecordItem(recordItem5, records.get(i), currentPrice);
                            break;
                        default:
                            break;
                    }

                }

            }
        }
    }

    /**
     * Looks up the child views inside the given row on each call, then fills avatar, name, IP,
     * price, status and time, and makes the row visible.
     */
    private void bindRecordItem(View item, AuctionBidRecord record, double currentPrice) {
        ImageView avatar = (ImageView) item.findViewById(R.id.avatar);
        TextView name = (TextView) item.findViewById(R.id.name);
        TextView ip = (TextView) item.findViewById(R.id.ip);
        TextView price = (TextView) item.findViewById(R.id.text_price);
        TextView status = (TextView) item.findViewById(R.id.text_status);
        TextView time = (TextView) item.findViewById(R.id.text_time);

        ImageLoader.loadAvatar(getContext(), avatar, record.avatarId);
        name.setText(record.nickName);
        String addr = record.addr;
        if (!TextUtils.isEmpty(addr) && TextUtils.equals("null", addr)) {
        }
        ip.setText(String.format("IP:%s", record.ip));
        // The price is formatted to two decimals, so 12.5 shows as ￥12.50.
        price.setText(String.format("￥%.2f", record.price));
        // Uses exact double equality: a record priced 12.5 against a current price of 12.5 shows
        // "领先" in the theme colour, and any other price shows "出局" in gray.
        if (currentPrice == record.price) {
            status.setText("领先");
            status.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        } else {
            status.setText("出局");
            status.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
        }
        time.setText(record.time);
        item.setVisibility(VISIBLE);
    }

    /**
     * Opens the full bid list only after a non-empty bind. It passes the auction id, current price
     * and the user's bid count as extras.
     */
    private void openUserRecords() {
        if (auction != null && recordCount > 0) {
            Intent intent = new Intent(getContext(), UserAuctionRecordsActivity.class);
            intent.putExtra("UserAuctionRecordsActivity_KEY_EXTRA_ID", auction.id);
            intent.putExtra("UserAuctionRecordsActivity_KEY_EXTRA_NUM", auction.currentPrice);
            intent.putExtra("UserAuctionRecordsActivity_KEY_EXTRA_COUNT", auction.myNumCount);
            ActivityLauncher.launchIntent(getContext(), intent);
        }
    }

    /**
     * Login is checked first, so a logged-out user goes to the login screen whatever the bid count
     * is. A logged-in user only gets the screen when they have at least one bid in this auction.
     */
    private void openMyRecords() {
        if (!UserManager.isLoggedIn(getContext())) {
            openLogin();
        } else {
            if (auction != null && auction.myNumCount > 0) {
                Intent intent = new Intent(getContext(), MyAuctionRecordsActivity.class);
                intent.putExtra("MyAuctionRecordsActivity_KEY_EXTRA_ID", auction.id);
                intent.putExtra("MyAuctionRecordsActivity_KEY_EXTRA_NUM", auction.currentPrice);
                intent.putExtra("MyAuctionRecordsActivity_KEY_EXTRA_COUNT", auction.myNumCount);
                ActivityLauncher.launchIntent(getContext(), intent);
            }
        }
    }

    private void openLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        ActivityLauncher.launchIntent(getContext(), intent);
    }
}
