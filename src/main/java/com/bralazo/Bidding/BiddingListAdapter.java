/*
 * Adapts a list of BiddingSummary records to BiddingListItemView rows, reusing recycled rows and
 * rebinding them on each call. The list is kept by reference and can be swapped with setItems.
 * getItem returns null for a null or empty list or a position past the end, and bind on the row
 * ignores null.
 */
package com.bralazo.Bidding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Bidding.model.BiddingSummary;

import java.util.List;

public class BiddingListAdapter extends BaseAdapter {

    private List<BiddingSummary> items;
    private Context context;

    public BiddingListAdapter(Context context, List<BiddingSummary> items) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<BiddingSummary> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return null == items || items.isEmpty() ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null == items || items.isEmpty() || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = new BiddingListItemView(context);
            // The tag records only the position at which the row was first created, not the
            // positions it is later recycled to.
            convertView.setTag(position);
        }

        BiddingSummary biddingSummary = (BiddingSummary) getItem(position);
        if (convertView instanceof BiddingListItemView) {
            ((BiddingListItemView) convertView).bind(biddingSummary);
        }
        return convertView;
    }
}
