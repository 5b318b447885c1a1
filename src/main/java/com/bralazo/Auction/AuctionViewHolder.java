/*
 * Runs the auction page: a title bar, two tabs for ongoing and upcoming auctions, and a
 * pull-to-refresh list. loadPage asks AuctionApi for one page of the selected tab.
 * onAuctionLiteListLoadComplete stores the reply in the list for its type, then copies the
 * selected tab's list into displayItems, which the adapter shares by reference. Each tab keeps its
 * own items and last loaded page, so pulling up requests the next page of that tab only.
 */
package com.bralazo.Auction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;

import com.api.auction.AuctionApi;
import com.bralazo.ApiUrls;
import com.bralazo.Auction.MyHistory.MyAuctionHistoryActivity;
import com.bralazo.Auction.model.AuctionBrief;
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

/**
 * Main auction page with tabs for ongoing and upcoming auctions.
 */

public class AuctionViewHolder extends BaseFragment implements AuctionApi.LiteListCallback, Observer {
    /**
     * 0 for the ongoing tab, 1 for upcoming; it chooses both the request in loadPage and which
     * stored list is displayed.
     */
    private int currentTab;
    /**
     * Last page received for each tab, updated only when a reply carries a list; pulling up
     * requests one more.
     */
    private int ongoingPage;
    private int nextPage;

    private TabSelectView tabView;
    private PullToRefreshListView listView;
    private AuctionListAdapter adapter;
    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<AuctionBrief> displayItems = new ArrayList<AuctionBrief>();
    private List<AuctionBrief> ongoingItems = new ArrayList<AuctionBrief>();
    private List<AuctionBrief> nextItems = new ArrayList<AuctionBrief>();
    private ExceptionView emptyView;
    /**
     * Reselecting the current tab does nothing; switching reloads page 1 of the new tab, and the
     * list changes only when the reply arrives.
     */
    private TabSelectView.OnItemSelectListener tabListener = new TabSelectView.OnItemSelectListener() {
        @Override
        public void onSelect(int position) {
            if (position != currentTab) {
                currentTab = position;
                loadPage(1);
            }
        }
        @Override
        public void onClick(int position) {}
    };

    public AuctionViewHolder(Activity context) {
        super(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.debug("MainAuctionViewHolder", "onCreate MainAuctionView......");
        super.onCreate(savedInstanceState);
        // createView is called directly here, so rootView and the adapter exist once onCreate
        // returns.
        createView(getContext());
    }

    @Nullable
    @Override
    public View createView(Context context) {
        Logger.debug("MainAuctionViewHolder", "onCreateView MainAuctionView......");
        rootView = View.inflate(context, R.layout.main_auction_view_holder_layout, null);
        // Runs before initViews so the adapter exists when the list takes it; listView is still
        // null at this point, so no refresh-complete call happens.
        refreshAdapter();
        initViews(rootView);
        return rootView;
    }

    private void initViews(View view) {
        TitleBar bar = (TitleBar) rootView.findViewById(R.id.titlebar);
        bar.setTitle(R.string.happy_buy_item_auction_list).setLeftVisible(View.VISIBLE).setRightVisible(View.VISIBLE).setRightImageVisible(View.VISIBLE);
        bar.setLeftImage(R.drawable.ic_recent_histore_icon);
        bar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.launch(getContext(), MyAuctionHistoryActivity.class);
            }
        });
        bar.setRightImage(R.drawable.ic_question_rule);
        bar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rule page is handed to CommandUtil as a command string, with the rule URL
                // appended after the "11#" prefix.
                CommandUtil.executeCommand(getContext(), String.format("11#%s", ApiUrls.auctionRuleUrl));
            }
        });
        tabView = (TabSelectView) rootView.findViewById(R.id.tab);
        tabView.setOnItemSelectListener(tabListener);
        tabView.initItemWithThemeColor(new int[]{R.string.happy_buy_auction_main_tab_ongoing, R.string.happy_buy_auction_main_tab_next,});
        // currentTab already holds 0, so even if this selection reaches tabListener it starts no
        // load; the first load comes from refreshIfNeeded.
        tabView.select(0);

        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the page after the one last stored for the visible tab, e.g.
                // ongoingPage 2 requests page 3.
                if (currentTab == 0) {
                    loadPage(ongoingPage + 1);
                } else {
                    loadPage(nextPage + 1);
                }
            }
        });
        initEmptyView();
        listView.setEmptyView(emptyView);
    }

    private void initEmptyView() {
        emptyView = (ExceptionView) rootView.findViewById(R.id.emptyView);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void onEmptyClick() {
                // The empty-state button returns to the main screen at the tab index given by
                // BottomBarView.
                Intent mainIntent = new Intent(getContext(), MainActivity.class);
                mainIntent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
                startActivity(mainIntent);
            }

            @Override
            public void onReloadClick() {
                loadPage(1);
            }

            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_des_no_auction_goods_list);
                emptyView.setImageView(R.drawable.countdown_data_empty);
                emptyView.setButtonVisibility(View.GONE);
            }
        });
    }

    /**
     * Creates the adapter over displayItems on first use, then rebinds and notifies it, and ends
     * any pull-to-refresh animation once the list exists.
     */
    private void refreshAdapter() {
        if (displayItems == null) {
            displayItems = new ArrayList<AuctionBrief>();
        }
        if (adapter == null) {
            adapter = new AuctionListAdapter(getContext(), displayItems);
        }
        adapter.setItems(displayItems);
        adapter.notifyDataSetChanged();
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    private void loadPage(int page) {
        if (currentTab == 0) {
            AuctionApi.getInstance().loadOngoingActivities(getContext(), page, this);
        } else {
            AuctionApi.getInstance().loadPreparingActivities(getContext(), page, this);
        }
    }

    @Override
    public void onAuctionLiteListLoadComplete(int type, int page, List<AuctionBrief> auctionLiteList) {
        if (this.listView != null) {
            this.listView.onRefreshComplete();
        }

        if (this.emptyView != null) {
            emptyView.showException();
            if (currentTab == 0) {
                emptyView.setMessage(R.string.happy_buy_des_no_auction_ongoing_goods_list);
            } else {
                emptyView.setMessage(R.string.happy_buy_des_no_auction_preparing_goods_list);
            }
        }

        if (auctionLiteList != null) {
            // The reply's type, not currentTab, picks the store, so a late reply for the other tab
            // still lands in the right list. Page 1 replaces the stored items and later pages
            // append, e.g. pages 1 and 2 of 10 items each leave 20.
            if (type == 0) {
                ongoingPage = page;
                if (1 == page) {
                    ongoingItems.clear();
                }
                ongoingItems.addAll(auctionLiteList);
            } else {
                nextPage = page;
                if (1 == page) {
                    nextItems.clear();
                }
                nextItems.addAll(auctionLiteList);
            }
        }

        // Display is rebuilt from the selected tab's store even when the reply list was null, so a
        // switched tab still shows its cached items.
        displayItems.clear();
        if (currentTab == 0) {
            displayItems.addAll(ongoingItems);
        } else {
            displayItems.addAll(nextItems);
        }
        refreshAdapter();
    }

    /**
     * True when the fragment is not visible, so refreshIfNeeded reloads page 1 of the selected tab
     * only in that case.
     */
    private boolean needsLoad() {
        return !isVisible();
    }
    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onPageStart() {
        refreshIfNeeded();
    }

    private void refreshIfNeeded() {
        if (needsLoad()) {
            loadPage(1);
        }
    }

    @Override
    public void onResume() {
        // The stats session opens before the conditional refresh and is closed again in onPause.
        StatsTracker.startSession(getContext());
        refreshIfNeeded();
        Logger.debug("MainAuctionViewHolder", "onResume MainAuctionView......");
        super.onResume();
    }

    @Override
    public void onPause() {
        StatsTracker.endSession(getContext());
        Logger.debug("MainAuctionViewHolder", "onPause MainAuctionView......");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug("MainAuctionViewHolder", "onStop MainAuctionView......");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug("MainAuctionViewHolder", "onDestroy MainAuctionView......");
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ReloadObservable) {

        }
    }
}
