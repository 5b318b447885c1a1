/*
 * Shows the recent reveal records for a single goods id as a paged pull-to-refresh list. onCreate
 * reads the id from the Intent, builds the adapter over the shared items list and requests page 1.
 * Pulling down loads page 1 again and pulling up loads currentPage + 1. Both go through
 * BiddingApi, which reports back to onRecordList. That callback merges the page into items,
 * updates currentPage and refreshes the adapter. An empty or null page leaves the data as it was.
 */
package com.bralazo.Bidding.Recent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.api.bidding.BiddingApi;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 近期揭晓商品
 */
public class RecentBiddingActivity extends Activity implements BiddingApi.RecordListCallback {

    private PullToRefreshListView listView;
    private ExceptionView exceptionView;
    private BiddingRecentAdapter adapter;
    private List<BiddingRecord> items = new ArrayList<>();
    /**
     * Last page that returned records. It advances only when a page has data, so after a failed or
     * empty load a pull-up asks for the same next page again.
     */
    private int currentPage;
    private int biddingGid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_bidding_history_activity_layout);
        readGidFromIntent();

        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // listView must already be found here, because refreshAdapter calls onRefreshComplete on
        // it. The adapter also has to exist before setAdapter is called on the next line.
        refreshAdapter();
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after pages 1 and 2 have loaded, currentPage is 2 and this requests
                // page 3.
                loadPage(currentPage + 1);
            }
        });
        initEmptyView();

        loadPage(1);
    }

    private void initEmptyView() {
        exceptionView = (ExceptionView) findViewById(R.id.emptyView);
        exceptionView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {
                exceptionView.setMessage(R.string.happy_buy_no_last_goods_data);
                exceptionView.setButtonVisibility(View.GONE);
                exceptionView.setImageView(R.drawable.my_activitys_empty_icon);
            }

            @Override
            public void onReloadClick() {
                loadPage(1);
            }

            @Override
            public void onEmptyClick() {

            }
        });
        if (listView != null) {
            listView.setEmptyView(exceptionView);
        }
    }

    private void readGidFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as 0. Any value that is not positive shows a short toast, but
            // onCreate still goes on and later requests pages with that id.
            biddingGid = intent.getIntExtra("RecentBiddingActivity_KEY_EXTRA_GID", 0);
            if (biddingGid > 0) {
                return;
            }
        }
        Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
    }

    private void refreshAdapter() {
        if (items == null) {
            items = new ArrayList<>();
        }
        // Ends any running pull gesture before the list is handed back to the adapter.
        listView.onRefreshComplete();
        if (adapter == null) {
            adapter = new BiddingRecentAdapter(this, items);
        }
        // Passes the same list object that onRecordList changes in place. The notify call makes
        // the widget read the new count and rows.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void loadPage(int page) {
        BiddingApi.getInstance().loadRevealed(this, biddingGid, page, this);
    }

    @Override
    public void onRecordList(int errCode, int page, List<BiddingRecord> items) {
        if (listView != null) {
            listView.onRefreshComplete();
        }
        exceptionView.showException();
        // An empty or null page keeps the rows already shown and does not move currentPage. So a
        // pull-up past the last page shows nothing new and asks for the same page next time.
        if (items == null || items.isEmpty()) {
            // 加载错误以后不更新现有的数据
            return;
        }
        currentPage = page;
        // Page 1 comes from the first load, a pull-down or a reload tap, so it replaces the whole
        // list. Later pages are added to the end.
        if (1 == page) {
            this.items.clear();
        }
        this.items.addAll(items);
        refreshAdapter();

    }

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
