/*
 * Shows balance records behind a two-tab selector: tab 0 queries RecordType.GET and tab 1
 * RecordType.EXCHANGE. Each tab owns an ApiService.RecordQuery in requests and a flag in loading.
 * DetailLoadTask sets the flag, then calls getCreditRecords in the background with the stored
 * session's user and token. On success it copies that query's items into the single shared
 * adapter, but only if that tab is still selected. Switching tabs copies the other query's items
 * into the adapter, or an empty list while that tab is loading. setupViews creates both queries
 * and starts one load per tab; pull gestures reload or extend only the selected tab.
 */
package com.bralazo.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.BalanceRecord;
import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.UserIntegrationItemView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class IntegrationDetailActivity extends Activity {
    protected TabSelectView tabSelectView;
    protected PullToRefreshListView listView;
    protected ExceptionView emptyView;
    protected DetailAdapter adapter;
    /**
     * Index of the tab whose records the adapter shows; only the tab listener changes it.
     */
    private int selectedTab;

    /**
     * One query per tab, indexed like selectedTab; each carries its type, its page and the items
     * collected so far.
     */
    private ApiService.RecordQuery[] requests = new ApiService.RecordQuery[2];
    /**
     * Per-tab in-flight flag, set in onPreExecute and cleared in onPostExecute; loadItems won't
     * start a second load for a tab while its flag is set.
     */
    private boolean[] loading = new boolean[requests.length];

    private TabSelectView.OnItemSelectListener tabSelectListener = new TabSelectView.OnItemSelectListener() {
        @Override
        public void onSelect(int position) {
            selectedTab = position;
            // The empty-view message is updated even when the adapter update below is skipped.
            int messageRes = selectedTab == 0 ? R.string.happy_buy_no_points_message : R.string.happy_buy_points_not_used_message;
            emptyView.setMessage(messageRes);
            if (adapter == null) {
                return;
            }
            // Positions beyond the two queries have no data and leave the adapter as it was.
            if (position >= requests.length) {
                return;
            }
            // Null until setupViews creates the queries, so an earlier selection only changes the
            // message. While the tab is loading an empty list is shown, so the other tab's rows
            // don't linger; otherwise that tab's loaded items appear at once.
            if (requests[selectedTab] != null) {
                adapter.setItems(loading[selectedTab] ? new ArrayList<BalanceRecord>() : requests[selectedTab].items);
            }
        }

        @Override
        public void onClick(int position) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integration_detail_activity_layout);
        setupViews();
    }

    private void setupViews() {
        initTitleBar();
        tabSelectView = (TabSelectView) findViewById(R.id.tab);
        tabSelectView.setOnItemSelectListener(tabSelectListener);
        tabSelectView.initItemWithThemeColor(new int[] { R.string.happy_buy_points_come_from, R.string.happy_buy_points_used_to });
        initEmptyView();
        initListView();
        // Comes after initEmptyView and initListView because the listener uses emptyView and
        // adapter. If this selection reaches the listener, requests[0] is still null, so only the
        // message changes.
        tabSelectView.select(0);
        requests[0] = new ApiService.RecordQuery();
        requests[0].type = ApiService.RecordQuery.RecordType.GET;
        requests[1] = new ApiService.RecordQuery();
        requests[1].type = ApiService.RecordQuery.RecordType.EXCHANGE;
        // Both tabs start loading at startup, so the unselected tab's records can already be in
        // its query when the user switches.
        loadAllTabs();
    }

    private void loadAllTabs() {
        new DetailLoadTask(0).execute();
        new DetailLoadTask(1).execute();
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.title)).setText(R.string.happy_buy_points_detail);
        ((FrameLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntegrationDetailActivity.this.finish();
            }
        });
        ((FrameLayout) findViewById(R.id.share)).setVisibility(View.GONE);
    }

    private void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.content_list);
        ((ListView) listView.getRefreshableView()).setEmptyView(emptyView);
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadItems(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadItems(false);
            }
        });
    }

    private void initEmptyView() {
        emptyView = (ExceptionView) findViewById(R.id.emptyView);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_no_points_message);
                emptyView.setImageView(R.drawable.my_integral_icon);
                emptyView.setButtonVisibility(View.GONE);
            }

            @Override
            public void onReloadClick() {
            }

            @Override
            public void onEmptyClick() {
            }
        });
    }

    /**
     * Pull-down passes reset = true, which empties the selected tab's items and sets its page to 0
     * before loading. Pull-up keeps both and loads with the query as it stands. The call is
     * ignored while that tab is already loading.
     */
    public void loadItems(boolean reset) {
        if (selectedTab < requests.length && !loading[selectedTab]) {
            if (reset) {
                requests[selectedTab].items.clear();
                requests[selectedTab].page = 0;
            }
            new DetailLoadTask(selectedTab).execute();
        }
    }

    /**
     * tabIndex is fixed at construction, so a result that arrives after the user switched tabs
     * updates only its own query, not the screen.
     */
    private class DetailLoadTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private int tabIndex;

        public DetailLoadTask(int tabIndex) {
            super();
            this.tabIndex = tabIndex;
        }

        @Override
        protected void onPreExecute() {
            loading[tabIndex] = true;
            // Reads the adapter's private list from the outer class. The loading indicator appears
            // only for the visible tab and only when no rows are shown, so a pull-up keeps the
            // existing rows on screen.
            List<BalanceRecord> baseItems = adapter.items;
            if (baseItems != null && tabIndex == selectedTab && baseItems.isEmpty()) {
                emptyView.showLoading();
            }
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... params) {
            if (tabIndex >= requests.length) {
                return null;
            }
            Credentials credentials = UserManager.getSession(IntegrationDetailActivity.this);
            if (credentials == null) {
                return null;
            }
            String phone = credentials.getUser();
            String token = credentials.getToken();
            if (phone == null || phone.isEmpty() || token == null || token.isEmpty()) {
                return null;
            }
            ApiService.RecordQuery request = requests[tabIndex];
            // The query object itself is passed in, and onPostExecute later reads request.items
            // from it rather than from the result.
            ApiService.ApiResult res = ApiService.getCreditRecords(phone, token, request);
            return res;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            // Cleared before the result is checked, so a failure doesn't block later loads of this
            // tab.
            loading[tabIndex] = false;
            emptyView.showException();
            listView.onRefreshComplete();
            if (result == null || !result.isSuccess()) {
                // An expired token goes to UserManager.handleInvalidToken; other failures leave
                // the list as it was.
                if (result != null && result.isTokenExpired()) {
                    UserManager.handleInvalidToken(IntegrationDetailActivity.this);
                }
            } else{
                if(tabIndex == selectedTab){
                    ApiService.RecordQuery request = requests[tabIndex];
                    adapter.setItems(request.items);
                }
            }
        }
    }

    private class DetailAdapter extends BaseAdapter {
        private List<BalanceRecord> items = new ArrayList();

        /**
         * Copies into the adapter's own list instead of keeping newItems. Clearing a query's items
         * later, as loadItems does, therefore doesn't change the rows on screen until setItems
         * runs again.
         */
        public void setItems(List<BalanceRecord> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are UserIntegrationItemView instances created in code; a recycled view is
            // reused and rebound to the new record.
            View view = convertView == null ? new UserIntegrationItemView(IntegrationDetailActivity.this) : convertView;
            ((UserIntegrationItemView)view).bindData(items.get(position));
            return view;
        }
    }
}
