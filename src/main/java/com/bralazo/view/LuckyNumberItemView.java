/*
 * Inflates a row layout with text views for a purchase time, a count and number details. The one-
 * and two-argument constructors chain to the three-argument one, so setupView runs once per
 * instance.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;

public class LuckyNumberItemView extends LinearLayout {
	private TextView mBuyTimeView;
	private TextView mBuyCountView;
	private TextView mNumberDetailView;

	public LuckyNumberItemView(Context context) {
		this(context, null);
	}
	
	public LuckyNumberItemView(Context context,
			AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LuckyNumberItemView(Context context,
			AttributeSet attrs, int style) {
		super(context, attrs, style);
		setupView(context);
	}
	
	/**
	 * The three fields are looked up only here, so the ids must exist in lucky_number_item.
	 */
	private void setupView(Context context) {
		inflate(context,
				R.layout.lucky_number_item,
				this);
		mBuyTimeView = (TextView) findViewById(R.id.buy_time);
		mBuyCountView = (TextView) findViewById(R.id.buy_count);
		mNumberDetailView = (TextView) findViewById(R.id.number_detail);
	}
}
