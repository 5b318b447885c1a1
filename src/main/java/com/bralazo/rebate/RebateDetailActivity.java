/*
 * Lists the signed-in user's partner reward records page by page in a pull-to-refresh list, with a
 * title row on top. Each resume checks the session: with credentials it reloads from page 1, and
 * without them it opens login once and closes on the next resume. Only one AsyncTask load runs at
 * a time, because a new load cancels the previous one. The finished task replaces or extends the
 * adapter's records and advances the shared page counter. An exception view appears when the list
 * ends up empty, and its reload action restarts from page 1.
 */
package com.bralazo.rebate;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.RewardInfo;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.user.LoginActivity;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;

public class RebateDetailActivity extends Activity {

    private RebateDetailAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * Next page to request. It is reset to 1 for a full reload and advanced only by a successful
     * load, so a failed pull-up retries the same page.
     */
    private int page = 1;
    /**
     * Set once the login screen has been opened, so a return without signing in finishes this
     * screen instead of prompting again.
     */
    private boolean loginPrompted;
    private LoadRebateDetailTask loadTask;
    private ExceptionView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rebate_detail_activity_layout);

        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.title)).
                setText(getString(R.string.happy_buy_recharge_rebate_detail));

        listView = (PullToRefreshListView) findViewById(R.id.content_list);
        adapter = new RebateDetailAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Pull-down restarts at page 1 so the result replaces the old records; pull-up
                // keeps the current page and appends.
                page = 1;
                loadPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadPage();
            }
        });

        initEmptyView();
    }

    private void initEmptyView() {
        emptyView = (ExceptionView) findViewById(R.id.emptyView);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_rebate_invitation_empty_message);
                emptyView.setButtonText(R.string.happy_buy_rebate_invit_friends);
                emptyView.setImageView(R.drawable.friends_top_up_icon);
            }

            @Override
            public void onReloadClick() {
                page = 1;
                loadPage();
            }

            @Override
            public void onEmptyClick() {
                StatsTracker.logEvent(RebateDetailActivity.this, "user_rebate_detail_empty");
            }
        });
        // The list shows this view while the adapter count is 0, which the adapter reports
        // whenever it has no records.
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the login screen, so the records are
        // refreshed each time the screen comes back.
        checkLogin();
    }

    private void checkLogin() {
        Credentials credentials = UserManager.getSession(this);
        if(credentials != null){
            page = 1;
            loadPage();
        } else {
            if(!loginPrompted) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                loginPrompted = true;
            } else {
                finish();
            }
        }
    }

    private void loadPage() {
        // A cancelled AsyncTask skips onPostExecute, so an older request can't post its result and
        // only the newest task changes the list.
        if(loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadRebateDetailTask(page);
        loadTask.execute();
    }

    private class LoadRebateDetailTask extends AsyncTask<Void, Object, ApiService.ApiResult> {

        /**
         * Page this task requests, copied at creation so later changes to the activity's counter
         * don't alter what this task fetches or how it merges.
         */
        private int page;

        public LoadRebateDetailTask(int page) {
            this.page = page;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... params) {
            // The session is read again on the worker thread; without it the task returns null,
            // which handleResult treats as a failure and clears the list.
            Credentials credentials = UserManager.getSession(RebateDetailActivity.this);
            ApiService.ApiResult result = null;
            if(credentials != null) {
                result = ApiService.getPartnerRewardRecords(credentials.getUser(),
                        credentials.getToken(), page);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            handleResult(result);
        }

        @SuppressWarnings("unchecked")
        protected void handleResult(ApiService.ApiResult result) {
            // Ends the refresh indicator first, whatever the outcome.
            listView.onRefreshComplete();
            if(null != result && result.isSuccess()) {
                // Page 1 replaces the list and later pages append. For example, after page 1
                // succeeds the counter becomes 2, so the next pull-up asks for page 2.
                if(page == 1){
                    adapter.items.clear();
                }
                RebateDetailActivity.this.page = page + 1;
                adapter.items.addAll((List<RewardInfo>) result.data);
            } else if(null != result && result.isTokenExpired()) {
                adapter.items.clear();
                UserManager.handleInvalidToken(RebateDetailActivity.this);
            } else {
                // Any other outcome, including a null result, also drops the records already
                // shown, even on a later page.
                adapter.items.clear();
            }

            // Only the empty case triggers the exception view; a non-empty list relies on the
            // adapter refresh below.
            if(adapter.items.isEmpty()){
                emptyView.showException();
            }

            adapter.notifyDataSetChanged();
        }
    }

    private class RebateDetailAdapter extends BaseAdapter {

        List<RewardInfo> items = new ArrayList<RewardInfo>();

        // Position 0 is the title row, records follow it
        @Override
        public int getCount() {
            // No title row is reported when there are no records, so the list's empty view can
            // appear; for example, three records give four rows.
            return items.isEmpty() ? 0 : items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if(position == 0){
                return null;
            }else{
                return items.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the inflated title view and the record views in separate
            // recycling pools, matching getViewTypeCount.
            if(position == 0){
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(position == 0) {
                if(null == view){
                    view = View.inflate(RebateDetailActivity.this,
                            R.layout.rebate_detail_title_view, null);
                }
            }else{
                // Record rows reuse convertView only when it is already an item view, then rebind
                // it to the record one before this position.
                if(!(convertView instanceof RebateDetailItemView)){
                    view = new RebateDetailItemView(RebateDetailActivity.this);
                }
                RebateDetailItemView tempView = (RebateDetailItemView) view;
                RewardInfo rewardInfo = items.get(position - 1);
                tempView.bind(rewardInfo);
            }
            return view;
        }
    }
}
