/*
 * Inflates a layout with two QuickContainer rows and assigns them row numbers 0 (top) and 1
 * (bottom); all setup happens in the constructor.
 */
package com.bralazo.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bralazo.quickentry.QuickContainer;
import com.millionaire.happybuy.R;

public class Shortcut extends LinearLayout {
    private QuickContainer topContainer;
    private QuickContainer bottomContainer;

    public Shortcut(Context context) {
        this(context, null);
    }

    public Shortcut(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Shortcut(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_shortcut, this);

        topContainer = (QuickContainer) findViewById(R.id.quick_container);
        topContainer.setRow(0);

        bottomContainer = (QuickContainer) findViewById(R.id.quick1_container);
        bottomContainer.setRow(1);
    }
}
