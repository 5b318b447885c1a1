/*
 * Shows ProductItem entries as UserShowListItemView rows created in code, binding each through
 * bindView. setData keeps the caller's list by reference, and addData appends into that same list.
 * A non-null, mutable list must therefore be set before addData, and the caller notifies the list
 * after either call.
 */
package com.bralazo.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.model.detail.ProductItem;
import com.bralazo.view.UserShowListItemView;

import java.util.List;

public class UserShowListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ProductItem> mBuyerShows;

    public UserShowListAdapter(Context context) {
        mContext = context;

    }

    public void setData(List<ProductItem> buyerShow) {
        mBuyerShows = buyerShow;
    }

    public void addData(List<ProductItem> list) {
        mBuyerShows.addAll(list);
    }

    @Override
    public int getCount() {
        return mBuyerShows == null ? 0 : mBuyerShows.size();
    }

    @Override
    public Object getItem(int position) {
        // With no list this returns a boxed 0 rather than null.
        return mBuyerShows == null ? 0 : mBuyerShows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A new item view is created only when the list has none to recycle; either way it is
            // rebound to the entry at this position.
            convertView = new UserShowListItemView(mContext);
        }
        ((UserShowListItemView)convertView).bindView(mBuyerShows.get(position));
        return convertView;
    }

}
