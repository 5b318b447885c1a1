package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.util.DensityUtils;
import com.millionaire.happybuy.R;

/**
 * List footer that tells the user every record has been loaded. hide() collapses its text, so the
 * footer can stay added to the list while it is not wanted.
 */
public class ListFootView extends LinearLayout {

    private TextView textView;

    public ListFootView(Context context) {
        this(context, null);
    }

    public ListFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setText("All loaded");
        textView.setTextColor(getResources().getColor(R.color.text_gray_color));
        textView.setGravity(Gravity.CENTER);
        int padding = DensityUtils.dpToPx(12);
        textView.setPadding(0, padding, 0, padding);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        textView.setVisibility(VISIBLE);
    }

    public void hide() {
        textView.setVisibility(GONE);
    }
}
