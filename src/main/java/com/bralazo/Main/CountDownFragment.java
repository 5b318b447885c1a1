/*
 * Lists LotteryItem records in a pull-to-refresh list with paging. createView seeds the list from
 * ApiClient's cached items; each later load runs a LoadCountDownTask that fetches one page with
 * the current session and, on the UI thread, replaces the list for page 1 or appends for later
 * pages. page holds the last page number reported back through pageCallback, so a pull-up asks for
 * the next one. loadPage cancels any running task before starting another. ReloadObservable is
 * observed from createView until onDestroy.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.MainActivity;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.ReloadObservable;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.adapter.ContDownAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.Logger;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CountDownFragment extends BaseFragment implements Observer {

    private List<LotteryItem> items;

    private ContDownAdapter adapter;
    private PullToRefreshListView listView;
    private ExceptionView exceptionView;

    private LoadCountDownTask loadTask = null;
    /**
     * Starts at 1; pageCallback overwrites it, and a pull-up requests page + 1, e.g. 3 becomes 4.
     */
    private int               page     = 1;

    /**
     * One instance per load; setPage and setCallback must run before execute().
     */
    private class LoadCountDownTask extends AsyncTask<Integer, Void, List<LotteryItem>> {

        private Context context;
        private int     page     = 0;
        private ApiClient.PageListener callback;

        @Override
        protected List<LotteryItem> doInBackground(Integer... integers) {
            return fetchPage(integers);
        }

        protected List<LotteryItem> fetchPage(Integer... integers) {
            // context is captured in onPreExecute on the UI thread, so the background thread never
            // calls getContext(); without one, credentials are null.
            Context taskContext = context;
            Credentials credentials = taskContext != null ? UserManager.getSession(taskContext) : null;
            ApiClient client = ApiClient.getInstance();
            return client.fetchStatusList(credentials, page, callback);
        }


        @Override
        protected void onPreExecute() {
            context = getContext();
            exceptionView.showLoading();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<LotteryItem> result) {
            showResult(result);
        }

        protected void showResult(List<LotteryItem> records) {
            if (listView != null) {
                listView.onRefreshComplete();
            }

            // Every result, failures included, moves the empty view to its exception state before
            // the records are checked.
            exceptionView.showException();

            if (records != null && !records.isEmpty()) {

                // Needed when the first successful result is for a page after 1, which goes to
                // addAll.
                if (items == null) {
                    items = new ArrayList<LotteryItem>();
                }


                // Page 1 or below replaces the list with the returned one; later pages append,
                // e.g. 20 items plus a 20-item page 2 gives 40.
                if (page <= 1) {
                    items = records;
                } else {
                    items.addAll(records);
                }

                // refreshData normally creates the adapter; this covers the case where none exists
                // yet.
                if (adapter == null) {
                    adapter = new ContDownAdapter(getContext(), items);
                }

                adapter.setData(items);
                adapter.notifyDataSetChanged();

                super.onPostExecute(records);
            } else if (isVisible() && !NetworkUtils.isNetworkConnected(getContext())) {

                if (exceptionView.getVisibility() != View.VISIBLE) {
                    NetworkUtils.showNetworkError(getContext());
                }
            }
        }

        public void setPage(int nPage) {
            page = nPage;
        }


        public void setCallback(ApiClient.PageListener callback) {
            this.callback = callback;
        }

    }

    private ApiClient.PageListener pageCallback = new ApiClient.PageListener() {
        @Override
        public void onPageLoaded(int nPage, int pageSize, int total) {
            // Page numbers of 0 or below are ignored, keeping the last known page.
            if (nPage > 0) {
                page = nPage;
            }
        }
    };

    public CountDownFragment(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.debug("CountDownListFragment", "onCreate CountDownListFragment......");
        super.onCreate(savedInstanceState);
        createView(getContext());
    }

    @Nullable
    @Override
    public View createView(Context context) {
        Logger.debug("CountDownListFragment", "onCreateView CountDownListFragment......");
        rootView = View.inflate(context, R.layout.fragment_count_down, null);
        // refreshData runs before setupListView so the adapter exists when attached; listView is
        // still null there, so its refresh-complete call is skipped.
        refreshData();
        setupListView(rootView);
        ObservableRegistry.getInstance().get(ReloadObservable.class).addObserver(this);
        return rootView;
    }

    private void setupListView(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(page + 1);
            }
        });
        // setupEmptyView assigns exceptionView, so it must run before setEmptyView.
        setupEmptyView();
        listView.setEmptyView(exceptionView);
    }

    private void setupEmptyView() {
        exceptionView = (ExceptionView) rootView.findViewById(R.id.emptyView);
        exceptionView.setViewInitialize(new ExceptionView.ViewInitialize() {

            @Override
            public void setEmptyView() {
                exceptionView.setMessage(R.string.happy_buy_no_announced_goods);
                exceptionView.setImageView(R.drawable.countdown_data_empty);
                exceptionView.setButtonText(R.string.happy_buy_buy_quickly);
            }

            @Override
            public void onReloadClick() {
                loadPage(1);
            }

            @Override
            public void onEmptyClick() {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
                startActivity(intent);
            }
        });
    }

    private void refreshData() {

        if (items == null) {
            items = new ArrayList<LotteryItem>();
        }

        // The old list is emptied, then replaced by ApiClient's cached list, which the adapter
        // shows.
        items.clear();

        items = ApiClient.getInstance().getCachedItems();

        if(adapter == null) {
            adapter = new ContDownAdapter(getContext(), items);
        }

        adapter.setData(items);
        adapter.notifyDataSetChanged();

        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    private void loadPage(int page) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the previous task's
        // stale page is never shown.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadCountDownTask();
        loadTask.setCallback(pageCallback);
        loadTask.setPage(page);
        loadTask.execute();
    }

    /**
     * Loading is allowed only when isVisible() returns false.
     */
    private boolean canLoadMore() {
        return !isVisible();
    }

    @Override
    public void onPageStart() {
        loadIfNeeded();
    }

    private void loadIfNeeded() {
        if (canLoadMore()) {
            loadPage(1);
        }
    }

    @Override
    public void onResume() {
        // Each resume opens a stats session and may reload page 1; onPause closes the session.
        StatsTracker.startSession(getContext());
        loadIfNeeded();
        Logger.debug("CountDownListFragment", "onResume CountDownListFragment......");
        super.onResume();
    }

    @Override
    public void onPause() {
        StatsTracker.endSession(getContext());
        Logger.debug("CountDownListFragment", "onPause CountDownListFragment......");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug("CountDownListFragment", "onStop CountDownListFragment......");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug("CountDownListFragment", "onDestroy CountDownListFragment......");
        ObservableRegistry.getInstance().get(ReloadObservable.class).deleteObserver(this);
        super.onDestroy();
    }

}
