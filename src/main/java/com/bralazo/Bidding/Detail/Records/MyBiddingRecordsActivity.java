/*
 * Shows the user's submitted prices for one bidding in a pull-to-refresh list, five per row.
 * onCreate reads the bidding id, the number to highlight and the total count from the intent
 * extras. It builds the adapter and asks BiddingApi for page 1. Pages come back in onIdList, which
 * appends them, or replaces the list on page 1, and redraws. A pull-up requests the page after
 * currentPage. A pull-down only redraws the records already held and sends no request. The title
 * count comes from the intent extra, not from the loaded records.
 */
package com.bralazo.Bidding.Detail.Records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.bidding.BiddingApi;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyBiddingRecordsActivity extends Activity implements BiddingApi.IdListCallback {
    /**
     * Extra keys that callers use to pass the bidding id, the number to highlight and the record
     * count.
     */
    public static final String KEY_EXTRA_ID = "MyBiddingRecordsActivity_KEY_EXTRA_ID";
    public static final String KEY_EXTRA_NUM = "MyBiddingRecordsActivity_KEY_EXTRA_NUM";
    public static final String KEY_EXTRA_COUNT = "MyBiddingRecordsActivity_KEY_EXTRA_COUNT";

    private PullToRefreshListView listView;
    private RecordsAdapter adapter;

    private int bidId;
    private String bidNumber;
    /**
     * Last page that returned records; stays 0 until the first non-empty page arrives.
     */
    private int currentPage;
    /**
     * The same list object is handed to the adapter, so clearing or appending here changes what
     * the adapter shows.
     */
    private List<String> records = new ArrayList<String>();

    private int totalCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bidding_my_records_activity_layout);

        readIntentExtras();
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // Runs before setAdapter because it is where the adapter is first created; adapter is
        // still null before this call.
        refreshList();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestRecords(currentPage+1);
            }
        });
        // The first load; pull-up then continues from whatever page this sets.
        requestRecords(1);

        updateTitle();
    }

    private void updateTitle() {
        TextView titleView = (TextView) findViewById(R.id.num_title_text);
        // Shows the count from the intent extra, e.g. a count of 7 gives "我的喊价记录 (7个)".
        titleView.setText(String.format("我的喊价记录 (%s个)", totalCount));
    }

    private void refreshList() {
        if (records == null) {
            records = new ArrayList<String>();
        }
        // Ends any pull in progress, so a pull-down finishes at once with no request.
        listView.onRefreshComplete();

        if (adapter == null) {
            adapter = new RecordsAdapter(this, records);
        }
        adapter.setWinningNumber(bidNumber);
        adapter.setItems(records);
        adapter.notifyDataSetChanged();
    }

    private void requestRecords(int page) {
        BiddingApi.getInstance().loadNumbers(this, bidId, page, this);
    }

    @Override
    public void onIdList(int page, List<String> list) {
        // A null or empty page leaves currentPage unchanged, so the next pull-up asks for the same
        // page again; the pull still ends.
        if (list != null && !list.isEmpty()) {
            currentPage = page;
            // Page 1 replaces the held records instead of appending, so reloading page 1 does not
            // duplicate rows.
            if (1 == page){
                records.clear();
            }
            records.addAll(list);
            refreshList();
        } else {
            listView.onRefreshComplete();
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            bidId = intent.getIntExtra(KEY_EXTRA_ID, 0);
            bidNumber = intent.getStringExtra(KEY_EXTRA_NUM);
            totalCount = intent.getIntExtra(KEY_EXTRA_COUNT, 0);
            // With no intent, or an id of 0 or below, a short toast is shown; the activity still
            // loads using that id.
            if (bidId > 0) {
                return;
            }
        }
        Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
    }
}
