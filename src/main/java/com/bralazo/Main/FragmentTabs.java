/*
 * Builds the list of tab pages from the bottom bar's tab configuration and fans the host's
 * lifecycle calls out to every page. Each configured tag maps to one page class in configuration
 * order. The dispatch methods forward create, stop, pause, resume and destroy to the pages in that
 * same order; start and restart are not forwarded here.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bralazo.Auction.AuctionViewHolder;
import com.bralazo.Bidding.BiddingMainViewHolder;
import com.bralazo.lottery.MainLotteryViewHolder;
import com.bralazo.view.BottomBarView;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabs {

    /**
     * Holds the pages in tab-config order; getFragment indexes straight into it, so an index past
     * the end throws.
     */
    List<BaseFragment> fragments = new ArrayList<BaseFragment>();

    public FragmentTabs(Activity activity) {
        List<BottomBarView.TabItem> tabConfig = BottomBarView.loadTabConfig(activity);
        int count = tabConfig.size();
        // At most the first eight configured tabs become pages; for example a config of ten tabs
        // yields pages for entries 0 to 7 only.
        if (count >= 8) {
            count = 8;
        }
        for (int i = 0; i < count; i++) {
            BottomBarView.TabItem item = tabConfig.get(i);
            // A tag matching none of these branches adds no page, so every later page sits one
            // index lower than its tab entry.
            if (TextUtils.equals(item.tag, "main")) {
                fragments.add(new LuckyListFragment(activity));
            } else if (TextUtils.equals(item.tag, "auction")) {
                fragments.add(new AuctionViewHolder(activity));
            } else if (TextUtils.equals(item.tag, "bidding")) {
                fragments.add(new BiddingMainViewHolder(activity));
            } else if (TextUtils.equals(item.tag, "lottery")) {
                fragments.add(new MainLotteryViewHolder(activity));
            } else if (TextUtils.equals(item.tag, "my")) {
                fragments.add(new ProfileFragment(activity));
            } else if (TextUtils.equals(item.tag, "draw")) {
                fragments.add(new CountDownFragment(activity));
            } else if (TextUtils.equals(item.tag, "discovery")) {
                fragments.add(new DiscoverFragment(activity));
            } else if (TextUtils.equals(item.tag, "cart")) {
                fragments.add(new CartFragment(activity));
            } else if (TextUtils.equals(item.tag, "gamecity")) {
                GameCityFragment gameCityFragment = new GameCityFragment(activity);
                // The game-city page is the only one given a value from the tab entry, its url.
                gameCityFragment.url = item.url;
                fragments.add(gameCityFragment);
            }
        }
    }

    public List<BaseFragment> getFragments() {
        return fragments;
    }

    public BaseFragment getFragment(int index) {
        return fragments.get(index);
    }

    public void dispatchCreate(Bundle savedInstanceState) {
        for (BaseFragment fragment : fragments) {
            fragment.onCreate(savedInstanceState);
        }
    }

    public void dispatchStop() {
        for (BaseFragment fragment : fragments) {
            fragment.onStop();
        }
    }

    public void dispatchPause() {
        for (BaseFragment fragment : fragments) {
            fragment.onPause();
        }
    }

    public void dispatchResume() {
        for (BaseFragment fragment : fragments) {
            fragment.onResume();
        }
    }

    public void dispatchDestroy() {
        for (BaseFragment fragment : fragments) {
            fragment.onDestroy();
        }
    }
}
