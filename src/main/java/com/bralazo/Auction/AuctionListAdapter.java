/*
 * Feeds a list of AuctionBrief into list rows, each an AuctionItemView created once and rebound on
 * reuse. The list reference is held as given, so the owner can change its contents and then call
 * notifyDataSetChanged.
 */
package com.bralazo.Auction;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Auction.model.AuctionBrief;

import java.util.List;

public class AuctionListAdapter extends BaseAdapter {
    private List<AuctionBrief> items;
    private Context context;

    public AuctionListAdapter(Context context, List<AuctionBrief> items) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<AuctionBrief> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Empty lists and positions past the end give null, and setItem then keeps the row's
        // earlier content.
        if (items == null || items.isEmpty() || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Only newly built rows get a position tag; recycled rows keep the tag of the position
        // they were first built for.
        if (convertView == null) {
            view = new AuctionItemView(context);
            view.setTag(position);
        } else {
            view = convertView;
        }
        AuctionBrief item = (AuctionBrief) getItem(position);
        if (view instanceof AuctionItemView) {
            ((AuctionItemView) view).setItem(item);
        }
        return view;
    }
}
