package com.bralazo.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.model.detail.ProductItem;
import com.bralazo.user.MyShowHistoryView;
import com.bralazo.view.MyShowListItemView;

import java.util.List;

/**
 * Rows of the user's own show history; each row hands its clicks to the show item listener.
 */
public class MyShowListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ProductItem> mShows;
    private MyShowHistoryView.ShowItemListener mListener;

    public MyShowListAdapter(Context context, List<ProductItem> shows) {
        mContext = context;
        mShows = shows;
    }

    public void setData(List<ProductItem> shows) {
        mShows = shows;
    }

    public void setOnShowItemClickListener(MyShowHistoryView.ShowItemListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mShows == null ? 0 : mShows.size();
    }

    @Override
    public Object getItem(int position) {
        return mShows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new MyShowListItemView(mContext);
        }
        MyShowListItemView itemView = (MyShowListItemView) convertView;
        itemView.setOnItemClickListener(mListener);
        itemView.bindData(mShows.get(position));
        return convertView;
    }
}
