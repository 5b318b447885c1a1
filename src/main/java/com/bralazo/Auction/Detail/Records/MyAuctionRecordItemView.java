/*
 * Renders one bid record as a list row: the inflated layout supplies a price and a time text, and
 * bind fills them from the record.
 */
package com.bralazo.Auction.Detail.Records;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.Auction.model.AuctionBidRecord;
import com.millionaire.happybuy.R;

public class MyAuctionRecordItemView extends LinearLayout {

    private TextView priceView;
    private View statusView;
    private TextView timeView;

    public MyAuctionRecordItemView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Inflates into this view itself, so the lookups below search the newly added children and
     * must run after the inflate.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.auction_my_records_item_view_layout, this);

        priceView = (TextView) findViewById(R.id.text_price);
        statusView = findViewById(R.id.text_status);
        timeView = (TextView) findViewById(R.id.text_time);
    }

    /**
     * The price is formatted with two decimals, so 12.5 shows as ￥12.50; the time string is shown
     * as given.
     */
    public void bind(AuctionBidRecord record, double leadingPrice) {
        priceView.setText(String.format("￥%.2f", record.price));

        if (leadingPrice == record.price) {
        }

        timeView.setText(record.time);
    }
}
