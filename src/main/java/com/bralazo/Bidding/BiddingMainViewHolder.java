/*
 * Builds the bidding main screen: a title bar linking to history and rules, two tabs, and a
 * pull-to-refresh list backed by BiddingListAdapter. Tab switches, pull down, pull up, reload and
 * page start all go through loadBiddings, which calls the ongoing or preparing list API for the
 * selected tab with this as the callback. onBiddingLiteListLoadComplete gathers each mode's pages
 * in its own list, copies the selected tab's list into the one list the adapter holds, and
 * refreshes. A per-tab page counter drives pull-up paging.
 */
package com.bralazo.Bidding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;

import com.api.bidding.BiddingApi;
import com.bralazo.ApiUrls;
import com.bralazo.Bidding.MyHistory.MyBiddingHistoryActivity;
import com.bralazo.Bidding.model.BiddingSummary;
import com.bralazo.Main.BaseFragment;
import com.bralazo.MainActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.observer.ReloadObservable;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BiddingMainViewHolder extends BaseFragment
        implements BiddingApi.LiteListCallback, Observer {

    private PullToRefreshListView listView;
    private ExceptionView exceptionView;
    private BiddingListAdapter adapter;

    private TabSelectView tabSelectView;
    /**
     * 0 selects the ongoing tab and 1 the next tab; the two page fields hold the last page
     * received for each mode.
     */
    private int selectedTab;
    private int ongoingPage;
    private int nextPage;

    /**
     * Holds the rows of whichever tab is selected; it is cleared and refilled in place so the
     * adapter's reference to it stays valid.
     */
    private List<BiddingSummary> ongoingItems = new ArrayList<>();

    /**
     * Pages gathered for each mode; a page 1 response replaces the contents and later pages are
     * appended.
     */
    private List<BiddingSummary> ongoingLoaded = new ArrayList<>();
    private List<BiddingSummary> nextLoaded = new ArrayList<>();

    public BiddingMainViewHolder(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.debug("MainBiddingViewHolder", "onCreate MainBiddingViewHolder......");
        super.onCreate(savedInstanceState);
        createView(getContext());
    }

    @Nullable
    @Override
    public View createView(Context context) {
        Logger.debug("MainBiddingViewHolder", "onCreateView MainBiddingViewHolder......");
        rootView = View.inflate(context, R.layout.main_bidding_view_holder_layout, null);
        // refreshList runs before initViews so the adapter exists by the time setAdapter is
        // called; listView is still null here, so only the adapter is created.
        refreshList();
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_item_bidding_list)
                .setLeftVisible(View.VISIBLE).setRightVisible(View.VISIBLE)
                .setRightImageVisible(View.VISIBLE);
        titleBar.setLeftImage(R.drawable.ic_recent_histore_icon);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.launch(getContext(), MyBiddingHistoryActivity.class);
            }
        });
        titleBar.setRightImage(R.drawable.ic_question_rule);
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommandUtil.executeCommand(getContext(), String.format("11#%s", ApiUrls.biddingRuleUrl));
            }
        });

        tabSelectView = (TabSelectView) rootView.findViewById(R.id.tab);
        tabSelectView.setOnItemSelectListener(tabListener);
        tabSelectView.initItemWithThemeColor(new int[]{
                R.string.happy_buy_bidding_main_tab_ongoing, R.string.happy_buy_bidding_main_tab_next});
        // selectedTab starts at 0, so selecting tab 0 here does not pass the index check in
        // tabListener and starts no load through it.
        tabSelectView.select(0);

        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBiddings(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the page after the last one received for the selected tab, so
                // ongoingPage 2 requests page 3.
                if (selectedTab == 0) {
                    loadBiddings(ongoingPage + 1);
                } else {
                    loadBiddings(nextPage + 1);
                }
            }
        });

        initEmptyView();
        listView.setEmptyView(exceptionView);
    }

    private void initEmptyView() {
        exceptionView = (ExceptionView) rootView.findViewById(R.id.emptyView);
        exceptionView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void onEmptyClick() {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
                startActivity(intent);
            }

            @Override
            public void onReloadClick() {
                loadBiddings(1);
            }

            @Override
            public void setEmptyView() {
                exceptionView.setMessage(R.string.happy_buy_des_no_bidding_ongoing_goods_list);
                exceptionView.setImageView(R.drawable.countdown_data_empty);
                exceptionView.setButtonVisibility(View.GONE);
            }
        });
    }

    private TabSelectView.OnItemSelectListener tabListener = new TabSelectView.OnItemSelectListener() {
        @Override
        public void onSelect(int index) {
            // Reselecting the current tab does nothing. Switching loads page 1 of the new tab, and
            // the list keeps showing the old tab's rows until that response arrives.
            if (index != selectedTab) {
                selectedTab = index;
                loadBiddings(1);
            }
        }

        @Override
        public void onClick(int i) {

        }
    };

    /**
     * Creates the list and adapter if needed, hands the adapter the same list, notifies it and
     * ends the pull-to-refresh state once the list view exists.
     */
    private void refreshList() {
        if (null == ongoingItems) {
            ongoingItems = new ArrayList<>();
        }

        if (adapter == null) {
            adapter = new BiddingListAdapter(getContext(), ongoingItems);
        }
        adapter.setItems(ongoingItems);
        adapter.notifyDataSetChanged();

        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void onBiddingLiteListLoadComplete(int mode, int page, List<BiddingSummary> items) {
        // Every response ends the refresh state and sets the empty message to match the selected
        // tab, whether or not rows arrived.
        if (listView != null) {
            listView.onRefreshComplete();
        }
        if (exceptionView != null) {
            exceptionView.showException();
            if (selectedTab == 0) {
                exceptionView.setMessage(R.string.happy_buy_des_no_bidding_ongoing_goods_list);
            } else {
                exceptionView.setMessage(R.string.happy_buy_des_no_bidding_preparing_goods_list);
            }
        }
        // Mode 0 fills the ongoing pages and any other mode fills the next pages. A null list
        // leaves both unchanged, but the visible rows are still rebuilt. For example, page 1 with
        // 10 rows followed by page 2 with 10 rows gives 20.
        if (null != items) {
            if (mode == 0) {
                ongoingPage = page;
                if (1 == page) {
                    ongoingLoaded.clear();
                }
                ongoingLoaded.addAll(items);
            } else {
                nextPage = page;
                if (1 == page) {
                    nextLoaded.clear();
                }
                nextLoaded.addAll(items);
            }
        }

        // The visible rows follow selectedTab rather than the response's mode, so a late reply for
        // the other tab is stored and the current tab is redrawn unchanged.
        ongoingItems.clear();
        if (selectedTab == 0) {
            ongoingItems.addAll(ongoingLoaded);
        } else {
            ongoingItems.addAll(nextLoaded);
        }
        refreshList();
    }

    private void loadBiddings(int page) {
        if (selectedTab == 0) {
            BiddingApi.getInstance().loadOngoingList(getContext(), page, this);
        } else {
            BiddingApi.getInstance().loadPreparingList(getContext(), page, this);
        }
    }

    /**
     * refreshIfNeeded loads page 1 only when isVisible returns false.
     */
    private boolean shouldRefresh() {
        return !isVisible();
    }

    @Override
    public void onPageStart() {
        refreshIfNeeded();
    }

    private void refreshIfNeeded() {
        if (shouldRefresh()) {
            loadBiddings(1);
        }
    }

    @Override
    public void onResume() {
        // Session tracking starts on resume and ends on pause.
        StatsTracker.startSession(getContext());
        refreshIfNeeded();
        Logger.debug("MainBiddingViewHolder", "onResume MainBiddingViewHolder......");
        super.onResume();
    }

    @Override
    public void onPause() {
        StatsTracker.endSession(getContext());
        Logger.debug("MainBiddingViewHolder", "onPause MainBiddingViewHolder......");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug("MainBiddingViewHolder", "onStop MainBiddingViewHolder......");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug("MainBiddingViewHolder", "onDestroy MainBiddingViewHolder......");
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof ReloadObservable) {
        }
    }
}
