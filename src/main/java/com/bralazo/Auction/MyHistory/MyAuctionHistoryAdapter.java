/*
 * Adapts a list of auction items to MyAuctionHistoryItemView rows. The caller's list reference is
 * kept, so its changes show after notifyDataSetChanged.
 */
package com.bralazo.Auction.MyHistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Auction.model.AuctionItem;

import java.util.List;

public class MyAuctionHistoryAdapter extends BaseAdapter {

    private List<AuctionItem> items;
    private Context context;

    public MyAuctionHistoryAdapter(Context context, List<AuctionItem> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Only swaps the reference; the caller still calls notifyDataSetChanged to redraw.
     */
    public void setItems(List<AuctionItem> items) {
        this.items = items;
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
        // A null list or a position past the end gives null. The row's bind ignores null, so a
        // reused row would keep its old content.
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
        // Builds a row only when nothing is recycled, then binds the item in both cases.
        View item = convertView;
        if (convertView == null) {
            item = new MyAuctionHistoryItemView(context);
            item.setTag(position);
        }

        AuctionItem auction = (AuctionItem) getItem(position);

        if (item instanceof MyAuctionHistoryItemView) {
            ((MyAuctionHistoryItemView) item).bind(auction);
        }

        return item;
    }
}
