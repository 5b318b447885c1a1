/*
 * Builds a vertically stacked home header whose sections are chosen and ordered by a stored or
 * preset config list, with a tab selector added after them. init inflates the layout, adds the
 * configured sections, adds the tab view, then starts a background task that fetches ticker
 * messages and banners and hands them to the notice view and slide pager on the UI thread. The
 * notice view can request more loads and reset the shared fetch counter that caps how many
 * background runs actually hit the network. Attach and detach start and stop banner auto-scroll
 * and ticker scrolling.
 */
package com.bralazo.view.topviews;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.api.model.BannerItem;
import com.api.model.Credentials;
import com.api.model.ScrollMessage;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.activitytimer.ActivityTimeView;
import com.bralazo.home.NoticeView;
import com.bralazo.home.RevealSuggestionView;
import com.bralazo.home.Shortcut;
import com.bralazo.home.UnlimitSlidePager;
import com.bralazo.theme.HomeViewConfig;
import com.bralazo.util.AppPreferences;
import com.bralazo.view.TabSelectView;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LuckyListTopView extends LinearLayout {

    private ViewGroup mRootView;
    private TabSelectView mTabSelectView;

    /**
     * Holds every divider added by initDivide20; created on the first divider, so it stays null
     * when the config has no "boldline" entry.
     */
    private ArrayList<View> mDivier20;

    private ActivityTimeView mTimerView;
    private UnlimitSlidePager mSlidePager;
    private Shortcut mShortcut;
    private RevealSuggestionView mRevealSuggestionView;

    private NoticeView mNoticeView;

    private SellGoodsView mSellGoodsView;

    private AuctionView mAuctionView;

    private BiddingView mBiddingView;

    /**
     * Incremented once per background run; run n fetches only while n < 20, so runs 1 to 19 fetch
     * and the 20th and later skip the network until NoticeView resets it through its callback.
     */
    private long maxFetchDataCount = 0;
    public LuckyListTopView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        // Inflating with this as root attaches the layout's children to this view, so rootview can
        // be looked up right after.
        View.inflate(context, R.layout.lucky_list_top_view_layout, this);

        mRootView = (ViewGroup) findViewById(R.id.rootview);

        // Config sections are added before initTabView, so the tab ends up below them; loadData
        // must come last because the task constructor reads mSlidePager and mNoticeView, which
        // only exist if their sections were configured.
        loadViewConfig();

        initTabView();

        loadData();

    }

    private void initZeroFresh() {
        mTimerView = new ActivityTimeView(getContext());
        mRootView.addView(mTimerView);
        mTimerView.startFetch();
        mTimerView.requestFocus();
    }

    private void initBanner() {
        mSlidePager = new UnlimitSlidePager(getContext());
        mRootView.addView(mSlidePager);
        mSlidePager.initAdapter();
    }

    private void initShortcut() {
        mShortcut = new Shortcut(getContext());
        mRootView.addView(mShortcut);
    }

    private void initReveal() {
        mRevealSuggestionView = new RevealSuggestionView(getContext());
        mRootView.addView(mRevealSuggestionView);
    }

    /**
     * Each call appends another divider, so several "boldline" entries give several dividers; the
     * height comes from a dimension resource and the colour is a fixed light grey.
     */
    private void initDivide20() {

        if (mDivier20 == null){
            mDivier20 = new ArrayList<View>();
        }
        View view = new View(getContext());
        mRootView.addView(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelOffset(R.dimen.detail_user_ids_id_text_size)));
        view.setBackgroundColor(Color.parseColor("#f3f3f3"));
        mDivier20.add(view);
    }

    private void initNoticeView() {
        mNoticeView = new NoticeView(getContext());
        mRootView.addView(mNoticeView);
        // Lets the ticker trigger a fresh background load and reset maxFetchDataCount so fetching
        // can resume after the 20-run cap.
        mNoticeView.setNoticeCallback(new NoticeView.NoticeDataCallback() {
            @Override
            public void loadData(){
                LuckyListTopView.this.loadData();
            }
            @Override
            public void resetFetchDataCount(int count){
                maxFetchDataCount = count;
            }
        });
    }

    private void initSellGoodsView() {
        mSellGoodsView = new SellGoodsView(getContext());
        mRootView.addView(mSellGoodsView);
    }

    private void initAuctionView() {
        mAuctionView = new AuctionView(getContext());
        mRootView.addView(mAuctionView);
    }

    private void initBiddingView() {
        mBiddingView = new BiddingView(getContext());
        mRootView.addView(mBiddingView);
    }

    public void refreshSuggestion(){
        if (mRevealSuggestionView != null){
            mRevealSuggestionView.loadSuggestions();
        }
    }

    /**
     * Restarting here and stopping in onDetachedFromWindow keeps banner auto-scroll and ticker
     * scrolling active only while the view is attached; either section may be absent, hence the
     * null checks.
     */
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        if (mSlidePager != null){
            mSlidePager.scheduleAutoScroll();
        }

        if (mNoticeView != null){
            mNoticeView.startScrolling();
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        if (mSlidePager != null){
            mSlidePager.cancelAutoScroll();
        }

        if (mNoticeView != null){
            mNoticeView.stopScrolling();
        }
    }


    /**
     * The tab view is always created in init, so this and setSelect can delegate without a null
     * check.
     */
    public void setOnItemSelectListener(TabSelectView.OnItemSelectListener listener){
        mTabSelectView.setOnItemSelectListener(listener);
    }

    private void initTabView() {
        mTabSelectView = new TabSelectView(getContext());
        mRootView.addView(mTabSelectView);
        // The cast relies on mRootView generating LinearLayout params on addView, so rootview must
        // be a LinearLayout.
        LinearLayout.LayoutParams params = (LayoutParams) mTabSelectView.getLayoutParams();
        params.height = getResources().getDimensionPixelOffset(R.dimen.tab_select_height);
        mTabSelectView.setLayoutParams(params);

        mTabSelectView.setBackgroundColor(getResources().getColor(R.color.global_background_color));
        mTabSelectView.initItemWithThemeColor(new int[]{R.string.happy_buy_btn_hot, R.string.happy_buy_btn_new,
                R.string.happy_buy_btn_fast, R.string.happy_buy_btn_expensive, R.string.happy_buy_btn_easy
        }, R.dimen.normal_content_size_level_5, R.dimen.normal_content_size_level_6);

        mTabSelectView.setDividerVisibility(View.VISIBLE);
    }


    public void setSelect(int index){
        mTabSelectView.select(index);
    }



    /**
     * Each call builds a new task because an AsyncTask instance can be executed only once.
     */
    private void loadData(){

        new LoadDataTask().execute();
    }

    /**
     * The timer fetch restarts only when a timer section exists and is visible; the pull-down
     * refresh of the other sections runs regardless.
     */
    public void refreshTimer(){
        if (mTimerView != null && mTimerView.getVisibility() == View.VISIBLE){
            mTimerView.startFetch();
        }
        // 同时会刷新下面3个view（出售、拍卖、竞价）
        refreshDataByPullDown();
    }

    // 局部刷新出售商品、拍卖、竞价view
    private void refreshDataByPullDown() {
        if(mSellGoodsView!=null){
            mSellGoodsView.loadData();
        }
        if(mAuctionView!=null){
            mAuctionView.syncData();
        }
        if(mBiddingView!=null){
            mBiddingView.syncData();
        }


        if(mRevealSuggestionView !=null){
            mRevealSuggestionView.loadSuggestions();
        }
    }


    /**
     * Uses the stored JSON if present, else the preset list; a null or empty result adds no
     * sections at all, while a non-empty list with fewer than 6 entries is swapped for the preset,
     * e.g. a stored config of 4 entries yields the preset layout.
     */
    private void loadViewConfig() {
        List<HomeViewConfig> list;
        String json = AppPreferences.getHomeViewConfig(getContext());
        if (json == null) {
            list = HomeViewConfig.loadPresetList(getContext());
        } else {
            list = HomeViewConfig.parseList(json);
        }

        if (list != null && !list.isEmpty()){
            if (list.size() < 6){
                list = HomeViewConfig.loadPresetList(getContext());
            }
            showViews(list);
        }
    }

    private void showViews(List<HomeViewConfig> list) {

        // Sections are added in ascending count order; Collections.sort is stable, so equal counts
        // keep their config order, and a count of zero or less disables the entry in the loop
        // below.
        Collections.sort(list, new Comparator<HomeViewConfig>() {
            @Override
            public int compare(HomeViewConfig lhs, HomeViewConfig rhs) {
                return lhs.count < rhs.count ? -1 : (lhs.count > rhs.count ? 1 : 0);
            }
        });

        for (HomeViewConfig config : list) {
            if (config.count > 0) {
                // Unknown types add nothing; a repeated type adds another instance and the field
                // then points at the latest one.
                if (config.type.equals("zero_fresh")) {
                    initZeroFresh();
                } else if (config.type.equals("banner")) {
                    initBanner();
                } else if (config.type.equals("shortcut")) {
                    initShortcut();
                } else if (config.type.equals("revealed")) {
                    initReveal();
                }else if(config.type.equals("scrolling")){
                    initNoticeView();
                }else if(config.type.equals("boldline")) {
                    initDivide20();
                } else if(TextUtils.equals(config.type, "sell_goods")){
                    initSellGoodsView();
                } else if(TextUtils.equals(config.type, "bidding_goods")){
                    initBiddingView();
                }else if(TextUtils.equals(config.type, "auction_goods")){
                    initAuctionView();
                }
            }
        }
    }

    /**
     * INVISIBLE keeps the tab's space in the layout, so hiding and showing does not shift the
     * sections above.
     */
    public void hideTab(){
        if(mTabSelectView!=null){
            mTabSelectView.setVisibility(INVISIBLE);
        }
    }

    public void showTab(){
        if(mTabSelectView!=null){
            mTabSelectView.setVisibility(VISIBLE);
        }
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        private List<ScrollMessage> scrollingMessages;
        private List<BannerItem> bannerMessages;

        private boolean mBannerEmpty;
        private boolean mTickerEmpty;

        LoadDataTask(){
            // The context and view state are read on the UI thread when the task is created.
            mContext = LuckyListTopView.this.getContext();
            // Snapshots emptiness on the UI thread; a missing pager or notice view counts as
            // empty, which lets presets be loaded.
            mBannerEmpty = mSlidePager == null || mSlidePager.isBannerEmpty();
            mTickerEmpty = mNoticeView == null || mNoticeView.getScrollMessageProvider().isEmpty();
        }

        @Override
        protected Void doInBackground(Void... params) {
            maxFetchDataCount++;
            if (maxFetchDataCount < 20){
                Credentials credentials = UserManager.getSession(mContext);
                scrollingMessages = ApiClient.getInstance().fetchSlides(credentials);
                // Presets replace the fetch result only when the fetch returned nothing and the
                // view had nothing to show, so existing content is not overwritten by presets.
                if (shouldLoadPresetScrollingMessage()){
                    scrollingMessages = ScrollMessage.loadPreset(mContext);
                }
                bannerMessages = ApiClient.getInstance().fetchNotices(credentials);
                if (shouldLoadPresetBannerMessage()){
                    bannerMessages = BannerItem.loadPreset(mContext);
                }
            }
            return null;
        }

        private boolean shouldLoadPresetBannerMessage() {
            return ((bannerMessages == null || bannerMessages.isEmpty()) && mBannerEmpty);
        }

        private boolean shouldLoadPresetScrollingMessage() {
            return ((scrollingMessages == null || scrollingMessages.isEmpty()) && mTickerEmpty);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mNoticeView != null){
                mNoticeView.setLastFetchTime(System.currentTimeMillis());
                // Emptiness is read before setMessages so the ticker animation is prepared and
                // started only when messages first arrive; a null list leaves current messages
                // untouched.
                boolean wasEmpty = mNoticeView.getScrollMessageProvider().isEmpty();
                if (scrollingMessages != null){
                    mNoticeView.getScrollMessageProvider().setMessages(scrollingMessages);
                }
                if (wasEmpty){
                    mNoticeView.prepareAnimation();
                    mNoticeView.startScrolling();
                }
            }
            if (mSlidePager != null){
                if (bannerMessages != null){
                    mSlidePager.setBannerMessages(bannerMessages);
                }
                // Runs after every task, including ones that skipped fetching, and always jumps
                // back to the first banner.
                mSlidePager.refreshBanners();
                mSlidePager.setCurrentBanner(0);
            }

        }
    }



}
