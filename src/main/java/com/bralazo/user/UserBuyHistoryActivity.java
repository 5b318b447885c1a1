/*
 * Lists the signed-in user's purchase history in three tabs: all, ongoing and finished. Each tab
 * keeps a HistoryPageState that holds its own item list, page number and loading flags. onCreate
 * starts one LoadHistoryTask per tab, and pull-to-refresh reloads or appends pages for the tab
 * that is selected. A single adapter is pointed at the selected tab's list. A task that finishes
 * for a hidden tab only fills that tab's state, and switching to the tab shows it. The back key
 * and the title-bar back button can route to MainActivity first when the intent carried the
 * success token.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.LotteryResult;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.api.net.ApiService.ApiResult;
import com.bralazo.MainActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.BuyHistoryItemView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.bralazo.view.SuggestListView;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UserBuyHistoryActivity extends Activity implements View.OnClickListener {

    private static final String logTag = UserBuyHistoryActivity.class
            .getSimpleName();

    private TitleBar titleBar;

    private TabSelectView tabSelectView;

    /**
     * 用于判断当前显示的tab 已做状态保存
     */
    private int selectedTab;

    /**
     * 三个tab的数据状态保存
     */
    private HistoryPageState[] tabStates = new HistoryPageState[3];

    /**
     * These three fields hold the same objects as tabStates[0..2]. loadAllTabs reaches them by
     * name, so initViews must create them first.
     */
    private HistoryPageState allState;

    private HistoryPageState ongoingState;

    private HistoryPageState finishedState;

    private PullToRefreshListView listView;

    private ExceptionView emptyView;

    private ListFootView footView;

    /**
     * The adapter is shared by all tabs and holds a reference to the current tab's list, not a
     * copy.
     */
    private BuyHistoryAdapter adapter = new BuyHistoryAdapter();

    private String token;

    private TabSelectView.OnItemSelectListener tabSelectListener = new TabSelectView.OnItemSelectListener() {

        @Override
        public void onSelect(int position) {
            // Selecting the tab that is already shown does nothing. Switching tabs swaps in that
            // tab's cached items without starting a request.
            if (position != selectedTab) {
                selectedTab = position;
                HistoryPageState state = tabStates[selectedTab];
                adapter.setItems(state.items);
                adapter.notifyDataSetChanged();

                updateFootVisibility();
            }
        }

        @Override
        public void onClick(int position) {
        }
    };

    /**
     * The footer marks the end of the list. loadedCount is only set when a request returns an
     * empty page. For example, with 40 items loaded and an empty next page, loadedCount becomes
     * 40, equals the size, and the footer shows. A tab with no items never shows it.
     */
    private void updateFootVisibility() {
        HistoryPageState state = tabStates[selectedTab];
        if (state.loadedCount == state.items.size() && state.loadedCount > 0) {
            footView.show();
        } else {
            footView.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_buy_history);
        initViews();
        // This runs after initViews because the tasks use the states and views that initViews
        // creates. Here all three tabs load at once, whichever tab is shown.
        loadAllTabs();
        readIntent();

    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            token = intent
                    .getStringExtra("UserBuyHistoryActivity.key_token");
            int tab = intent.getIntExtra("extra_index", 0);
            // The starting tab comes from "extra_index", or the first tab if it is absent. The
            // token is only read later when back navigation is handled.
            tabSelectView.select(tab);
        }
    }

    private void initViews() {
        tabSelectView = (TabSelectView) findViewById(R.id.tab);
        tabSelectView.setOnItemSelectListener(tabSelectListener);
        tabSelectView.initItemWithThemeColor(new int[] {
                R.string.happy_buy_all, R.string.happy_buy_ongoing,
                R.string.happy_buy_finished });

        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setOnLeftClickListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.content_list);
        listView
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The footer is also a list child and carries no LotteryResult tag, so
                        // clicks on it are ignored.
                        if (view instanceof ListFootView) {
                            return;
                        }
                        Intent intent = new Intent();
                        // getView tags each row with its LotteryResult. A refer.pk of 0 opens the
                        // lucky-item detail screen and any other value opens the PK detail screen,
                        // each with a LotteryItem that holds only the id.
                        LotteryResult result = (LotteryResult) view.getTag();
                        LotteryItem item = new LotteryItem();
                        item.id = result.refer.id;
                        if (result.refer.pk == 0) {
                            intent.setClass(UserBuyHistoryActivity.this,
                                    LuckyItemDetailActivity.class);
                            intent
                                    .putExtra(
                                            "LuckyItemDetailActivity.KEY_DATA",
                                            item);
                        } else {
                            intent
                                    .setClass(UserBuyHistoryActivity.this,
                                            PkGoodsDetailActivity.class);
                            intent.putExtra("key_goods", item);
                        }
                        startActivity(intent);
                    }
                });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pulling down passes refreshing=false, so the page resets to 0 and the tab's list
                // is replaced. Pulling up passes true, so results are appended.
                loadHistory(false, true);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                loadHistory(true, true);
            }

        });

        initEmptyView();
        listView.setEmptyView(emptyView);

        footView = new ListFootView(this);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.getRefreshableView().addFooterView(footView);
        listView.setAdapter(adapter);

        // The numbers passed here become each state's type, which the fetch request receives along
        // with the rest of the state.
        allState = new HistoryPageState(15);

        ongoingState = new HistoryPageState(3);
        // Only the "all" tab keeps showFooter=true for its first task. That flag goes to the
        // BaseTask constructor when each task is built.
        ongoingState.showFooter = false;
        finishedState = new HistoryPageState(4);

        tabStates[0] = allState;
        tabStates[1] = ongoingState;
        tabStates[2] = finishedState;

        finishedState.showFooter = false;

        // selectedTab already starts at 0, so this select does not trigger a swap in onSelect, and
        // the adapter keeps its empty starting list until results arrive.
        tabSelectView.select(0);
    }

    private void initEmptyView() {
        emptyView = (ExceptionView) findViewById(R.id.emptyView);
        emptyView.addSuggestView(SuggestListView.SuggestType.FOR_BUY_RECORED);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_buy_hisory_empty);
                emptyView.setButtonText(R.string.happy_buy_buy_quickly);
                emptyView.setImageView(R.drawable.my_activitys_empty_icon);
            }

            @Override
            public void onReloadClick() {
                // Reloading from the empty view resets to page 0 for the tab that is currently
                // selected.
                loadHistory(false, true);
            }

            @Override
            public void onEmptyClick() {
                // The empty-state button sends the user to MainActivity on the tab chosen by
                // BottomBarView.getMainIndex.
                Intent intent = new Intent(UserBuyHistoryActivity.this,
                        MainActivity.class);
                intent.putExtra("extra_index",
                        BottomBarView.getMainIndex(UserBuyHistoryActivity.this));
                startActivity(intent);
            }
        });
    }

    private void loadHistory(Boolean refreshing, boolean showFooter) {
        HistoryPageState state = tabStates[selectedTab];
        // A tab that already has a task in flight is left alone, so repeated pulls cannot start
        // overlapping requests for the same state.
        if (!state.loading) {
            state.showFooter = showFooter;

            state.refreshing = refreshing;
            // The page only resets on a full reload. An append keeps the current page value in the
            // state that is handed to the fetch.
            if (!refreshing) {
                state.page = 0;
            }
            new LoadHistoryTask(state).execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == titleBar.getLeftContainer()) {
            // The success-token extra decides whether leaving this screen also opens MainActivity.
            // The screen is closed in both cases.
            if (TextUtils.equals(token,
                    "UserBuyHistoryActivity.token_success")) {
                Intent intent = new Intent(UserBuyHistoryActivity.this,
                        MainActivity.class);
                intent.putExtra("extra_index",
                        BottomBarView.getMainIndex(this));
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is handled the same way as the title-bar back button and is always consumed. Other
        // keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TextUtils.equals(token,
                    "UserBuyHistoryActivity.token_success")) {
                Intent intent = new Intent(UserBuyHistoryActivity.this,
                        MainActivity.class);
                intent.putExtra("extra_index",
                        BottomBarView.getMainIndex(this));
                startActivity(intent);
            }
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private class BuyHistoryAdapter extends BaseAdapter {

        private List<LotteryResult> items = new ArrayList<LotteryResult>(0);

        public void setItems(List<LotteryResult> groups) {
            // The list is stored by reference, so items that LoadHistoryTask later adds to the
            // same list show up on the next notify.
            this.items = groups;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, but getItem and getView still assume a non-null list.
            return items == null ? 0 : items.size();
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
            BuyHistoryItemView itemView = null;
            // Recycled rows are reused as BuyHistoryItemView. The row tag is set again on every
            // bind, because the click listener reads the result from it.
            if (convertView == null) {
                itemView = new BuyHistoryItemView(UserBuyHistoryActivity.this);
            } else {
                itemView = (BuyHistoryItemView) convertView;
            }
            LotteryResult po = this.items.get(position);
            itemView.bindData(po, null);
            itemView.setTag(po);

            return itemView;
        }
    }

    /**
     * Holds one tab's paging and load state. loading blocks duplicate requests, refreshing picks
     * append or replace, and loadedCount is the end-of-list marker that updateFootVisibility
     * reads.
     */
    public static class HistoryPageState {

        public int page;

        public int pageSize = 20;

        public List<LotteryResult> items;

        public int type;

        public int loadedCount;

        public int totalCount;

        public boolean showFooter;

        boolean loading;

        boolean refreshing;

        public HistoryPageState(int type) {
            this.type = type;
            this.showFooter = true;
            this.items = new ArrayList<LotteryResult>();
        }
    }

    private void loadAllTabs() {
        // The three tasks may run at the same time, and each one only writes to its own state.
        new LoadHistoryTask(allState).execute();
        new LoadHistoryTask(ongoingState).execute();
        new LoadHistoryTask(finishedState).execute();
    }

    private class LoadHistoryTask extends UserManager.BaseTask {

        private HistoryPageState state;

        private List<LotteryResult> results;

        public LoadHistoryTask(HistoryPageState state) {
            super(UserBuyHistoryActivity.this, state.showFooter, null);
            this.state = state;
            // loading is set when the task is built, not when it runs, so a loadHistory call made
            // before the task starts is already refused.
            this.state.loading = true;
        }

        @Override
        protected void onPreExecute() {
            emptyView.showLoading();
        }

        @Override
        protected ApiResult request(Void... params) {
            // The result stays null when there is no session or the user or token is empty.
            // onResult then treats it as a failure. A successful fetch is wrapped with status 0.
            ApiResult result = null;
            Credentials credentials = UserManager
                    .getSession(UserBuyHistoryActivity.this);
            if (credentials != null) {
                String user = credentials.getUser();
                String token = credentials.getToken();

                boolean isLogin = !TextUtils.isEmpty(user)
                        && !TextUtils.isEmpty(token);
                if (isLogin) {
                    results = ApiClient.getInstance().fetchBuyHistory(state,
                            user, token);
                    result = new ApiResult();
                    result.data = results;
                    result.status = 0;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ApiResult) result);
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);
            emptyView.showException();

            if (result != null && result.isSuccess()) {
                // An append adds the new page to the existing list. A full reload throws away the
                // old list and adopts the fetched one.
                if (state.refreshing) {
                    state.items.addAll(results);
                } else {
                    // Clearing the old list also empties the adapter's view of it if this tab is
                    // shown. The state then points at the new list.
                    state.items.clear();
                    state.items = results;
                }

                // An empty page marks the end of the data by recording the current item count.
                if (results.isEmpty()) {
                    state.loadedCount = state.items.size();
                }
            } else if (result != null && result.isTokenExpired()) {
                UserManager.handleInvalidToken(UserBuyHistoryActivity.this);
            } else {
                // The network error is only shown when the empty view is hidden, so an empty
                // screen does not also get a popup.
                if (emptyView.getVisibility() != View.VISIBLE
                        && !NetworkUtils
                                .isNetworkConnected(UserBuyHistoryActivity.this)) {
                    NetworkUtils.showNetworkError(UserBuyHistoryActivity.this);
                }
            }

            // Footer visibility is recomputed for the selected tab, which is not always the tab
            // whose task just finished.
            updateFootVisibility();
            state.loading = false;
            if (listView != null) {
                listView.onRefreshComplete();
            }
            // A hidden tab's results stay in its state. onSelect shows them when that tab is
            // chosen.
            if (state != tabStates[selectedTab]) {
                return;
            }
            adapter.setItems(state.items);
            adapter.notifyDataSetChanged();
            // showFooter is cleared only after results are shown for the current tab. loadHistory
            // sets it again before each later task.
            state.showFooter = false;
        }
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
}
