/*
 * Shows auction history in three tabs (all, ongoing and finished), each loaded page by page
 * through its own API call. Selecting a tab stores its index, resets paging and requests page 1;
 * pull-down reloads page 1 and pull-up the next page. Each tab accumulates its own list, and
 * onRecordPage copies the active tab's list into the shared records list that the adapter
 * displays. Replies tagged with a tab other than the selected one are dropped.
 */
package com.bralazo.Auction.MyHistory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.api.auction.AuctionApi;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyAuctionHistoryActivity extends Activity implements AuctionApi.PagedListCallback {

    private TabSelectView tabView;

    private PullToRefreshListView listView;
    private MyAuctionHistoryAdapter adapter;

    /**
     * Index of the selected tab, set by the tab listener. 0 is all, 1 is ongoing, and any other
     * value picks the announced list.
     */
    private int tabIndex;
    /**
     * Last page that returned items; reset to 0 on each tab switch.
     */
    private int currentPage;

    /**
     * The list the adapter displays, rebuilt from one of the three per-tab lists below.
     */
    private List<AuctionItem> records = new ArrayList<>();
    private List<AuctionItem> allRecords = new ArrayList<>();
    private List<AuctionItem> ongoingRecords = new ArrayList<>();
    private List<AuctionItem> finishedRecords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auction_my_history_activity_layout);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_auction_history_title)
                .setLeftVisible(View.VISIBLE)
                .setRightVisible(View.VISIBLE)
                .setRightImageVisible(View.VISIBLE);

        // Runs after the chained call made the right area visible, so the final state is GONE.
        titleBar.setRightVisible(View.GONE);

        tabView = (TabSelectView) findViewById(R.id.tab);
        // onCreate issues no load call itself. Requests start from the listener's onSelect or from
        // a pull.
        tabView.setOnItemSelectListener(tabSelectListener);
        tabView.initItemWithThemeColor(new int[] {
                R.string.happy_buy_all,
                R.string.happy_buy_ongoing,
                R.string.happy_buy_finished
        });

        tabView.select(0);

        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // Builds the adapter before setAdapter, since refreshAdapter creates it only on its first
        // call.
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
        if (null == adapter) {
            adapter = new MyAuctionHistoryAdapter(this, records);
        }

        listView.onRefreshComplete();
        adapter.setItems(records);
        adapter.notifyDataSetChanged();
    }

    private void loadRecords(int page) {
        // The tab index picks the API call. 0 loads all records, 1 ongoing ones, and any other
        // index announced ones.
        if (0 == this.tabIndex) {
            AuctionApi.getInstance().loadAllRecords(this, page, this);
        } else if (1 == this.tabIndex) {
            AuctionApi.getInstance().loadOngoingRecords(this, page, this);
        } else {
            AuctionApi.getInstance().loadAnnouncedRecords(this, page, this);
        }
    }

    @Override
    public void onRecordPage(int tab, int page, List<AuctionItem> records) {
        // Drops replies for a tab that is no longer selected, such as a page for tab 0 arriving
        // after a switch to tab 2.
        if (tab != tabIndex) {
            return;
        }

        // Page 1 clears the shown list before the empty check, so an empty first page leaves the
        // list blank rather than showing the previous tab's items.
        if (1 == page) {
            this.records.clear();
        }

        // An empty page still ends the refresh through refreshAdapter. currentPage is not
        // advanced, so pull-up asks for the same page again.
        if (null == records || records.size() <= 0) {
            refreshAdapter();
            return;
        }

        currentPage = page;

        // each tab list holds all pages loaded so far, so the shown list is rebuilt from it
        if (0 == tab) {
            if (1 == page) {
                allRecords.clear();
            }
            allRecords.addAll(records);
            this.records.clear();
            this.records.addAll(allRecords);
        } else if (1 == tab) {
            if (1 == page) {
                ongoingRecords.clear();
            }
            ongoingRecords.addAll(records);
            this.records.clear();
            this.records.addAll(ongoingRecords);
        } else if (2 == tab) {
            if (1 == page) {
                finishedRecords.clear();
            }
            finishedRecords.addAll(records);
            this.records.clear();
            this.records.addAll(finishedRecords);
        }

        refreshAdapter();
    }

    private TabSelectView.OnItemSelectListener tabSelectListener =
            new TabSelectView.OnItemSelectListener() {
        @Override
        public void onSelect(int index) {
            // Switching tabs resets paging and reloads from page 1. The shown list changes only
            // when that page's reply arrives.
            tabIndex = index;
            currentPage = 0;
            loadRecords(1);
        }

        @Override
        public void onClick(int index) {

        }
    };
}
