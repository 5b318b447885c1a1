/*
 * Loops a banner carousel endlessly. A LoopPagerAdapter wraps the BannerPagerAdapter and, for more
 * than one banner, adds a trailing page showing a bitmap copy of page 0. Scrolling onto that page
 * makes the pager jump back to 0 without animation, and listeners see that page as 0. A
 * main-looper handler advances one banner every 5 seconds once scheduleAutoScroll runs. Callers
 * set the list, call initAdapter once the view has layout params, then refreshBanners, which binds
 * the adapters and starts auto-scroll.
 */
package com.bralazo.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.api.model.BannerItem;
import com.api.model.UserManager;
import com.bralazo.message.CommandUtil;
import com.bralazo.view.PageIndicator;
import com.millionaire.happybuy.R;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;

public class UnlimitSlidePager extends FrameLayout {

    private ViewPager viewPager;
    private PageIndicator indicator;
    /**
     * With n > 1 banners this reports n + 1 pages, the last being the snapshot page.
     */
    private LoopPagerAdapter wrapperAdapter = new LoopPagerAdapter();

    /**
     * These listeners get positions remapped so the snapshot page appears as page 0.
     */
    private List<OnPageChangeListener> pageListeners = new ArrayList<OnPageChangeListener>();
    /**
     * Reused as the trailing loop page; it is built in code rather than inflated.
     */
    private ImageView snapshotView;
    /**
     * Bitmap shown by snapshotView; each new snapshot replaces it and the old one is recycled.
     */
    private Bitmap snapshot;

    /**
     * -1 means no page selected yet; clicks treat it as 0, and autoScroll's increment turns it
     * into 0.
     */
    private int currentBannerIndex = -1;
    /**
     * Kept by reference from setBannerMessages, and BannerPagerAdapter is handed the same list.
     */
    private List<BannerItem> banners = new ArrayList<BannerItem>();
    private BannerPagerAdapter bannerAdapter;

    /**
     * Every schedule, cancel and check uses the same message code 65281, handled here on the main
     * thread.
     */
    private Handler autoScrollHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 65281) {
                autoScroll();
            }
        }
    };

    private View.OnClickListener bannerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (banners == null || banners.isEmpty()) {
                return;
            }

            if (currentBannerIndex < 0) {
                // banner最开始(页面第一次打开)
                currentBannerIndex = 0;
            }

            // Every banner image shares this listener, so the banner opened is the one at
            // currentBannerIndex, the last selected page.
            BannerItem bannerItem = banners.get(currentBannerIndex);
            CommandUtil.executeCommand(getContext(), bannerItem.cmd);

            // banner统计...
            EventReporter.reportBannerClick(getContext(), bannerItem.image);
            // A non-null session counts as logged in.
            boolean logined = UserManager.getSession(getContext()) != null;
            EventReporter.reportBannerExecute(getContext(), bannerItem.image, bannerItem.cmd, logined);

            // 统计点击Banner
            StatsTracker.logEvent(getContext(), "banner:" + bannerItem.cmd);

        }
    };

    public UnlimitSlidePager(Context context) {
        this(context, null);
    }

    public UnlimitSlidePager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnlimitSlidePager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_unlimit_slide_page, this);

        snapshotView = new ImageView(getContext());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Example: with 3 banners the count is 4, so selecting page 3 (the snapshot) is
                // reported as 0.
                if (wrapperAdapter.getCount() != 1 && position == wrapperAdapter.getCount() - 1) {
                    position = 0;
                }
                for (OnPageChangeListener listener : pageListeners) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPx) {
                // A single banner has no loop page, so scroll events pass straight through.
                if (wrapperAdapter.getCount() == 1) {
                    for (OnPageChangeListener listener : pageListeners) {
                        listener.onPageScrolled(position, positionOffset, positionOffsetPx);
                    }
                } else if (position == wrapperAdapter.getCount() - 2 && positionOffset > 0.99f) {
                    viewPager.setCurrentItem(0, false);
                } else if (position == wrapperAdapter.getCount() - 1) {
                    viewPager.setCurrentItem(0, false);
                } else {
                    for (OnPageChangeListener listener : pageListeners) {
                        listener.onPageScrolled(position, positionOffset, positionOffsetPx);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (OnPageChangeListener listener : pageListeners) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });

        // The casts require the layout's indicator to be a CirclePageIndicator; it gets the
        // selected-dot fill colour and right alignment.
        indicator = (PageIndicator) findViewById(R.id.indicator);
        ((CirclePageIndicator) indicator)
                .setFillColor(getResources().getColor(R.color.default_circle_indicator_fill_color_selected));
        ((CirclePageIndicator) indicator).setGravityRight(true);
    }

    /**
     * Example with 3 banners: moving from banner 2 to 0 scrolls forward to page 3, the snapshot,
     * instead of back over all pages, and onPageScrolled then jumps to 0.
     */
    public void setPage(int index, boolean smoothScroll) {
        if (index == 0) {
            // 第0页先滚到末尾的首页快照,再由onPageScrolled跳回第0页,实现循环滚动
            viewPager.setCurrentItem(wrapperAdapter.getCount() - 1, smoothScroll);
        } else {
            viewPager.setCurrentItem(index, smoothScroll);
        }
    }

    public void addPageListener(OnPageChangeListener listener) {
        pageListeners.add(listener);
    }

    /**
     * Needs initAdapter first, since setWrappedAdapter registers an observer on bannerAdapter;
     * each call sets the adapter on the pager again.
     */
    public void bindAdapter() {
        wrapperAdapter.setWrappedAdapter(bannerAdapter);
        viewPager.setAdapter(wrapperAdapter);
        indicator.setViewPager(viewPager);
    }

    /**
     * Needs layout params already set, since they are changed in place to a height of 134 dp. Each
     * call also adds another listener that tracks the selected banner.
     */
    public void initAdapter() {
        bannerAdapter = new BannerPagerAdapter(getContext());
        bannerAdapter.updateBanners(banners);
        ViewGroup.LayoutParams layoutParams1 = this.getLayoutParams();
        layoutParams1.height = DensityUtils.dpToPx(134);
        this.setLayoutParams(layoutParams1);
        addPageListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Positions arrive already remapped, so the snapshot page is stored as 0.
                currentBannerIndex = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @NonNull
    private void autoScroll() {
        // Like refreshBanners, this needs initAdapter to have run and a non-empty list.
        if (bannerAdapter == null || banners == null || banners.isEmpty()) {
            return;
        }
        int bannerSize = banners.size();
        // With one banner nothing advances and nothing is rescheduled, so the 5-second chain
        // stops.
        if (bannerSize > 1) {
            // Example: with 3 banners, index 2 becomes 3 and wraps to 0, and setPage(0) scrolls
            // forward through the snapshot page.
            currentBannerIndex++;
            if (currentBannerIndex >= bannerSize) {
                currentBannerIndex = 0;
            } else if (currentBannerIndex < 0) {
                currentBannerIndex = 0;
            }
            setPage(currentBannerIndex, true);
            BannerItem bannerItem = banners.get(currentBannerIndex);
            EventReporter.reportBannerShow(getContext(), bannerItem.image);
            // Each tick schedules the next, giving a 5-second chain until cancelAutoScroll.
            scheduleAutoScroll();
        }
    }

    @NonNull
    public void refreshBanners() {
        if (bannerAdapter == null || banners == null || banners.isEmpty()) {
            return;
        }
        // Rebuilds the image views, rebinds both adapters and restores the current index without
        // animation.
        bannerAdapter.updateBanners(banners);
        bindAdapter();
        bannerAdapter.notifyDataSetChanged();
        setPage(currentBannerIndex, false);
        scheduleAutoScroll();
    }

    public void scheduleAutoScroll() {
        // Removing first keeps at most one tick pending and restarts the 5-second countdown on
        // every call.
        if (autoScrollHandler.hasMessages(65281)) {
            autoScrollHandler.removeMessages(65281);
        }
        autoScrollHandler.sendEmptyMessageDelayed(65281, 5000L);
    }

    public void cancelAutoScroll() {
        autoScrollHandler.removeMessages(65281);
    }

    public boolean isBannerEmpty() {
        return banners.isEmpty();
    }

    /**
     * Only stores the list; refreshBanners must run before it is shown.
     */
    public void setBannerMessages(List<BannerItem> messages) {
        this.banners = messages;
    }

    /**
     * Only sets the index; the pager moves on the next refreshBanners or autoScroll.
     */
    public void setCurrentBanner(int mCurrentBanner) {
        this.currentBannerIndex = mCurrentBanner;
    }

    public int getCurrentBanner() {
        return currentBannerIndex;
    }

    private class BannerPagerAdapter extends PagerAdapter {
        /**
         * One ImageView per banner, and each view also serves as its page key.
         */
        private List<ImageView> views;
        private List<BannerItem> banners;

        public BannerPagerAdapter(Context context) {
        }

        /**
         * For a null or empty list the list is still stored, but the views stay as they were;
         * getCount then returns 0.
         */
        public void updateBanners(List<BannerItem> banners) {
            this.banners = banners;
            if (this.banners == null || this.banners.isEmpty()) {
                return;
            }
            if (views != null) {
                views.clear();
            }
            // Builds fresh views on each update, all sharing bannerClickListener and stretched
            // with FIT_XY.
            views = new ArrayList<ImageView>();
            for (int i = 0; i < this.banners.size(); i++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setOnClickListener(bannerClickListener);
                imageView.setScaleType(ScaleType.FIT_XY);
                views.add(imageView);
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return banners == null ? 0 : banners.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object arg0) {
            // Keeps the default POSITION_UNCHANGED, so notifyDataSetChanged does not recreate
            // pages already shown.
            return super.getItemPosition(arg0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The image is loaded again each time the page is instantiated.
            container.addView(views.get(position), 0);
            ImageLoader.loadImage(getContext(), views.get(position), banners.get(position).image);
            return views.get(position);
        }
    }

    public class LoopPagerAdapter extends PagerAdapter {
        private PagerAdapter wrappedAdapter;
        /**
         * Page 0's view, kept as the source for the snapshot page.
         */
        private View lastView;
        /**
         * Forwards the wrapped adapter's changes so the pager sees the new page count.
         */
        private DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();

                notifyDataSetChanged();
            }
        };

        /**
         * Moves the observer to the new adapter, so only the current one can notify.
         */
        public void setWrappedAdapter(PagerAdapter adapter) {
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterDataSetObserver(observer);
            }

            wrappedAdapter = adapter;
            wrappedAdapter.registerDataSetObserver(observer);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (wrappedAdapter == null) {
                return 0;
            }
            int count = wrappedAdapter.getCount();
            if (count == 1) {
                return 1;
            }
            return count + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Positions below the wrapped count belong to the wrapped adapter; the extra one is
            // the snapshot page.
            if (wrappedAdapter.getCount() == 1) {
                wrappedAdapter.destroyItem(container, position, object);
            } else {
                if (wrappedAdapter != null && position < wrappedAdapter.getCount()) {
                    wrappedAdapter.destroyItem(container, position, object);
                } else {
                    container.removeView(snapshotView);
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (wrappedAdapter.getCount() == 1) {
                return wrappedAdapter.instantiateItem(container, position);
            } else {
                if (wrappedAdapter != null && position < wrappedAdapter.getCount()) {
                    Object item = wrappedAdapter.instantiateItem(container, position);

                    // Remembers page 0 so the trailing page can copy it.
                    if (position == 0 && item instanceof View) {
                        lastView = (View) item;
                    }

                    return item;
                } else if (lastView != null) {
                    // The cache bitmap is copied with createBitmap so the snapshot does not depend
                    // on the view's cache, and the view's own cache setting is put back
                    // afterwards.
                    boolean drawEnable = lastView.isDrawingCacheEnabled();
                    lastView.setDrawingCacheEnabled(true);
                    try {
                        Bitmap cache = lastView.getDrawingCache();
                        if (cache != null) {
                            Bitmap old = snapshot;
                            snapshot = Bitmap.createBitmap(cache);
                            snapshotView.setImageBitmap(snapshot);
                            // The old bitmap is recycled only after the view shows the new one.
                            if (old != null) {
                                old.recycle();
                            }
                            // A view can have only one parent, so snapshotView is detached before
                            // being added here.
                            ViewParent parent = snapshotView.getParent();
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(snapshotView);
                            }
                            container.addView(snapshotView);
                            lastView.setDrawingCacheEnabled(drawEnable);
                        }
                    } catch (OutOfMemoryError e) {
                        // 如果出现OOM,忽略这些异常
                    }
                    // Returned even when no new bitmap was made, showing whatever image it last
                    // held.
                    return snapshotView;
                }
            }
            // Reached when page 0 has not been instantiated yet, so there is nothing to copy.
            return null;
        }
    }
}
