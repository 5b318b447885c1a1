/*
 * Supplies BiddingRecord entries to a list as WinHistoryItemView rows. It reuses a recycled row
 * when the list passes one and rebinds the record for each position. setRecords only replaces the
 * list reference, so rows change once the list is told the data set changed.
 */
package com.bralazo.Bidding.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralazo.Bidding.model.BiddingRecord;

import java.util.List;

public class WinHistoryAdapter extends BaseAdapter {

	private List<BiddingRecord> records;
	private Context context;

	public WinHistoryAdapter(Context context) {
		this.context = context;
	}

	public void setRecords(List<BiddingRecord> records) {
		this.records = records;
	}

	@Override
	public int getCount() {
		return null == records ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new row is built only when no recycled view is given; a recycled row keeps its old tag
		// and is just rebound.
		if (null == convertView) {
			view = new WinHistoryItemView(context);
			view.setTag(Integer.valueOf(position));
		}

		Object object = getItem(position);
		BiddingRecord item = (BiddingRecord) object;
		if (view instanceof WinHistoryItemView) {
			((WinHistoryItemView) view).bindRecord(item);
		}

		return view;
	}

}
