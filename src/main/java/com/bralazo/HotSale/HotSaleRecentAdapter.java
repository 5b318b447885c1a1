/*
 * Feeds a list of HotSaleItem records to a list view, one HotSaleRecentItemView per row. The list
 * is held by reference and can be swapped with setItems. A null or empty list reports zero rows.
 * getView reuses a recycled row view when one is given and binds it to the item at that position.
 */
package com.bralazo.HotSale;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.hotsale.HotSaleItem;

import java.util.List;

public class HotSaleRecentAdapter extends BaseAdapter {
    private List<HotSaleItem> items;
    private Context context;
    
    public HotSaleRecentAdapter(Context context, List<HotSaleItem> items) {
        this.items = items;
        this.context = context;
    }
    
    /**
     * This only replaces the reference, so callers must notify the adapter before the list
     * redraws.
     */
    public void setItems(List<HotSaleItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null && !items.isEmpty() ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null, which bind ignores, so the row keeps its previous
        // content.
        return items != null && !items.isEmpty() && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = new HotSaleRecentItemView(context);
            view.setTag(position);
        }
        HotSaleItem item = (HotSaleItem) getItem(position);
        if (view instanceof HotSaleRecentItemView) {
            ((HotSaleRecentItemView) view).bind(item);
        }
        return view;
    }

}
