/*
 * Feeds a list view with receiver entries drawn by ReceiverInfoItemView, and in mode 2 also tracks
 * one selected entry that the user picks by tapping a row. The adapter keeps its own copy of the
 * items; setItems replaces it and re-runs ensureSelection so the pick survives reloads by id. Rows
 * show selection state only in mode 2; in other modes taps change nothing.
 */
package com.bralazo.user.address;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReceiverInfoAdapter extends BaseAdapter {
    private Context context;
    private int mode;
    private List<ReceiverInfo> items = new ArrayList<>();
    /**
     * Compared by id, not reference, so a reloaded list can still match it.
     */
    private ReceiverInfo selected;
    private ReceiverInfoItemView.EditListener listener;

    public ReceiverInfoAdapter(Context context, int mode, ReceiverInfoItemView.EditListener listener) {
        this.context = context;
        this.mode = mode;
        this.listener = listener;
    }

    public void setItems(List<ReceiverInfo> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
            ensureSelection();
        }
        notifyDataSetChanged();
    }

    public ReceiverInfo getSelected() {
        return selected;
    }

    public void selectById(long selectedId) {
        // -1 means no request; an id already selected or absent from items leaves the pick and
        // skips the redraw.
        if (selectedId == -1 || (selected != null && selected.id == selectedId)) {
            return;
        }
        for (ReceiverInfo receiverInfo : items) {
            if (receiverInfo.id == selectedId) {
                selected = receiverInfo;
                notifyDataSetChanged();
                return;
            }
        }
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
        // Row positions double as ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final ReceiverInfoItemView itemView = new ReceiverInfoItemView(context);
            // Attached once per created view and reads the tag, so a recycled row selects the
            // entry it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mode == 2) {
                        selected = (ReceiverInfo) itemView.getTag();
                        notifyDataSetChanged();
                    }
                }
            });
            itemView.setEditListener(listener);
            convertView = itemView;
        }

        ReceiverInfo receiverInfo = (ReceiverInfo) items.get(position);
        convertView.setTag(receiverInfo);

        boolean enableSelection = mode == 2;
        // Matching by id lets a row show as selected even after items were replaced with new
        // objects.
        boolean isSelected = mode == 2 && selected != null && receiverInfo.id == selected.id;
        ((ReceiverInfoItemView) convertView).bind(receiverInfo,
                receiverInfo.isDefault(),
                enableSelection,
                isSelected);

        return convertView;
    }

    /**
     * Keeps the current pick, else the first default entry, else the first item. Matching by id
     * swaps in the new list's object; if the id is gone, the pick falls back the same way.
     */
    public void ensureSelection() {
        // Outside mode 2 there is no selection at all.
        if (mode != 2) {
            selected = null;
            return;
        }

        if (selected != null) {
            ReceiverInfo kept = null;
            for (ReceiverInfo info : items) {
                // Example: selected id 7 and new items [3, 7] pick the new object with id 7; items
                // [3 (default), 5] fall back to 3.
                if (info.id == selected.id) {
                    kept = info;
                    break;
                }
            }
            selected = kept;
        }

        if (selected == null) {
            for (ReceiverInfo info : items) {
                if (info.isDefault()) {
                    selected = info;
                    break;
                }
            }
        }

        if (selected == null && !items.isEmpty()) {
            selected = items.get(0);
        }
    }
}
