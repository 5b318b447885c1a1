/*
 * Shows a paged, pull-to-refresh list of one user's shows (ProductItem timeline), with an
 * ExceptionView for loading, empty and error states. setTargetUserId starts the first load.
 * Pull-down and the reload button restart from cursor 0, and pull-up continues from nextCursor.
 * Each load cancels the running ShowListLoadTask and fetches through ShowDataManager.getTimeline
 * in the background. It then replaces or appends to dataList and advances nextCursor to the last
 * item's verifiedAt.
 */
package com.bralazo.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.api.cache.LongStore;
import com.api.model.UserManager;
import com.api.model.detail.ProductItem;
import com.api.net.ApiClient;
import com.api.net.ApiService;
import com.api.net.ShowDataManager;
import com.bralazo.MainActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.NetworkUtils;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.adapter.UserShowListAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class LuckyShowListView extends LinearLayout {

    private View contentView;
    private PullToRefreshListView listView;
    private ExceptionView emptyView;
    private UserShowListAdapter adapter;
    private List<ProductItem> dataList;
    private ShowListLoadTask loadTask = null;
    private ApiClient.PageListener noopCallback = new ApiClient.PageListener() {

        @Override
        public void onPageLoaded(int size, int count, int total) {
        }
    };
    private long targetUserId;
    /**
     * Read each time the empty view is set up. The value 2 selects the cannot-show message with no
     * button. Any other value selects the list-empty message with a button that opens
     * MainActivity.
     */
    private int activeCode;
    /**
     * Holds the verifiedAt of the last loaded item; 0 means load from the first page.
     */
    private long nextCursor = 0L;

    public LuckyShowListView(Context context) {
        super(context);
        initView(context);
    }

    public LuckyShowListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LuckyShowListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        contentView = View.inflate(context, R.layout.all_user_show_list_view, this);
        initList();
    }

    public void setActiveCode(int code) {
        activeCode = code;
    }

    private void initList() {
        listView = (PullToRefreshListView) contentView.findViewById(R.id.list_view);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> currentRefreshBase) {
                loadShows(0L);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> currentRefreshBase) {
                // If nothing has loaded yet, nextCursor is still 0 and pull-up behaves like a
                // fresh load.
                long cursor = nextCursor;
                loadShows(cursor);
            }
        });

        initEmptyView();

        listView.getRefreshableView().setEmptyView(emptyView);
        adapter = new UserShowListAdapter(getContext());
        dataList = new ArrayList<>();
        adapter.setData(dataList);
        listView.setAdapter(adapter);
    }

    private void initEmptyView() {
        emptyView = (ExceptionView) contentView.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {
                if (2 == activeCode) {
                    emptyView.setMessage(R.string.happy_buy_order_can_not_show);
                    emptyView.setButtonVisibility(View.INVISIBLE);
                    emptyView.setImageView(R.drawable.icon_not_camera);
                } else {
                    emptyView.setMessage(R.string.happy_buy_order_list_empty);
                    emptyView.setButtonText("立即夺宝");
                    emptyView.setImageView(R.drawable.my_camera_empty_icon);
                    emptyView.setButtonVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReloadClick() {
                loadShows(0L);
            }

            @Override
            public void onEmptyClick() {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
                ActivityLauncher.launchIntent(getContext(), intent);
            }
        });
    }

    public void setTargetUserId(long userId) {
        targetUserId = userId;
        // Setting the user starts a first-page load immediately; nothing loads before this call.
        loadShows(0L);
    }

    private void loadShows(long cursor) {
        // The running task is cancelled so its onPostExecute does not run. An older response
        // therefore cannot clear or append to the list after a newer request has started.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new ShowListLoadTask();
        loadTask.setCallback(noopCallback);
        loadTask.setCursor(cursor);
        loadTask.execute();
    }

    /**
     * 晒单列表后台提取类
     */
    private class ShowListLoadTask extends AsyncTask<Integer, Integer, List<ProductItem>> {
        private Context context;
        private long cursor = 0L;
        /**
         * Filled in by getTimeline during the background call, then read in showResults to detect
         * an expired token.
         */
        private ApiService.ApiResult result = new ApiService.ApiResult();
        private ApiClient.PageListener callback;

        public void setCursor(long cursor) {
            this.cursor = cursor;
        }

        public void setCallback(ApiClient.PageListener callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.showLoading();
            context = getContext();
        }

        @Override
        protected List<ProductItem> doInBackground(Integer... params) {
            List<ProductItem> shows = ShowDataManager.getInstance().getTimeline(context,
                    targetUserId, cursor, result);
            return shows;
        }

        @Override
        protected void onPostExecute(List<ProductItem> list) {
            showResults(list);
        }

        protected void showResults(List<ProductItem> list) {
            // An expired token is handled, but the list is still updated with whatever came back.
            if (result.isTokenExpired()) {
                UserManager.handleInvalidToken(getContext());
            }
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            // Cursor 0 replaces the list. Example: the first load ends with verifiedAt 500, so
            // nextCursor becomes 500. Pull-up then requests from 500 and appends. An empty page
            // leaves nextCursor at 500.
            if (0L == cursor) {
                dataList.clear();
                nextCursor = 0L;
            }
            if (list != null && !list.isEmpty()) {
                dataList.addAll(list);
                long verifiedAt = list.get(list.size() - 1).verifiedAt;
                nextCursor = verifiedAt;
                // The same cursor is also stored in LongStore.
                LongStore.getInstance().setValue(verifiedAt);
            } else if (!NetworkUtils.isNetworkConnected(getContext())
                    && emptyView.getVisibility() != View.VISIBLE) {
                NetworkUtils.showNetworkError(getContext());
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The exception view is updated after every completed load, whether or not items
            // arrived.
            emptyView.showException();

            if (listView != null) {
                // Ends the refresh indicator for both pull directions.
                listView.onRefreshComplete();
            }
            super.onPostExecute(list);
        }
    }
}
