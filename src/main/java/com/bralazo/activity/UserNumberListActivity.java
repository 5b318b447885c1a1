/*
 * Shows a paged list of purchase records with lucky numbers for one item, under a header built
 * from the LotteryResult passed as the "Extra" intent extra. bindHeader copies ids from that extra
 * into fields that ListLoadTask later reads off the main thread, so it must run before the first
 * loadPage. Each load runs as an AsyncTask. The page listener records the last page that ApiClient
 * reports, and a pull-up requests the page after it. Page 1 replaces the rows held in items, later
 * pages are appended, and the adapter is rebound to the whole list each time.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.LotteryResult;
import com.api.model.UserInfo;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.UserNumberListHeaderView;
import com.bralazo.view.adapter.UserBuyRecordAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户幸运码列表
 */
public class UserNumberListActivity extends Activity {
    private static final String logTag = UserNumberListActivity.class.getSimpleName();

    /**
     * Set from payment.refer.id in bindHeader and passed to both fetch calls and to the adapter;
     * stays null when the extra has no refer.
     */
    private String ownerId = null;
    /**
     * Copied from payment.note. When non-null, records come from fetchOtherRecords without a
     * session; when null, the signed-in user's records are fetched instead.
     */
    private String searchKey = null;

    /**
     * Last page number reported through pageListener; a pull-up loads pageIndex + 1.
     */
    private int pageIndex = 1;
    private List<UserInfo> items;
    private ApiClient.PageListener pageListener = new ApiClient.PageListener() {

        @Override
        public void onPageLoaded(int page, int count, int total) {
            // A page of 0 or less leaves pageIndex as it was, so the next pull-up asks for the
            // same page again. Example: once page 2 is reported, pageIndex is 2 and a pull-up
            // loads page 3.
            if (page > 0) {
                pageIndex = page;
            }
        }
    };

    private PullToRefreshListView listView;
    private UserBuyRecordAdapter adapter;

    private int term;
    private String goodsName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_number_list_activity);
        getWindow().setBackgroundDrawableResource(R.color.global_background_color);

        // Order matters: bindHeader adds its view to listView, so the list must exist first, and
        // loadPage reads the searchKey and ownerId that bindHeader sets.
        bindListView();
        bindHeader();
        loadPage(1);
    }

    private void bindListView() {
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        adapter = new UserBuyRecordAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                Logger.debug(logTag, "state: " + state + " direction: " + direction);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Pull-down does not reload; it only ends the refresh indicator, so the list keeps
                // the rows it has.
                refreshView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                loadPage(pageIndex + 1);
            }
        });
        listView.getRefreshableView().setHeaderDividersEnabled(false);
    }

    private void bindHeader() {
        // The extra may be absent; then the header shows a null name, term 0 and count 0, and
        // searchKey stays null so the user-record path is used.
        LotteryResult payment = (LotteryResult) getIntent().getSerializableExtra("Extra");
        UserNumberListHeaderView headerView = new UserNumberListHeaderView(this);

        int totalCount = 0;
        if (payment != null) {
            searchKey = payment.note;
            if (payment.refer != null) {
                if (payment.refer.goods != null) {
                    goodsName = payment.refer.goods.name;
                }
                term = payment.refer.term;
                ownerId = payment.refer.id;
            }
            if (payment.mine != null) {
                // The header total comes from mine.numCount, not from the number of rows loaded.
                totalCount = payment.mine.numCount;
            }
        }

        headerView.bindData(goodsName, term, totalCount);
        listView.getRefreshableView().addHeaderView(headerView);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(logTag);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(logTag);
        StatsTracker.endSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadPage(int page) {
        // Only one load runs at a time: a newer request cancels the older task, and a cancelled
        // AsyncTask does not reach onPostExecute, so its rows are never shown.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new ListLoadTask();
        loadTask.setPage(page);
        loadTask.setListener(pageListener);
        loadTask.execute();
    }

    private ListLoadTask loadTask = null;

    private class ListLoadTask extends AsyncTask<Integer, Integer, List<UserInfo>> {
        private int page = 0;
        private ApiClient.PageListener listener;

        public void setPage(int page) {
            this.page = page;
        }

        public void setListener(ApiClient.PageListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<UserInfo> doInBackground(Integer... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(List<UserInfo> result) {
            showItems(result);
        }

        /**
         * Runs on the background thread. Returns null when there is no searchKey and no session
         * with both a non-empty user and token; otherwise it returns what the chosen ApiClient
         * call returns.
         */
        protected List<UserInfo> loadItems(Integer... params) {
            List<UserInfo> items = null;
            Credentials session = UserManager.getSession(UserNumberListActivity.this);
            if (searchKey != null) {
                items = ApiClient.getInstance().fetchOtherRecords(ownerId, searchKey, page, listener);
            } else if (session != null) {
                String user = session.getUser();
                String token = session.getToken();

                if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(token)) {
                    items = ApiClient.getInstance().fetchUserRecords(ownerId, user, token, page, listener);
                }
            }
            return items;
        }

        /**
         * Runs on the main thread. A null result keeps the previous rows but still rebinds the
         * adapter and ends the refresh, so the indicator is cleared either way. Example: page 1
         * with 10 rows sets items to that list, and page 2 with 10 rows appends to it, giving 20.
         */
        protected void showItems(List<UserInfo> result) {
            if (result != null) {
                if (page <= 1) {
                    // Page 1 or less takes the result list itself as items, so later pages are
                    // appended into that same list object.
                    items = result;
                } else {
                    if (items == null) {
                        items = new ArrayList<UserInfo>();
                    }

                    items.addAll(result);
                }
            }
            if (adapter != null) {
                adapter.setData(items, goodsName, term, ownerId);
                adapter.notifyDataSetChanged();
            }
            if (listView != null) {
                listView.onRefreshComplete();
            }

            super.onPostExecute(result);
        }
    }
}
