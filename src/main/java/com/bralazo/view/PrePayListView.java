package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.PurchaseRecord;
import com.bralazo.util.DensityUtils;
import com.millionaire.happybuy.R;

import java.util.List;

/**
 * The goods about to be paid for, one row each: the goods name and what it costs.
 */
public class PrePayListView extends LinearLayout {

    public PrePayListView(Context context) {
        this(context, null);
    }

    public PrePayListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the rows. A record's quantity is its price in yuan.
     */
    public void bindData(List<PurchaseRecord> records) {
        removeAllViews();
        int padding = DensityUtils.dpToPx(8);
        for (PurchaseRecord record : records) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setPadding(padding, padding, padding, padding);
            TextView name = new TextView(getContext());
            name.setText(record.lite.name);
            name.setTextColor(getResources().getColor(R.color.text_black_color));
            name.setSingleLine(true);
            row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView price = new TextView(getContext());
            price.setText(String.format("￥%s", record.quantity));
            price.setTextColor(getResources().getColor(R.color.text_gray_color));
            price.setGravity(Gravity.RIGHT);
            row.addView(price, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
