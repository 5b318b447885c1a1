/*
 * Draws a trend table of recent PK rounds: a header row followed by one row per round. Each data
 * row sets exactly one of its small, normal and large marks visible, based on the round's index.
 * updateTable rebuilds the whole table on each call, and createRow builds the header when given
 * null or a data row otherwise. When rule is 2, the normal column is hidden in the header and the
 * rows alike.
 */
package com.bralazo.pk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.Lottery;
import com.millionaire.happybuy.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PKTrendView extends LinearLayout {

    private LinearLayout tableContainer;

    /**
     * Created in setupView during construction and used by createRow for every row.
     */
    LayoutInflater inflater;

    /**
     * Pads terms to at least three digits: 7 becomes "007", while 1234 stays "1234".
     */
    DecimalFormat termFormat = new DecimalFormat("000");

    public PKTrendView(Context context) {
        this(context, null);
    }

    public PKTrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    private void setupView() {

        inflater = LayoutInflater.from(getContext());

        inflate(getContext(), R.layout.pk_view_trend_header, this);
        tableContainer = (LinearLayout) findViewById(R.id.pk_trend_table_container);
    }

    /**
     * 更新记录，最多显示 10 条
     */
    public void updateTable(int rule, List<Lottery> records) {
        // Rows are cleared first, so a null or empty list leaves the table empty, with no header.
        tableContainer.removeAllViews();

        if (records == null || records.isEmpty()) {
            return;
        }

        View headerRow = createRow(rule, null);
        tableContainer.addView(headerRow);

        List<Lottery> items = new ArrayList<Lottery>();
        // Keeps the first ten records in list order; for example, 15 records give rows only for
        // positions 0 to 9.
        if (records.size() > 10) {
            for (int i = 0; i < 10; i++) {
                items.add(records.get(i));
            }
        } else {
            items.addAll(records);
        }


        for (Lottery item : items) {
            View row = createRow(rule, item);
            tableContainer.addView(row);
        }
    }

    private View createRow(
            int rule, Lottery lottery) {
        View rowView;
        if (lottery == null) {
            // With a null parent, the root layout_* attributes of the row XML are not applied, and
            // addView then supplies default parameters.
            rowView = inflater.inflate(R.layout.pk_view_trend_header_item, null);
            TextView term = (TextView) rowView.findViewById(R.id.pk_table_item_term);
            TextView small = (TextView) rowView.findViewById(R.id.pk_table_item_small);
            TextView large = (TextView) rowView.findViewById(R.id.pk_table_item_large);
            TextView normal = (TextView) rowView.findViewById(R.id.pk_table_item_normal);
            View normalContainer = rowView.findViewById(R.id.pk_table_item_normal_container);

            // Hiding the normal column here, as the data rows do, keeps the header aligned with
            // them.
            if (rule == 2) {
                normalContainer.setVisibility(GONE);
            }

            term.setTextAppearance(getContext(), R.style.pk_trend_table_header_row);
            small.setTextAppearance(getContext(), R.style.pk_trend_table_header_row);
            normal.setTextAppearance(getContext(), R.style.pk_trend_table_header_row);
            large.setTextAppearance(getContext(), R.style.pk_trend_table_header_row);

            term.setText(R.string.happy_buy_pk_table_head_colume1);
            small.setText(R.string.happy_buy_pk_table_head_colume2);
            normal.setText(R.string.happy_buy_pk_table_head_colume3);
            large.setText(R.string.happy_buy_pk_table_head_colume4);

        } else {
            rowView = inflater.inflate(R.layout.pk_view_trend_row_item, null);

            final TextView term = (TextView) rowView
                    .findViewById(R.id.pk_table_item_term);
            String termText = termFormat.format(lottery.term);
            String format = getResources().getString(R.string.happy_buy_pk_table_first);
            String termLabel = String.format(format, termText);
            term.setText(termLabel);

            View small = rowView.findViewById(R.id.pk_table_item_small);
            View large = rowView.findViewById(R.id.pk_table_item_large);
            View normal = rowView.findViewById(R.id.pk_table_item_normal);
            View normalContainer = rowView.findViewById(R.id.pk_table_item_normal_container);

            if (rule == 2) {
                normalContainer.setVisibility(GONE);
            }

            // Index 0 marks small, index rule - 1 marks large, and any other index marks normal.
            // With rule 3, index 0 is small, 1 is normal and 2 is large. Index 0 is tested first,
            // so with rule 1 it still shows small.
            if (lottery.index == 0) {
                // INVISIBLE rather than GONE keeps each unmarked cell's space, so every mark stays
                // under its header column.
                small.setVisibility(View.VISIBLE);
                large.setVisibility(View.INVISIBLE);
                normal.setVisibility(View.INVISIBLE);

            } else if (lottery.index == rule - 1) {
                small.setVisibility(View.INVISIBLE);
                large.setVisibility(View.VISIBLE);
                normal.setVisibility(View.INVISIBLE);
            } else {
                small.setVisibility(View.INVISIBLE);
                large.setVisibility(View.INVISIBLE);
                normal.setVisibility(View.VISIBLE);
            }

        }

        // The row is returned unattached; updateTable adds it to the container.
        return rowView;
    }

}
