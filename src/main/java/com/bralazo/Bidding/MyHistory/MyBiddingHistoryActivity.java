/*
 * Lists the user's bidding history under three tabs (all, ongoing, finished) sharing one
 * pull-to-refresh list. Selecting a tab stores its index, resets paging and requests page 1.
 * Pull-down reloads page 1 and pull-up requests the next page. Requests are sent only from those
 * listeners, so the first page loads through the tab listener. onRecordList drops responses for a
 * tab that is no longer selected. It keeps a separate accumulated list per tab and copies the
 * current tab's list into shownRecords, the list the adapter displays.
 */
package com.bralazo.Bidding.MyHistory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.api.bidding.BiddingApi;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyBiddingHistoryActivity extends Activity implements BiddingApi.RecordListCallback {
    private PullToRefreshListView listView;
    private TabSelectView tabs;

    private int currentPage;
    private int tabType;
    /**
     * The list object the adapter holds; it is cleared and refilled but never replaced, so the
     * adapter keeps seeing it.
     */
    private List<BiddingRecord> shownRecords = new ArrayList<BiddingRecord>();

    /**
     * Accumulated pages per tab, rebuilt from page 1 whenever page 1 arrives for that tab.
     */
    private List<BiddingRecord> allRecords = new ArrayList<BiddingRecord>();
    private List<BiddingRecord> ongoingRecords = new ArrayList<BiddingRecord>();
    private List<BiddingRecord> finishedRecords = new ArrayList<BiddingRecord>();

    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bidding_my_history_activity_layout);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_bidding_history_title).setLeftVisible(View.VISIBLE).setRightVisible(View.VISIBLE).setRightImageVisible(View.VISIBLE);
        // The right area ends up hidden, since this runs after the chain that made it visible.
        titleBar.setRightVisible(View.GONE);

        tabs = (TabSelectView) findViewById(R.id.tab);
        // Listener is set before initItem and select so the initial select(0) can reach onSelect.
        tabs.setOnItemSelectListener(tabSelectListener);
        tabs.initItemWithThemeColor(new int[]{R.string.happy_buy_all, R.string.happy_buy_ongoing, R.string.happy_buy_finished});
        tabs.select(0);

        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        refreshAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(currentPage + 1);
            }
        });
    }

    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new HistoryAdapter(this, shownRecords);
        }
        // Ends any pull in progress, including when the result added nothing.
        listView.onRefreshComplete();
        adapter.setItems(shownRecords);
        adapter.notifyDataSetChanged();
    }

    private void loadRecords(int page) {
        // Tab 0 loads all records, 1 ongoing, and any other index announced ones.
        if (tabType == 0) {
            BiddingApi.getInstance().loadAllRecords(this, page, this);
        } else if (1 == tabType){
            BiddingApi.getInstance().loadOngoingRecords(this, page, this);
        } else {
            BiddingApi.getInstance().loadAnnouncedRecords(this, page, this);
        }
    }

    @Override
    public void onRecordList(int tab, int page, List<BiddingRecord> list) {
        if (tab != tabType) {
            return;
        }
        // Page 1 clears the display even when the page is empty, so an empty first page leaves a
        // blank list; an empty later page leaves the display and currentPage unchanged.
        if (1 == page) {
            shownRecords.clear();
        }

        if (list != null && list.size() > 0) {
            currentPage = page;
            // shownRecords is rebuilt from the tab's full list, e.g. ongoing page 1 with 10 items
            // and page 2 with 10 gives 20 shown.
            shownRecords.clear();
            // A tab value outside 0 to 2 leaves shownRecords empty.
            if (tab == 0) {
                if (1 == page) {
                    allRecords.clear();
                }
                allRecords.addAll(list);
                shownRecords.addAll(allRecords);
            } else if (tab == 1) {
                if (1 == page) {
                    ongoingRecords.clear();
                }
                ongoingRecords.addAll(list);
                shownRecords.addAll(ongoingRecords);
            } else if (tab == 2) {
                if (1 == page) {
                    finishedRecords.clear();
                }
                finishedRecords.addAll(list);
                shownRecords.addAll(finishedRecords);
            }
        }

        refreshAdapter();
    }

    private TabSelectView.OnItemSelectListener tabSelectListener = new TabSelectView.OnItemSelectListener() {
        @Override
        public void onClick(int index) {

        }

        @Override
        public void onSelect(int index) {
            tabType = index;
            // Reset so a pull-up before the new tab's first page arrives asks for page 1.
            currentPage = 0;
            loadRecords(1);
        }

    };

    /**
     * The lifecycle overrides from here on only forward to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
