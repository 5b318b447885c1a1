/*
 * Adapter that turns a list of AuctionItem into AuctionRecentItemView rows, creating a view only
 * when none can be reused and binding the item at each position. The list reference is shared with
 * its caller. After changing or replacing it, the caller must call notifyDataSetChanged to redraw.
 */
package com.bralazo.Auction.Recent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Auction.model.AuctionItem;

import java.util.List;

/**
 * 显示拍出记录的Adapter
 * 
 */
public class RecentAuctionAdapter extends BaseAdapter {

    private List<AuctionItem> auctions;

    private Context context;

    public RecentAuctionAdapter(Context context, List<AuctionItem> auctions) {
        this.auctions = auctions;
        this.context = context;
    }

    /**
     * Keeps the reference itself, so changes the caller makes to that list appear after the next
     * notify.
     */
    public void setAuctions(List<AuctionItem> auctions) {
        this.auctions = auctions;
    }

    @Override
    public int getCount() {

        // A null list counts as zero rows.
        return (auctions != null && !auctions.isEmpty()) ? auctions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position at or beyond the size yields null; bind ignores null, so that row keeps its
        // old content.
        return (auctions != null && !auctions.isEmpty() && position < auctions.size()) ? auctions.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View recordView = convertView;

        // Only new views are created and tagged; a reused convertView keeps the tag from the
        // position it was created at.
        if (recordView == null) {
            recordView = new AuctionRecentItemView(context);                      //获取一个AuctionRecentItemView
            recordView.setTag(position);
        }
        AuctionItem auctionItem = (AuctionItem) getItem(position);

        // The type check keeps bind from being called on a reused view of another kind.
        if (recordView instanceof AuctionRecentItemView) {
            ((AuctionRecentItemView) recordView).bind(auctionItem);               //绑定数据
        }

        return recordView;                                                        //返回recordView
    }
}
