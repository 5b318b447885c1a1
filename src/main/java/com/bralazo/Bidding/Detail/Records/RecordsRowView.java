/*
 * Draws one row of five slots from a layout. bindItem rebuilds one slot per call. It creates a
 * fresh item view and, when the record equals the winning number, uses the winning layout instead.
 * It clears the slot and adds the new view. The two inner item classes differ only in the layout
 * they inflate. Each hides itself when the record is empty or the text "null", so a short last row
 * leaves its trailing slots collapsed.
 */
package com.bralazo.Bidding.Detail.Records;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;

public class RecordsRowView extends LinearLayout {
    /**
     * Slot containers for item indexes 0 to 4 in bindItem, in order.
     */
    private LinearLayout item1;
    private LinearLayout item2;
    private LinearLayout item3;
    private LinearLayout item4;
    private LinearLayout item5;

    public RecordsRowView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.bidding_my_records_view_layout, this);

        item1 = (LinearLayout) findViewById(R.id.item_1_1);
        item2 = (LinearLayout) findViewById(R.id.item_1_2);
        item3 = (LinearLayout) findViewById(R.id.item_1_3);
        item4 = (LinearLayout) findViewById(R.id.item_1_4);
        item5 = (LinearLayout) findViewById(R.id.item_1_5);
    }

    public void bindItem(int itemIndex, String record, String winningNumber) {
        LinearLayout itemView = new RecordItemView(getContext(), record);
        // TextUtils.equals treats two nulls as equal, so a null record with a null winning number
        // picks WinItemView, which then hides itself because the record is empty.
        if (TextUtils.equals(record, winningNumber)) {
            itemView = new WinItemView(getContext(), record);
        }
        // An index outside 0 to 4 matches no case, and the new view is dropped.
        switch (itemIndex) {
            case 0:
                // Clearing first keeps exactly one child per slot when a recycled row is bound
                // again.
                item1.removeAllViews();
                item1.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
            case 1:
                item2.removeAllViews();
                item2.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
            case 2:
                item3.removeAllViews();
                item3.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
            case 3:
                item4.removeAllViews();
                item4.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
            case 4:
                item5.removeAllViews();
                item5.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
        }
    }

    /**
     * One slot's content; set to GONE for an empty record, so an unused slot takes no space.
     */
    public class RecordItemView extends LinearLayout {
        public RecordItemView(Context context, String record) {
            super(context);
            inflateView(context);
            setNumber(record);
        }

        private void inflateView(Context context) {
            View.inflate(context, R.layout.bidding_records_view_item_layout, this);
        }

        public void setNumber(String record) {
            TextView numView = (TextView) findViewById(R.id.num);
            // The literal text "null" counts as empty, which covers values turned into text with
            // String.valueOf on a null reference.
            if (TextUtils.isEmpty(record) || TextUtils.equals("null", record)) {
                numView.setText(null);
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                // Record is shown after a ￥ sign, e.g. "25" becomes "￥25".
                numView.setText(String.format("￥%s", record));
            }
        }
    }

    /**
     * Same behaviour as RecordItemView but inflates the winning-record layout.
     */
    public class WinItemView extends LinearLayout {
        public WinItemView(Context context, String record) {
            super(context);
            inflateView(context);
            setNumber(record);
        }

        private void inflateView(Context context) {
            View.inflate(context, R.layout.bidding_records_win_view_item_layout, this);
        }

        public void setNumber(String record) {
            TextView numView = (TextView) findViewById(R.id.num);
            if (TextUtils.isEmpty(record) || TextUtils.equals("null", record)) {
                numView.setText(null);
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                numView.setText(String.format("￥%s", record));
            }
        }
    }
}
