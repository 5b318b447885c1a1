/*
 * Shows the main goods list with five sort tabs, each backed by its own ShopCategory holding page
 * state and items. createView builds the title bar, a header view with tabs and a floating copy of
 * those tabs, then starts loading. Loads go through one AsyncTask at a time, and results are drawn
 * only if their category is still selected. Scroll tracking derives a pixel offset that triggers
 * next-page loads and shows the floating tab bar once the header's tabs scroll off, while a
 * two-minute cache window, cleared by ReloadObservable, decides whether onPageStart reloads.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.category.categorynew.CategoryNewActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.ReloadObservable;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.TitleBar;
import com.bralazo.view.adapter.LuckyShopAdapter;
import com.bralazo.view.topviews.LuckyListTopView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LuckyListFragment extends BaseFragment implements TabSelectView.OnItemSelectListener, Observer {
    private PullToRefreshListView listView;
    private LuckyShopAdapter adapter;
    /**
     * Five categories created in initCategories and indexed by selectedIndex; onCreate must run
     * before createView, since refreshAdapter and loadData index into this array.
     */
    private ShopCategory[] categories;
    private int selectedIndex;
    private boolean loading;
    private ListFootView footView;
    int lastScrollY;
    private LuckyListTopView topView;
    private int topHeight = 0;
    private TabSelectView tabSelectView;
    private int tabHeight = 0;
    private ExceptionView exceptionView;
    private int headerHeight = 0;
    private int itemHeight = 0;
    /**
     * Set by onSelect so that the next first-page result scrolls the list to put the first item
     * under the floating tab bar; cleared once that result is shown.
     */
    private boolean scrollToTabOnLoad = false;

    public LuckyListFragment(Activity context) {
        super(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCategories();
        Logger.debug("LuckyListFragment", "onCreate LuckyListFragment......");
    }

    @Nullable
    @Override
    public View createView(Context inflater) {
        rootView = View.inflate(inflater, R.layout.fragment_lucky_list, null);
        tabHeight = getResources().getDimensionPixelOffset(R.dimen.lucky_top_tab_height);
        //adapter的初始化
        refreshAdapter();
        // The adapter from refreshAdapter must exist before initTitleBar, which hands it to the
        // list view; topView and tabSelectView must exist before the select calls below.
        initTitleBar();
        initTabBar();
        // Registered here and removed in onDestroy; a ReloadObservable notification makes the
        // cache count as stale.
        ObservableRegistry.getInstance().get(ReloadObservable.class).addObserver(this);
        topView.setSelect(selectedIndex);
        tabSelectView.select(selectedIndex);
        loadData(false);
        return rootView;
    }

    /**
     * Selects the category whose type equals code; a code matching no category leaves the
     * selection unchanged.
     */
    public void selectByCode(int code) {
        // May be called before onCreate, so the categories are built here on demand.
        if (categories == null) {
            initCategories();
        }
        int type = categories[selectedIndex].type;

        if (type == code) {
            return;
        }

        // find category by code
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].type == code) {
                // Before the view exists only the index is stored; createView later applies it to
                // both tab bars and loads that category.
                if (topView == null) {
                    selectedIndex = i;
                } else {
                    onSelect(i);
                }
                break;
            }
        }
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_app_name).setLeftVisible(View.VISIBLE).setRightVisible(View
                .VISIBLE).setRightImageVisible(View.VISIBLE);
        ImageLoader.loadImageWithRes(getContext(), titleBar.getRightImage(), ThemeManager.getInstance()
                .getTheme().getMainTitleCategoryIcon(),
                R.drawable.ic_catalogue);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandUtil.executeCommand(LuckyListFragment.this.getContext(), "1");
                EventReporter.reportMainShareBtnClick(getContext());
            }
        });
        ImageLoader.loadImageWithRes(getContext(), titleBar.getLeftImage(),
                ThemeManager.getInstance().getTheme().getNoticeIcon(),
                R.drawable.icon_notice_default);
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.launch(getContext(), CategoryNewActivity.class);
                EventReporter.reportCategoryClick(getContext());
            }
        });
        // HeaderView
        topView = new LuckyListTopView(getContext());
        topView.setOnItemSelectListener(this);

        // PullToRefreshListView
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
        ListView inner = (ListView) listView.getRefreshableView();
        inner.addHeaderView(topView);
        // footerView
        footView = new ListFootView(getContext());
        footView.hide();
        inner.addFooterView(footView);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads page one and refreshes the header's timer; pull-up asks for
                // more without resetting the page counter.
                loadData(false);
                topView.refreshTimer();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.debug("LuckyListFragment", "onScrollStateChanged: " + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Heights are sampled lazily because views have no size until laid out; until both
                // are known no offset is computed. The third on-screen child's height stands in
                // for every item's height.
                if (headerHeight == 0) {
                    headerHeight = topView.getHeight();
                }
                if (itemHeight == 0 && totalItemCount > 2) {
                    View child = view.getChildAt(2);
                    if (child != null) {
                        itemHeight = child.getHeight();
                    }
                }
                if (headerHeight == 0 || itemHeight == 0) {
                    return;
                }

                View firstChild = view.getChildAt(0);
                int top = 0;
                if (firstChild != null) {
                    top = firstChild.getTop();
                } else {
                    return;
                }

                int scrolled;
                // With position 0 or 1 first, the offset is just how far the first child has moved
                // up. Past them it is header height plus item heights, e.g. header 600, item 200,
                // first position 4 with top -50: 600 + 50 + 2 * 200 = 1050 px.
                if (firstVisibleItem <= 1) {
                    // 说明header view可见
                    scrolled = -top;
                } else {
                    // header view已经不可见，需要计算
                    scrolled = headerHeight - top + (firstVisibleItem - 2) * itemHeight;
                }
                onListScrolled(scrolled, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        exceptionView = (ExceptionView) rootView.findViewById(R.id.emptyView);
        exceptionView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {
                exceptionView.setMessage(R.string.happy_buy_goods_empty);
                exceptionView.setButtonText(R.string.happy_buy_reload_quickly);
                exceptionView.setImageView(R.drawable.transaction_empty_icon);
            }

            @Override
            public void onReloadClick() {
                loadData(false);
            }

            @Override
            public void onEmptyClick() {
                loadData(false);
            }
        });
        listView.setEmptyView(exceptionView);
    }

    @Override
    public void onSelect(int index) {
        // event report
        Context context = getContext();
        if (context != null) {
            EventReporter.reportMainGoodsListShow(context, String.valueOf(categories[index].type));
        }

        // 避免多次点击同一个tab不刷新
        if (selectedIndex == index) {
            return;
        }
        // Both tab bars are kept on the same index, and the load starts at page zero of the new
        // category.
        scrollToTabOnLoad = true;
        selectedIndex = index;
        topView.setSelect(index);
        tabSelectView.select(index);
        loadData(false);
        updateFooter();
    }

    @Override
    public void onClick(int index) {
        // event report
        Context context = getContext();
        if (context != null) {
            EventReporter.reportMainGoodsListClick(context, String.valueOf(categories[index].type));
        }
    }

    private void updateFooter() {
        // 上拉加载更多
        ShopCategory category = categories[selectedIndex];
        // The footer shows only when the item count equals pageCount, e.g. pageCount 20 with 20
        // items; fewer items or a zero pageCount hides it.
        if (category.items.size() == category.pageCount && category.pageCount != 0) {
            footView.show();
        } else {
            footView.hide();
        }
    }

    private void initTabBar() {
        tabSelectView = (TabSelectView) rootView.findViewById(R.id.float_tab_bar_view);
        tabSelectView.initItemWithThemeColor(new int[]{R.string.happy_buy_btn_hot,
                        R.string.happy_buy_btn_new, R.string.happy_buy_btn_fast,
                        R.string.happy_buy_btn_expensive, R.string.happy_buy_btn_easy},
                R.dimen.normal_content_size_level_5, R.dimen.normal_content_size_level_6);
        tabSelectView.setOnItemSelectListener(this);
        tabSelectView.setDividerVisibility(View.VISIBLE);
        // The floating copy starts hidden; onListScrolled shows it once the header's own tabs
        // scroll away.
        tabSelectView.setVisibility(View.GONE);

    }

    private void onListScrolled(int scrolled, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {

        // Only moves that change the offset matter; a larger offset than before means the content
        // moved up.
        if (lastScrollY != scrolled) {
            if (scrolled > lastScrollY) {
                // 上翻方向，处理加载更多
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
                    // 需要加载下一页
                    if (!loading) {
                        loading = true;
                        loadData(true);
                        Logger.debug("LuckyListFragment", "need load next page......");
                    } else {
                        return;
                    }
                }
            }
            lastScrollY = scrolled;
            if (topHeight == 0) {
                topHeight = topView.getHeight();
            }
            // The floating tab appears once the offset reaches header height minus tab height,
            // e.g. header 600 and tab 100 show it from offset 500; if the header is not taller
            // than the tab nothing changes.
            if (topHeight > tabHeight) {
                if (scrolled >= topHeight - tabHeight) {
                    if (tabSelectView != null && tabSelectView.getVisibility()
                            != View.VISIBLE) {
                        tabSelectView.setVisibility(View.VISIBLE);
                    }
                } else if (scrolled < topHeight - tabHeight) {
                    if (tabSelectView != null && tabSelectView.getVisibility()
                            != View.GONE) {
                        tabSelectView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void refreshAdapter() {
        // Points the adapter at the selected category's items and sort type, creating it on first
        // use; when called before initTitleBar the list view is still null, so no refresh is
        // completed.
        List<LotteryItem> list = categories[selectedIndex].items;
        if (adapter == null) {
            adapter = new LuckyShopAdapter(getContext(), list);
        }
        adapter.setOrder(categories[selectedIndex].type);
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        if (listView != null) {
            listView.onRefreshComplete();
        }

    }

    /**
     * 加载商品列表
     */
    private void loadData(boolean incrementalLoading) {
        // Cancelling the previous task means its onPostExecute does not run, so an older response
        // cannot overwrite a newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        final ShopCategory category = categories[selectedIndex];
        // 刷新第一页
        if (incrementalLoading == false) {
            category.page = 0; // reset page
        }
        loadTask = new LoadGoodsTask(category);
        loadTask.execute();
    }

    private LoadGoodsTask loadTask = null;
    private long lastLoadTime = 0;

    /**
     * 检查缓存是否有效
     */
    private boolean isCacheStale() {
        List<LotteryItem> list = categories[selectedIndex].items;
        if (list == null || list.isEmpty()) {
            return true;
        }
        // Items older than 2 * 60 * 1000 = 120000 ms, two minutes, count as stale; a null or empty
        // list is always stale.
        return System.currentTimeMillis() - lastLoadTime > 2 * 60 * 1000;
    }

    @Override
    public void onPageStart() {
        refreshIfStale();
    }

    /**
     * 惰性检查缓存并按需刷新
     */
    private void refreshIfStale() {
        // Reloads page one only when isVisible() returns false and the cache is stale, so with the
        // flag set true nothing is loaded here.
        if (!isVisible() && isCacheStale()) {
            loadData(false);
        }
    }

    /**
     * Loads one category off the UI thread and keeps the category it was built for, so a late
     * result can be matched against the current selection.
     */
    private class LoadGoodsTask extends AsyncTask<Integer, Void, List<LotteryItem>> {

        private ShopCategory category;
        private Context context;

        public LoadGoodsTask(ShopCategory category) {
            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            exceptionView.showLoading();
            // The context is captured on the UI thread before the background work uses it.
            context = getContext();
            loading = true;
        }

        @Override
        protected List<LotteryItem> doInBackground(Integer... params) {
            return fetchGoods(params);
        }

        protected List<LotteryItem> fetchGoods(Integer... params) {
            // With a saved session the request carries its credentials; otherwise it is sent with
            // null credentials.
            if (context != null) {
                Credentials credentials = UserManager.getSession(context);
                if (credentials != null) {
                    return ApiClient.getInstance().fetchList(credentials, category);
                }
            }
            return ApiClient.getInstance().fetchList(null, category);
        }

        @Override
        protected void onPostExecute(List<LotteryItem> nameValuePairs) {
            showGoods(nameValuePairs);
        }

        protected void showGoods(List<LotteryItem> nameValuePairs) {
            loading = false;
            if (listView != null) {
                listView.onRefreshComplete();
            }
            // The display reads category.items rather than the returned list; with no items the
            // header's tab strip is hidden.
            if (category == null || category.items == null || category.items.isEmpty()) {
                // 没有数据的时候直接隐藏topview标签栏
                topView.hideTab();
            } else {
                // 当前显示的tab才显示数据
                if (categories[selectedIndex] == category) {
                    topView.showTab();
                    if (adapter == null) {
                        adapter = new LuckyShopAdapter(getContext(), category.items);
                    }
                    adapter.setOrder(category.type);
                    adapter.setData(category.items);
                    adapter.notifyDataSetChanged();
                }
            }
            updateFooter();
            // log event
            int count = category.items.size();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("__ct__", String.valueOf(count));
            StatsTracker.logEventWithParams(getContext(), "Main_List_Count", map);
            super.onPostExecute(nameValuePairs);
            //刷新某一页,不设定lastLoadTime
            if (category.page > 1) {
                return;
            }
            lastLoadTime = System.currentTimeMillis();
            if (scrollToTabOnLoad) {
                if (tabSelectView.getVisibility() == View.VISIBLE && listView != null) {
                    ListView inner = (ListView) listView.getRefreshableView();
                    // Places list position 2, the first position after the header area in the
                    // scroll math above, right below the floating tab bar.
                    inner.setSelectionFromTop(2, tabSelectView.getHeight());
                }
                scrollToTabOnLoad = false;
            }
        }
    }

    @Override
    public void onResume() {
        StatsTracker.startSession(this.getContext());
        Logger.debug("LuckyListFragment", "onResume LuckyListFragment......");
        super.onResume();
    }

    @Override
    public void onPause() {
        StatsTracker.endSession(this.getContext());
        Logger.debug("LuckyListFragment", "onPause LuckyListFragment......");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug("LuckyListFragment", "onStop LuckyListFragment......");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug("LuckyListFragment", "onDestroy LuckyListFragment......");
        // Unregisters from ReloadObservable so the registry no longer holds this page.
        ObservableRegistry.getInstance().get(ReloadObservable.class).deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ReloadObservable) {
            // Zeroing the time makes isCacheStale true on its next check for any non-empty list,
            // so the next refreshIfStale can reload.
            lastLoadTime = 0;
        }
    }

    private void initCategories() {
        // Five categories with types 1 to 5, in the same order as the five tab labels set in
        // initTabBar; selectByCode matches against these types.
        categories = new ShopCategory[5];
        categories[0] = new ShopCategory();
        categories[0].type = 1;
        categories[1] = new ShopCategory();
        categories[1].type = 2;
        categories[2] = new ShopCategory();
        categories[2].type = 3;
        categories[3] = new ShopCategory();
        categories[3].type = 4;
        categories[4] = new ShopCategory();
        categories[4].type = 5;
    }

    /**
     * Per-tab state: type identifies the tab for selectByCode, events and adapter order, page and
     * pageCount drive paging and the footer, and items holds what is shown.
     */
    public static class ShopCategory {
        public int type;
        public int page;
        public int pageCount;
        public List<LotteryItem> items = new ArrayList<LotteryItem>();

    }
}
