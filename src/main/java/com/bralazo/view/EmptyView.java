/*
 * Placeholder that inflates empty_view_layout into itself and has no other behavior; every
 * constructor chains to the three-argument one, so the layout is inflated once.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.millionaire.happybuy.R;

public class EmptyView extends LinearLayout {

    
    public EmptyView(Context context) {
        this(context, null);
    }
    
    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.empty_view_layout, this);
    }

}
