/*
 * Shows the user's red packets in two tabs, usable and unusable, each with its own request,
 * adapter and load task kept at the same index of three parallel arrays. loadTab cancels the tab's
 * running task, replaces the request with a fresh first-page one unless loading the next page, and
 * starts a LoadTask. The task fetches coupons with the session's user and token on a background
 * thread. Back on the UI thread it copies the request's items into that tab's adapter and writes
 * the total count into the tab title, or hands an expired token to UserManager. Selecting a tab
 * only swaps the list's adapter and empty message, and pull gestures reload the current tab.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.api.model.Coupon;
import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.MainActivity;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.UiUtils;
import com.bralazo.util.WebUrls;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.RedPacketsItemView;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyPacketsActivity extends Activity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    private TitleBar titleBar;
    protected TabSelectView tabSelect;
    protected PullToRefreshListView listView;
    protected ExceptionView exceptionView;

    /**
     * Index 0 is the usable tab and index 1 the unusable tab in all three arrays.
     */
    private LoadTask[] loadTasks = new LoadTask[2];
    private PacketAdapter[] adapters = new PacketAdapter[2];
    private ApiService.PagedResult[] requests = new ApiService.PagedResult[2];
    /**
     * Set by the tab listener; decides which tab pull-to-refresh and the empty view's reload
     * button act on.
     */
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_buy_history);
        initViews();
    }

    private void initViews() {
        tabSelect = (TabSelectView) findViewById(R.id.tab);
        tabSelect.setOnItemSelectListener(tabListener);
        tabSelect.initItemWithThemeColor(new int[] {
                R.string.happy_buy_usefull_red_packets, R.string.happy_buy_useless_red_packets
        });

        Drawable rightImage = getResources().getDrawable(R.drawable.share_comment_icon);
        rightImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_my_red_packets).setRightImage(rightImage)
                .setOnRightClickListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.content_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        listView.setOnRefreshListener(this);

        initEmptyView();
        // The exception view doubles as the list's empty view, so it shows whenever the attached
        // adapter has no items.
        listView.setEmptyView(exceptionView);
        ((ListView) listView.getRefreshableView()).setSelector(R.color.translucent_color);

        UiUtils.setBackgroundCompat(listView.getRefreshableView(), getResources()
                .getDrawable(R.color.background_gray_light));
        initData();
    }

    protected void initData() {
        ApiService.PagedResult usableRequest = new ApiService.PagedResult();
        // The two tabs' requests differ only in their status flag.
        usableRequest.status = ApiService.FLAG_1;
        requests[0] = usableRequest;
        ApiService.PagedResult unusableRequest = new ApiService.PagedResult();
        unusableRequest.status = ApiService.FLAG_2_4;
        requests[1] = unusableRequest;

        adapters[0] = new PacketAdapter();
        adapters[1] = new PacketAdapter();

        // Both tabs start loading before tab 0 is selected, so each tab's count can reach its
        // title whichever tab is shown.
        loadTab(0, false);
        loadTab(1, false);
        tabSelect.select(0);
    }

    private void loadTab(int tabIndex, boolean next) {
        // Cancelling the earlier task stops its stale result from landing, since AsyncTask does
        // not call onPostExecute for a cancelled task.
        LoadTask prevTask = loadTasks[tabIndex];
        if (prevTask != null) {
            prevTask.cancel(true);
        }

        ApiService.PagedResult result = requests[tabIndex];
        // With next true the stored request is reused as is, keeping its status and page;
        // otherwise a request with the same status and page 0 takes its place.
        if (!next) {
            // A fresh load gets its own request object so a cancelled earlier load keeps its own.
            ApiService.PagedResult fresh = new ApiService.PagedResult();
            fresh.status = result.status;
            fresh.page = 0;
            requests[tabIndex] = fresh;
        }
        // The task reads requests[tabIndex] in its constructor, so it must be created after the
        // swap above.
        LoadTask newTask = new LoadTask(tabIndex);
        newTask.execute();
        loadTasks[tabIndex] = newTask;
    }

    private TabSelectView.OnItemSelectListener tabListener = new TabSelectView.OnItemSelectListener() {
        @Override
        public void onClick(int position) {
        }

        @Override
        public void onSelect(int position) {
            // Only the adapter and empty message change here; no load starts, as initData already
            // loaded both tabs.
            currentTab = position;
            int message = currentTab == 0 ? R.string.happy_buy_no_packets_message
                    : R.string.happy_buy_packets_not_used_message;
            exceptionView.setMessage(message);
            listView.setAdapter(adapters[position]);
        }
    };

    @Override
    public void onClick(View v) {
        if (v == titleBar.getRightContainer()) {
            WebUrls.openUrl(this, WebUrls.couponQaUrl);
        }
    }

    protected void closeActivity() {
        finish();
    }

    private void initEmptyView() {
        exceptionView = (ExceptionView) findViewById(R.id.emptyView);
        exceptionView.setViewInitialize(new ExceptionView.ViewInitialize() {

            @Override
            public void setEmptyView() {
                exceptionView.setMessage(R.string.happy_buy_no_packets_message);
                exceptionView.setButtonText(R.string.happy_buy_buy_quickly);
                exceptionView.setImageView(R.drawable.icon_no_redpackets);
            }

            @Override
            public void onReloadClick() {
                // Reload re-fetches the current tab from its first page.
                loadTab(currentTab, false);
            }

            @Override
            public void onEmptyClick() {
                // The empty view's button opens MainActivity at the tab index BottomBarView
                // reports.
                Intent intent = new Intent(MyPacketsActivity.this, MainActivity.class);
                intent.putExtra("extra_index",
                        BottomBarView.getMainIndex(MyPacketsActivity.this));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns false here; the value is passed to each item view's bind.
     */
    protected boolean needsRedPacketHint() {
        return false;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadTab(currentTab, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadTab(currentTab, true);
    }

    private class PacketAdapter extends BaseAdapter {
        private List<Coupon> packets;

        public PacketAdapter() {
            packets = new ArrayList<Coupon>(0);
        }

        @Override
        public int getCount() {
            return packets.size();
        }

        @Override
        public Object getItem(int position) {
            return packets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View child = convertView;
            // A new RedPacketsItemView is built only when no recycled row is given.
            if (child == null) {
                child = new RedPacketsItemView(MyPacketsActivity.this);
            }
            RedPacketsItemView itemView = (RedPacketsItemView) child;
            itemView.bind(packets.get(position), false, needsRedPacketHint());

            return child;
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
        private int tabIndex;
        private ApiService.PagedResult request;

        public LoadTask(int tabIndex) {
            this.tabIndex = tabIndex;
            // Keeps the request that was current at creation, so a later loadTab replacing the
            // array entry does not change what this task sends or reads back.
            this.request = requests[tabIndex];
        }

        @Override
        protected void onPreExecute() {
            exceptionView.showLoading();
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... params) {
            // With no session, or an empty user or token, no call is made and null is returned,
            // which onPostExecute treats as neither success nor expired token.
            ApiService.ApiResult result = null;
            Credentials session = UserManager.getSession(MyPacketsActivity.this);
            if (session != null) {
                String user = session.getUser();
                String token = session.getToken();
                if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(token)) {
                    result = ApiService.getMyCoupons(user, token, request);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            super.onPostExecute(result);
            // The loading state ends whatever the outcome.
            exceptionView.showException();

            if (result != null && result.isSuccess()) {
                PacketAdapter adapter = adapters[tabIndex];
                // Items and total count are read from the request object given to getMyCoupons;
                // result is used here only for its success and token checks.
                ApiService.PagedResult finalResult = request;
                // The adapter's list is replaced, not appended to, by the request's items.
                adapter.packets = finalResult.items;
                adapters[tabIndex].notifyDataSetChanged();

                int titleRes = tabIndex == 0 ? R.string.happy_buy_usefull_red_packets
                        : R.string.happy_buy_useless_red_packets;
                // For example, the usable tab with totalCount 3 gets its label followed by "(3)".
                String title = String.format("%s(%s)", getString(titleRes), finalResult.totalCount);
                tabSelect.updateTitle(tabIndex, title);

            } else if (result != null && result.isTokenExpired()) {
                UserManager.handleInvalidToken(MyPacketsActivity.this);
            }

            if (listView != null) {
                // Ends the pull indicator for both success and failure.
                listView.onRefreshComplete();
            }

            // The network error notice appears only when offline and the exception view is not
            // already visible.
            if (!NetworkUtils.isNetworkConnected(MyPacketsActivity.this)) {
                if (exceptionView.getVisibility() != View.VISIBLE) {
                    NetworkUtils.showNetworkError(MyPacketsActivity.this);
                }
            }
        }
    }
}
