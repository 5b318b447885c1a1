/*
 * Adapts a list of bid records to MyAuctionRecordItemView rows and passes each row its record plus
 * one shared leading price. The list reference is stored as given, so the owner mutates it and
 * then calls notifyDataSetChanged.
 */
package com.bralazo.Auction.Detail.Records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Auction.model.AuctionBidRecord;

import java.util.List;

public class MyAuctionRecordsAdapter extends BaseAdapter {

    private List<AuctionBidRecord> items;
    private Context context;

    /**
     * Each row compares its record's price against this value.
     */
    private double leadingPrice;

    public MyAuctionRecordsAdapter(Context context, List<AuctionBidRecord> items) {
        this.items = items;
        this.context = context;
    }

    public void setLeadingPrice(double price) {
        this.leadingPrice = price;
    }

    /**
     * For a non-empty list the leading price becomes the first record's price, overriding
     * setLeadingPrice. A null or empty list keeps the previous value.
     */
    public void setItems(List<AuctionBidRecord> items) {
        this.items = items;
        if (null != this.items && this.items.size() > 0) {
            this.leadingPrice = this.items.get(0).price;
        }
    }

    @Override
    public int getCount() {
        if (null != items && !items.isEmpty()) {
            return items.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list or a position past the end yields null instead of throwing.
        if (null != items && !items.isEmpty() && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and builds a new one otherwise. Binding runs
        // in both cases, so a reused row shows the new record.
        View item = convertView;
        if (convertView == null) {
            item = new MyAuctionRecordItemView(context);
            item.setTag(position);
        }

        AuctionBidRecord record = (AuctionBidRecord) getItem(position);

        if (item instanceof MyAuctionRecordItemView) {
            ((MyAuctionRecordItemView) item).bind(record, leadingPrice);
        }

        return item;
    }
}
