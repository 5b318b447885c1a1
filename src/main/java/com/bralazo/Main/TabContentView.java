/*
 * The page key returned by instantiateItem is the view itself, so isViewFromObject is an identity
 * check and destroyItem just detaches the view; a null list yields no pages.
 */
package com.bralazo.Main;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager whose pages are the getView() views of the BaseFragment list, not fragment transactions.
 */
public class TabContentView extends ViewPager {

    private List<BaseFragment> viewHolders = new ArrayList<BaseFragment>();

    public TabContentView(Context context) {
        this(context, null);
    }

    public TabContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps up to 5 pages on each side of the current one attached, so tab switches rarely
        // detach a view.
        setOffscreenPageLimit(5);
        setAdapter(new ViewHolderAdapter());
    }

    public void setViewHolders(List<BaseFragment> viewHolders) {
        this.viewHolders = viewHolders;
        // The default getItemPosition reports positions unchanged, so pages already created keep
        // their views after a new list is set.
        getAdapter().notifyDataSetChanged();
    }

    private class ViewHolderAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewHolders == null ? 0 : viewHolders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (viewHolders != null) {
                view = viewHolders.get(position).getView();
                // The same view object returns on every instantiation, so removing it first keeps
                // it from being added to this container twice.
                container.removeView(view);
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
