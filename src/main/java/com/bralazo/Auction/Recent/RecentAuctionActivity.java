/*
 * Shows the paged list of revealed auctions for one gid taken from the launching intent. onCreate
 * reads the gid and connects the list view to an adapter over the shared auctions list. It also
 * makes pull-down reload page 1 and pull-up request the next page, then starts the first load.
 * AuctionApi.loadRevealed reports back through onRecordPage, which replaces the list on page 1 or
 * appends to it, and refreshAdapter then tells the adapter to redraw. listView must be looked up
 * before refreshAdapter and setupEmptyView, because both use it.
 */
package com.bralazo.Auction.Recent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.api.auction.AuctionApi;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 最新揭晓界面
 */

public class RecentAuctionActivity extends Activity implements AuctionApi.PagedListCallback {
    
    /** 已拍出的拍卖品列表 */
    private List<AuctionItem> auctions;
    
    /** 列表适配器 */
    private RecentAuctionAdapter adapter;
    
    /** 拍卖品的gid */
    private int auctionGid;

    /** 当前页 */
    private int currentPage;
    
    /**
     * Attached to the list as its empty view; its reload action reloads page 1.
     */
    private ExceptionView emptyView;
    
    private PullToRefreshListView listView;
    
    public RecentAuctionActivity()
    {
        // Created once here, so the adapter and onRecordPage work on the same list instance from
        // the start.
        auctions = new ArrayList<AuctionItem>();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_auction_history_activity_layout);
        
        readGidFromIntent();
        
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        
        // Builds the adapter before it is handed to listView; calls onRefreshComplete on listView,
        // so listView must already be assigned.
        refreshAdapter();
        
        listView.setAdapter(adapter);
        
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Pull-down always restarts at page 1, and onRecordPage clears the old rows when
                // page 1 arrives.
                loadAuctions(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // currentPage starts at 0 and changes only when a page returns rows. For example,
                // after pages 1 and 2 have loaded, a pull-up asks for page 3.
                loadAuctions(currentPage + 1);
            }
        });
        setupEmptyView();
        //初始加载
        loadAuctions(1);
    }
    
    private void setupEmptyView(){

        
        emptyView = (ExceptionView) findViewById(R.id.emptyView);
        
        // The empty state shows a message and an image with no button. An empty-view click does
        // nothing, and reload requests page 1.
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize(){

            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_no_last_goods_data);
                emptyView.setButtonVisibility(View.GONE);
                emptyView.setImageView(R.drawable.my_activitys_empty_icon);
            }

            @Override
            public void onEmptyClick() {

            }

            @Override
            public void onReloadClick() {
                loadAuctions(1);
            }
        });
        // In onCreate listView is assigned before this call, so the empty view does get attached.
        if(listView != null)
            listView.setEmptyView(emptyView);
    }
    
    private void readGidFromIntent()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            // A missing extra yields 0. Any value not above 0 shows the toast, and loading still
            // goes ahead with that gid.
            auctionGid = intent.getIntExtra("RecentAuctionActivity_KEY_EXTRA_GID", 0);
            if(auctionGid > 0 )
                return;
        }
        
        Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
    }
    
    private void refreshAdapter()
    {
        if(auctions == null )
            auctions = new ArrayList<AuctionItem>();
        
        // Ends the pull-to-refresh indicator; onRecordPage also does this before its early return.
        listView.onRefreshComplete();
        
        // The adapter is created only once. Later calls point it at the same list again and notify
        // it, so the rows are redrawn.
        if(adapter == null)
            adapter = new RecentAuctionAdapter(this, auctions);
        adapter.setAuctions(auctions);
        adapter.notifyDataSetChanged();
    }
    
    private void loadAuctions(int type)
    {
        // The int passed on is the page number: 1 for a fresh load, or currentPage + 1 for the
        // next page. This activity serves as both the context and the callback.
        AuctionApi.getInstance().loadRevealed(this, auctionGid, type, this);
    }
    
    @Override
    public void onRecordPage(int status, int page, List<AuctionItem> results) {
        // The indicator is stopped before the empty check, so a page with no rows still ends the
        // spinner.
        if(listView != null)
            listView.onRefreshComplete();
        emptyView.showException();
        
        // A null or empty result leaves the rows and currentPage unchanged, and status is not
        // checked; for example, pulling up past the last page changes nothing.
        if(results == null || results.isEmpty())
            return;
        
        currentPage = page;
        // Page 1 replaces the rows and any other page appends; for example, page 1 with 10 items
        // followed by page 2 with 10 items gives 20 rows.
        if(1 == page)
            auctions.clear();
        auctions.addAll(results);
        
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
