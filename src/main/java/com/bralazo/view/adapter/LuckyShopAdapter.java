/*
 * Lays out LotteryItem entries two per row in LuckyItemView rows, so list positions count rows,
 * not items. getCount halves the item count, rounding up. For row p, getView picks items 2p and
 * 2p+1 and passes null for a missing second item. The adapter holds its own copy of the list, and
 * setOrder stores a value passed to every row on its next bind. Rows are reported as disabled, so
 * the list itself does not treat them as selectable.
 */
package com.bralazo.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.model.LotteryItem;
import com.bralazo.view.LuckyItemView;

import java.util.ArrayList;
import java.util.List;

public class LuckyShopAdapter extends BaseAdapter {

    private Context mContext;
    private List<LotteryItem> dataArrayList;

    private int mCurrentOrder;

    public LuckyShopAdapter(Context context, List<LotteryItem> dataArrayList) {
        super();
        mContext = context;
        this.dataArrayList = new ArrayList<>();
        if (dataArrayList == null) {
            this.dataArrayList = new ArrayList<>(0);
        } else {
            // The list is copied, so the clear in setData never touches the caller's list.
            this.dataArrayList = new ArrayList<>(dataArrayList);
        }
    }

    public void setOrder(int order) {
        mCurrentOrder = order;
    }

    public void setData(List<LotteryItem> dataArrayList) {
        this.dataArrayList.clear();
        // Null or empty input leaves one blank LotteryItem, so the list shows one row that binds
        // the blank item and a null second item, rather than no rows.
        if (dataArrayList == null || dataArrayList.isEmpty()) {
            this.dataArrayList.add(new LotteryItem());
        } else {
            this.dataArrayList.addAll(dataArrayList);
        }

    }

    @Override
    public int getCount() {
        // Example: 5 items give ceil(2.5) = 3 rows, and 4 items give 2.
        return dataArrayList != null ? (int)Math.ceil(dataArrayList.size()/2f) : 0;
    }

    private int getDataSize() {
        return dataArrayList == null ? 0 : dataArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataArrayList != null ? dataArrayList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View layoutView = view;

        if (layoutView == null) {
            layoutView = new LuckyItemView(mContext);
            layoutView.setTag(position);
        }

        LotteryItem itemData = null;
        LotteryItem itemData2 = null;
        // Example: for row 2 of 5 items, index 4 exists but index 5 does not, so itemData2 stays
        // null.
        if (position * 2 < getDataSize()) {
            itemData = dataArrayList.get(position * 2);
        }
        if (position * 2 + 1 < getDataSize()) {
            itemData2 = dataArrayList.get(position * 2 + 1);
        }

        // position * 2 is passed as the index of the row's first item, along with the order set by
        // setOrder.
        if (layoutView instanceof LuckyItemView) {
            ((LuckyItemView) layoutView).bindData(itemData, itemData2, position * 2, mCurrentOrder);
        }

        return layoutView;
    }

}
