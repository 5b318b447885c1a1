/*
 * Turns a flat list of record strings into rows of five for a ListView. Each row is a
 * RecordsRowView, and the winning number goes to every slot so a matching record gets the winning
 * layout. setItems swaps the list reference, and the caller then calls notifyDataSetChanged.
 */
package com.bralazo.Bidding.Detail.Records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class RecordsAdapter extends BaseAdapter {
    private List<String> items;
    private Context context;
    private String winningNumber;

    public RecordsAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }

    public void setWinningNumber(String winningNumber) {
        this.winningNumber = winningNumber;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Each row shows five records
        int count = 0;
        if (items != null && !items.isEmpty()) {
            // Row count is the ceiling of size/5: 12 items give (11/5)+1 = 3 rows, and 10 items
            // give (9/5)+1 = 2.
            count = (items.size() - 1) / 5;
            count += 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null, which is how the unused slots of the last row are
        // filled.
        return items == null || items.isEmpty() || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = new RecordsRowView(context);
            view.setTag(position);
        }
        if (view instanceof RecordsRowView) {
            RecordsRowView itemView = (RecordsRowView) view;
            for (int i=0; i<5; ++i) {
                // Row p covers items 5p to 5p+4; e.g. row 2 reads items 10 to 14, and any missing
                // ones come back null and are hidden.
                String item = (String) getItem((position * 5) + i);
                itemView.bindItem(i, item, winningNumber);
            }
        }
        return view;
    }
}
