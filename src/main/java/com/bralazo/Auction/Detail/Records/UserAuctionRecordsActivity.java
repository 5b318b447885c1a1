/*
 * Shows a paged, pull-to-refresh list of all bid records for one auction, fetched through the
 * auction API. The auction id, a price and a count come from intent extras read before the first
 * load. Pull-down reloads page 1, and pull-up asks for the page after the last one that returned
 * data. Replies arrive in onMyRecords, which merges them into the shared records list and calls
 * refreshAdapter to stop the refresh animation and redraw.
 */
package com.bralazo.Auction.Detail.Records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.api.auction.AuctionApi;
import com.bralazo.Auction.model.AuctionBidRecord;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UserAuctionRecordsActivity extends Activity implements AuctionApi.RecordsCallback {

    private PullToRefreshListView listView;
    private UserAuctionRecordsAdapter adapter;

    /**
     * Read from the intent, and 0 when the extra or the intent is missing.
     */
    private int auctionId;
    /**
     * Given to the adapter as its leading price on each refresh.
     */
    private double num;
    private int count;
    /**
     * Last page that returned records; pull-up asks for currentPage + 1, and it stays 0 until a
     * non-empty page arrives.
     */
    private int currentPage;

    /**
     * Shared with the adapter: pages are appended here, and page 1 clears it first.
     */
    private List<AuctionBidRecord> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auction_user_records_activity_layout);

        readIntentExtras();

        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // Creates the adapter before setAdapter, because refreshAdapter builds it only on its
        // first call.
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

        loadRecords(1);
    }

    private void loadRecords(int page) {
        // This activity is passed as the callback, so results are delivered to onMyRecords.
        AuctionApi.getInstance().loadRecords(this, auctionId, page, 20, this);
    }

    @Override
    public void onMyRecords(int page, List<AuctionBidRecord> records) {
        // A null or empty page only ends the refresh indicator. currentPage and the list stay as
        // they were, so the next pull-up repeats the same page.
        if (null == records || records.isEmpty()) {
            listView.onRefreshComplete();
            return;
        }

        this.currentPage = page;

        // Page 1 means a fresh load, so old rows are cleared before appending. Later pages append
        // after the rows already shown.
        if (1 == page) {
            this.records.clear();
        }

        this.records.addAll(records);

        refreshAdapter();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (null != intent) {
            auctionId = intent.getIntExtra("UserAuctionRecordsActivity_KEY_EXTRA_ID", 0);
            num = intent.getDoubleExtra("UserAuctionRecordsActivity_KEY_EXTRA_NUM", 0);
            count = intent.getIntExtra("UserAuctionRecordsActivity_KEY_EXTRA_COUNT", 0);

            // Only a positive id returns silently. A missing intent or an id of 0 or less shows
            // the toast, but loading still proceeds with that id.
            if (auctionId > 0) {
                return;
            }
        }

        Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
    }

    private void refreshAdapter() {
        if (null == records) {
            records = new ArrayList<>();
        }

        // Called on every refresh, so the pull-to-refresh indicator is closed whenever data is
        // redrawn.
        listView.onRefreshComplete();

        if (null == adapter) {
            adapter = new UserAuctionRecordsAdapter(this, records);
        }

        // setItems runs next and, for a non-empty list, overwrites this value with the first
        // record's price, so num only applies to an empty list.
        adapter.setLeadingPrice(num);
        adapter.setItems(records);
        adapter.notifyDataSetChanged();
    }
}
