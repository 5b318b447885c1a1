/*
 * Contract for an indicator that follows a ViewPager's page changes, can be attached at a start
 * page, refreshed and moved to an item.
 */
package com.bralazo.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void notifyDataSetChanged();

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
