/*
 * Supplies one BiddingRecord per list row, each drawn by a HistoryItemView bound to its record.
 * setItems swaps the list reference; callers must call notifyDataSetChanged afterwards for the
 * change to show.
 */
package com.bralazo.Bidding.MyHistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Bidding.model.BiddingRecord;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private List<BiddingRecord> items;
    private Context context;

    public HistoryAdapter(Context context, List<BiddingRecord> items) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<BiddingRecord> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (items != null && !items.isEmpty()) {
            count = items.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Empty list or an out-of-range position gives null.
        return items == null || items.isEmpty() || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View convertView = view;
        if (convertView == null) {
            // A new item view is built only when the list has none to reuse; reused views are
            // simply rebound.
            convertView = new HistoryItemView(context);
            convertView.setTag(position);
        }
        BiddingRecord item = (BiddingRecord) getItem(position);
        if (convertView instanceof HistoryItemView) {
            ((HistoryItemView) convertView).bind(item);
        }
        return convertView;
    }
}
