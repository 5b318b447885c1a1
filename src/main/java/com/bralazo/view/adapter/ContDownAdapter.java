/*
 * Shows LotteryItem entries as CountDownItemView rows created in code, with no layout inflation.
 * getView reuses a recycled view when it gets one and calls bindData with the item at that
 * position. setData replaces the list reference, so notifyDataSetChanged is needed afterwards to
 * redraw.
 */
package com.bralazo.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.model.LotteryItem;
import com.bralazo.view.CountDownItemView;

import java.util.List;

public class ContDownAdapter extends BaseAdapter {

    private Context mContext;
    private List<LotteryItem> dataArrayList;

	public ContDownAdapter(Context context, List<LotteryItem> dataArrayList) {
		super();
        mContext = context;
        this.dataArrayList = dataArrayList;
	}

    public void setData(List<LotteryItem> dataArrayList) {
        this.dataArrayList = dataArrayList;
    }

	@Override
	public int getCount() {
		return dataArrayList != null ? dataArrayList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return dataArrayList != null ? dataArrayList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		View layoutView = view;

		if (layoutView == null) {
			layoutView = new CountDownItemView(mContext);
			// The tag records the position at which the view was created; it is not updated when
			// the view is reused for another position.
			layoutView.setTag(position);
		}

		final LotteryItem itemData = dataArrayList.get(position);

		// The instanceof check guards the cast in case the list hands back a view of another type.
		if (layoutView instanceof CountDownItemView) {
			((CountDownItemView) layoutView).bindData(itemData);
		}

		return layoutView;
	}

}
