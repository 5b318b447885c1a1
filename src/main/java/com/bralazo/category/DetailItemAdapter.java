/*
 * List adapter that draws goods as DetailItemView rows from its own copy of a goods list. Every
 * row gets the click callback passed in at construction.
 */
package com.bralazo.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.model.LotteryItem;

import java.util.ArrayList;
import java.util.List;

public class DetailItemAdapter extends BaseAdapter {

    private List<LotteryItem> items = new ArrayList<LotteryItem>();
    private DetailItemView.OnItemClickCallback callback;
    private Context context;

    public DetailItemAdapter(Context context, DetailItemView.OnItemClickCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Copies the given list into the adapter's own list; null leaves the adapter empty. In both
     * cases the list is redrawn.
     */
    public void setItems(List<LotteryItem> goodsList) {
        items.clear();
        if (goodsList != null) {
            items.addAll(goodsList);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailItemView view = null;
        if (convertView == null) {
            view = new DetailItemView(context);
            // The callback is set only on newly built rows; recycled rows already have it from
            // when they were created.
            view.setOnClickCallback(callback);
        } else {
            view = (DetailItemView) convertView;
        }
        LotteryItem goods = items.get(position);
        view.bind(goods);
        return view;
    }
}
