/*
 * Supplies a list widget with one AuctionWinHistoryItemView per AuctionItem, reusing recycled rows
 * and rebinding each one to the item at its position. The list is kept by reference from setItems,
 * and with no list set the count is zero.
 */
package com.bralazo.Auction.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Auction.model.AuctionItem;

import java.util.List;

public class AuctionWinHistoryAdapter extends BaseAdapter {

    private Context context;
    private List<AuctionItem> items;

    public AuctionWinHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<AuctionItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount there is no null check here, so callers keep position below getCount,
        // which stays zero until setItems receives a list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = new AuctionWinHistoryItemView(context);
            // The tag records only the position at which the row was first created; it is not
            // updated when the view is recycled for another position.
            convertView.setTag(position);
        }

        AuctionItem auctionItem = (AuctionItem) getItem(position);
        if (convertView instanceof AuctionWinHistoryItemView) {
            ((AuctionWinHistoryItemView) convertView).bind(auctionItem);
        }
        return convertView;
    }
}
