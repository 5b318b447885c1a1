/*
 * Shows the quick entries read from QuickEntryStore's cache as a horizontal strip of at most four
 * QuickItemViews, each a quarter of the strip's measured width. While attached it observes the
 * store, so each cache write calls update, which parses the cache and either binds the slice for
 * its row or hides the strip. bindEntries reuses existing children first, then pooled ones, and
 * only then creates new views; surplus children are reset and moved into the pool.
 */
package com.bralazo.quickentry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class QuickContainer extends HorizontalScrollView implements Observer {
	private LinearLayout itemLayout;
	/**
	 * Views removed by bindEntries and kept for reuse; each is reset before it is pooled.
	 */
	private List<QuickItemView> recycledItems = new ArrayList<QuickItemView>();
	private List<QuickEntry> entries = new ArrayList<QuickEntry>();
	/**
	 * A quarter of the last measured width; it is 0 until the first measure.
	 */
	private int itemWidth;
	/**
	 * Set through setRow; values other than 0 and 1 make update leave the strip untouched.
	 */
	private int row = 0;

	public QuickContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	public QuickContainer(Context context) {
		this(context, null);
	}

	public QuickContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void setupView(Context context) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		itemLayout = new LinearLayout(getContext());
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(itemLayout, lp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width is split into four even slots, so 1080 px gives 270 per item. Child widths are
		// changed in a posted runnable, after this measure pass, and only when the quarter
		// changes, so repeated equal measures do not trigger another layout.
		int width = getMeasuredWidth() / 4;
		if (width != itemWidth) {
			itemWidth = width;
			post(new Runnable() {

				@Override
				public void run() {
					final int count = itemLayout.getChildCount();
					for (int i = 0; i < count; i++) {
						View child = itemLayout.getChildAt(i);
						ViewGroup.LayoutParams lp = child.getLayoutParams();
						lp.width = itemWidth;
					}
					itemLayout.requestLayout();
				}
			});
		}
	}

	/**
	 * Example: with three children and five entries, size is 4, so children 0 to 2 are rebound and
	 * one more is taken from the pool or created; with six children and two entries, children 2 to
	 * 5 are reset, pooled and removed. A null list removes every child.
	 */
	public void bindEntries(List<QuickEntry> entries) {
		this.entries.clear();
		if (entries != null)
			this.entries.addAll(entries);
		int size;
		if (this.entries.size() > 4)
			size = 4;
		else
			size = this.entries.size();

		int childCount = itemLayout.getChildCount();
		for (int index = 0; index < size; index++) {
			QuickEntry entry = this.entries.get(index);
			if (index < childCount) {
				QuickItemView child = (QuickItemView) itemLayout.getChildAt(index);
				child.bind(entry);
			} else {
				if (recycledItems.size() > 0) {
					QuickItemView child = recycledItems.remove(0);
					child.bind(entry);
					itemLayout.addView(child, createItemParams());
				} else {
					QuickItemView child = new QuickItemView(getContext());
					child.bind(entry);
					itemLayout.addView(child, createItemParams());
				}
			}
		}

		if (childCount > size) {
			for (int index = size; index < childCount; index++) {
				QuickItemView child = (QuickItemView) itemLayout.getChildAt(index);
				child.reset();
				recycledItems.add(child);
			}
			itemLayout.removeViews(size, childCount - size);
		}
	}

	private LinearLayout.LayoutParams createItemParams() {
		// New children take the current itemWidth; if it is still 0, the runnable posted by the
		// first measure widens them.
		return new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Binds from the cache right away, because the observer only hears about later writes.
		update(null, null);
		QuickEntryStore.addObserver(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		QuickEntryStore.removeObserver(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void update(Observable observable, Object data) {
		List<QuickEntry> responses = QuickEntry.parseJsonList(QuickEntryStore
				.readCache(getContext()));
		// row 0 shows the first entries, row 1 the entries 4 to 7
		if (row == 0) {
			if (responses != null && responses.size() >= 2) {
				setVisibility(VISIBLE);
				bindEntries(responses);
			} else {
				setVisibility(GONE);
			}

		} else if (row == 1) {
			if (responses != null && responses.size() >= 8) {
				setVisibility(VISIBLE);
				bindEntries(responses.subList(4, 8));
			} else {
				setVisibility(GONE);
			}
		}
	}

	/**
	 * Takes effect at the next update, which happens on attach or after a cache write.
	 */
	public void setRow(int row) {
		this.row = row;
	}
}
