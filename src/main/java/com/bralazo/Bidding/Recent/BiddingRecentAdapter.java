/*
 * Backs a list widget with a list of BiddingRecord entries. It lets the list be missing and turns
 * each entry into a RecentBiddingItemView. getCount and getItem treat a null or empty list as
 * having no rows. getView reuses a view it is handed when it can and binds that row's record to
 * it. The list is held by reference, so changes the owner makes to it show up after a notify call.
 */
package com.bralazo.Bidding.Recent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Bidding.model.BiddingRecord;

import java.util.List;

public class BiddingRecentAdapter extends BaseAdapter {

    private Context context;
    private List<BiddingRecord> items;

    public BiddingRecentAdapter(Context context, List<BiddingRecord> items) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<BiddingRecord> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget asks for no rows and getView never runs.
        return items == null || items.isEmpty() ? 0: items.size();
    }

    @Override
    public Object getItem(int i) {
        // Any index at or past the size gives null instead of throwing. bind ignores a null
        // record.
        if (items == null || items.isEmpty() || i >= items.size()) {
            return null;
        }
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View targetView = view;
        if (targetView == null) {
            // A new row view is built only when there is no recycled view to reuse. The position
            // tag is set only at that point, so a recycled view keeps the tag from the row it was
            // first made for.
            targetView = new RecentBiddingItemView(context);
            targetView.setTag(Integer.valueOf(i));
        }
        BiddingRecord item = (BiddingRecord) getItem(i);
        if (targetView instanceof RecentBiddingItemView) {
            ((RecentBiddingItemView) targetView).bind(item);
        }

        return targetView;
    }
}
