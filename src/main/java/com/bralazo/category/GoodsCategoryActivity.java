/*
 * Screen that lists goods in a pull-to-refresh list, with two tabs that open overlays for choosing
 * a category and a sort order. Pull gestures, the empty view's buttons and scrolling near the
 * bottom all call loadGoods, which replaces any running GoodsLoadTask. loadingMore is set when a
 * load starts and cleared when it ends, which stops the scroll listener from queuing another. The
 * scroll listener measures row sizes once, turns the list position into a pixel offset and passes
 * it to onListScrolled. A choice in either overlay stores the new category id or sort type and
 * then calls reloadGoods.
 */
package com.bralazo.category;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.bralazo.util.Logger;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.bralazo.view.adapter.LuckyShopAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class GoodsCategoryActivity extends Activity implements View.OnClickListener
        , CategorySelectView.OnCategorySelectListener, SortTypeSelectView.OnSortTypeListener {

    private static final String TAG = "GoodsCategoryActivity";

    private PullToRefreshListView listView;
    private LuckyShopAdapter adapter;
    private GoodsLoadTask loadTask;
    private ExceptionView emptyView;
    private View tabCategory;
    private View tabSort;
    private FrameLayout popupContainer;
    private CategorySelectView categoryPopup;
    private SortTypeSelectView sortPopup;

    /**
     * The last pixel offset passed to onListScrolled, used to tell scrolling down from scrolling
     * up.
     */
    int lastScrollTop;
    /**
     * Pixel distance from child 0 to child 2 at the top of the list; 0 means it has not been
     * measured yet.
     */
    private int firstItemOffset = 0;
    /**
     * Height of a regular row, taken from child 2; 0 means it has not been measured yet.
     */
    private int itemHeight = 0;

    /**
     * True while a load is running; it blocks further loads triggered by scrolling.
     */
    private boolean loadingMore;
    private ListFootView footView;

    // Current category selection.
    private long categoryId = 0;
    // Current sort type selection.
    private long sortType = 1;

    /* current data set */
    public List<LotteryItem> goodsList = new ArrayList<LotteryItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_goods_list_activity);
        // Initial views.
        initViews();
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        tabCategory = findViewById(R.id.tab_category);
        tabCategory.setOnClickListener(this);
        tabSort = findViewById(R.id.tab_sort);
        tabSort.setOnClickListener(this);
        popupContainer = (FrameLayout) findViewById(R.id.listFrame);

        footView = new ListFootView(this);
        // The footer starts hidden.
        footView.hide();
        ((ListView) listView.getRefreshableView()).addFooterView(footView);

        adapter = new LuckyShopAdapter(this, goodsList);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGoods(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGoods(true);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                        Logger.debug("GoodsCategoryActivity", "onScrollStateChanged: " + i);
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int first, int visible, int count) {
                        // Measured once the list has at least three children; the offset formula
                        // below treats every later row as having this height.
                        if (itemHeight == 0 && count > 2) {
                            View item = absListView.getChildAt(2);
                            if (item != null) {
                                itemHeight = item.getHeight();
                            }
                        }
                        // The first item offset is measured once, at the top of the list, as the
                        // distance from child 0 to the third child.
                        if (firstItemOffset == 0 && first == 0 && count > 2) {
                            View item0 = absListView.getChildAt(0);
                            View item2 = absListView.getChildAt(2);
                            if (item0 != null && item2 != null) {
                                firstItemOffset = item2.getTop() - item0.getTop();
                            }
                        }
                        // Until both sizes are known no offset can be computed, so scroll events
                        // are ignored.
                        if (firstItemOffset == 0 || itemHeight == 0)
                            return;
                        View view = absListView.getChildAt(0);
                        if (view != null) {
                            int scrolled = 0;
                            int top = view.getTop();
                            // For the first two positions, the offset is just how far child 0 has
                            // moved above the top. Further down, it adds the measured span of the
                            // first two rows and one itemHeight for each row beyond them. For
                            // example, firstItemOffset 300, itemHeight 200, first 4 and top -50
                            // give 350 + 400 = 750.
                            if (first <= 1) {
                                scrolled = -top;
                            } else {
                                scrolled = (firstItemOffset - top) + (first - 2) * itemHeight;
                            }
                            onListScrolled(scrolled, first, visible, count);
                        }
                    }
                }
        );

        emptyView = (ExceptionView) findViewById(R.id.emptyView);
        // Both the reload button and a tap on the empty view start a fresh load.
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_goods_empty);
                emptyView.setButtonText(R.string.happy_buy_reload_quickly);
                emptyView.setImageView(R.drawable.transaction_empty_icon);
            }

            @Override
            public void onReloadClick() {
                loadGoods(false);
            }

            @Override
            public void onEmptyClick() {
                loadGoods(false);
            }
        });
        // The empty view is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(emptyView);
    }

    private void onListScrolled(int scrolled, int first, int visible, int count) {
        /**
         * 1. 避免重复回调
         * 2. 判断是否滚动到底部
         */
        if (lastScrollTop != scrolled) {
            if (scrolled > lastScrollTop) {
                // scrolled down.
                if (first + visible >= count - 2) {
                    if (loadingMore) return;
                    loadingMore = true;
                    loadGoods(true);
                    Logger.debug(TAG, "need load next page......");
                }
            }
            // Updated on every change in either direction, so the next call compares against the
            // latest offset.
            lastScrollTop = scrolled;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tabCategory) {
            toggleCategoryPopup();
        } else if (v == tabSort) {
            toggleSortPopup();
        }
    }

    private void toggleCategoryPopup() {
        // The first tap creates the overlay and adds it to the list frame, where it starts
        // visible. Later taps only toggle its visibility, so the overlay and its loaded categories
        // are kept.
        if (categoryPopup == null) {
            categoryPopup = new CategorySelectView(this);
            categoryPopup.setOnCategorySelectCallback(this);
            popupContainer.addView(categoryPopup);
        } else {
            if (categoryPopup.getVisibility() == View.VISIBLE) {
                categoryPopup.setVisibility(View.GONE);
            } else {
                categoryPopup.setVisibility(View.VISIBLE);
            }
        }
    }

    private void toggleSortPopup() {
        // Same pattern as the category overlay: create it once, then toggle its visibility.
        if (sortPopup == null) {
            sortPopup = new SortTypeSelectView(this);
            sortPopup.setOnSortTypeCallback(this);
            popupContainer.addView(sortPopup);
        } else {
            if (sortPopup.getVisibility() == View.VISIBLE) {
                sortPopup.setVisibility(View.GONE);
            } else {
                sortPopup.setVisibility(View.VISIBLE);
            }
        }
    }

    private class GoodsLoadTask extends AsyncTask<Integer, Void, List<LotteryItem>> {

        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work: shows the empty view's loading
            // state and marks a load as in progress.
            emptyView.showLoading();
            loadingMore = true;
        }

        @Override
        protected List<LotteryItem> doInBackground(Integer... idx) {
            return fetchGoods(idx);
        }

        protected List<LotteryItem> fetchGoods(Integer... startIndex) {
            if (context != null) {
                UserManager.getSession(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<LotteryItem> goodsList) {
            onGoodsLoaded(goodsList);
        }

        protected void onGoodsLoaded(List<LotteryItem> goodsList) {
            // Clears the scroll guard and ends the pull-to-refresh animation so that another load
            // can start.
            loadingMore = false;
            if (listView != null) {
                listView.onRefreshComplete();
            }
            emptyView.showException();
        }
    }

    private void loadGoods(boolean loadMore) {
        // Only one load runs at a time. The previous task is cancelled, which also keeps its
        // onPostExecute from running.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new GoodsLoadTask();
        loadTask.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a pending task from calling back into the views of a finished
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }


    @Override
    public void onSelected(int type) {
        // The choice is stored before reloadGoods runs, so the reload sees the new value.
        sortType = type;
        reloadGoods();
        Logger.debugFormat(TAG, "onSortTypeSelected: %s", type);
    }


    @Override
    public void onCategorySelect(CategoryItem item) {
        // The "all" cell gives -1, and a blank padding cell gives 0, the same value as the initial
        // categoryId.
        categoryId = item.id;
        reloadGoods();
        Logger.debug(TAG, item.name);
    }

    private void reloadGoods() {
    }

}
