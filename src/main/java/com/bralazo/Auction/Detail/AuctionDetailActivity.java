/*
 * A screen for one auction term. It reads a gid and an id from the intent and loads the auction
 * through AuctionApi on every resume, pull-down, bid result and countdown finish. A successful
 * load binds the images, status title, countdown view and action buttons, then requests bid
 * records. While the auction is running, it also schedules a one-shot handler message that
 * triggers the next load, so polling continues as a chain that stops when the screen is not
 * active. Bids go out either as a single purchase or, for automatic raising, through an amount
 * picked in AuctionAmountDialog; the pay result toasts a message and reloads.
 */
package com.bralazo.Auction.Detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.auction.AuctionApi;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.Auction.Recent.RecentAuctionActivity;
import com.bralazo.Auction.model.AuctionBidRecord;
import com.bralazo.Auction.model.AuctionInfo;
import com.bralazo.Bidding.Alert.BiddingAlertManager;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.home.CirclePageIndicator;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.view.PageIndicator;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * AuctionApi reports back through onDetail, onMyRecords and onPayResult, and the countdown view
 * calls onFinish when it runs out.
 */
public class AuctionDetailActivity extends Activity implements View.OnClickListener
	, AuctionApi.DetailCallback
	, AuctionApi.RecordsCallback
	, AuctionApi.PayCallback
    , AuctionDetailView.AuctionCountdownCallback
{
    private PullToRefreshScrollView scrollView;
	private ViewPager viewPager;
	
	private ImagePagerAdapter adapter;
	private PageIndicator pageIndicator;

    private AuctionDetailView auctionDetailView;
	private AuctionRecordsView recordsView;
	
	private View auctionLayout;
	private View autoAuctionButton; //自动抬价
	private View auctionNowButton; //现在拍
	private TextView auctionCostText; //拍一次花费
	
	private Button alertButton; //设置提醒

    private View goNewestLayout;
    private TextView goNewestTermText;
    
    private View autoAuctionNumView;
    private TextView autoAuctionNumText;
	
	private View lastDetailView; //上期揭晓
	private View goodsDetailView; //图文信息

    private AuctionAmountDialog amountDialog; //选择数量
    
    /**
     * Holds a stub with only gid and id until the first successful onDetail replaces it with the
     * loaded auction.
     */
    private AuctionInfo auction;
    private String[] imageUrls = null;
    
    /**
     * Gates the polling reload in the handler: it is set true in onResume and false in onPause,
     * onStop and onDestroy.
     */
    private boolean isActive = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auction_detail_activity_layout);
		// This runs before any view setup so the auction stub already exists when onResume calls
		// loadAuction.
		readIntentExtras();
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(R.string.happy_buy_auction_detail_title)
        .setLeftVisible(View.VISIBLE)
        .setRightVisible(View.VISIBLE)
        .setRightImageVisible(View.VISIBLE);

        titleBar.setRightImage(R.drawable.ic_question_rule);
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the auction rule page by passing its URL to CommandUtil in the command
                // format this screen uses.
                CommandUtil.executeCommand(AuctionDetailActivity.this, String.format("11#%s", ApiUrls.auctionRuleUrl));
            }
        });

		viewPager = (ViewPager)findViewById(R.id.pager);
        // Starts empty; getCount stays 0 until bindImages supplies URLs.
        adapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(adapter);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        ((CirclePageIndicator)pageIndicator).setFillColor(getResources().getColor(R.color.text_red_color));

        setupRefresh();
		setupLinks();
	}
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		if (null != intent) {
            // Both extras default to 0 when absent.
            int gid = intent.getIntExtra("AuctionDetailActivity_KEY_EXTRA_GID", 0);
            int id = intent.getIntExtra("AuctionDetailActivity_KEY_EXTRA_ID", 0);
            // The toast appears only when both values are 0 or below, but the stub is still
            // created from them.
            if (gid > 0 || id > 0){
            }else{
                Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            }
            auction = new AuctionInfo();
            auction.gid = gid;
            auction.id = id;
		}else{
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
        }
	}

    /**
     * Pending poll messages are cleared first, so a manual reload does not leave an older timer
     * that would fire a second load.
     */
    private void loadAuction(){
        cancelRefresh();
        // A positive id loads that exact term; otherwise the gid-based call is used (an intent
        // with only gid=5 takes the second branch).
        if (auction.id > 0){
            AuctionApi.getInstance().loadDetail(this, auction.id, this);
        }else {
            AuctionApi.getInstance().loadPreparingDetail(this, auction.gid, this);
        }
    }

    private void setupRefresh() {
        scrollView = (PullToRefreshScrollView) findViewById(R.id.content_list);
        // Only pull-down refreshes; the pull-up callback does nothing.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadAuction();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });
    }

    private void bindImages(){
        if (auction != null && !TextUtils.isEmpty(auction.images)){
            if (adapter == null) {
                adapter = new ImagePagerAdapter(this);
            }
            // The images field is a comma-separated list, so "a.jpg,b.jpg" yields two pager pages.
            String[] imageUrls = auction.images.split(",");
            adapter.setImageUrls(imageUrls);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * The status picks the label and background: 0 green, 1 red, 2 gray. Any other value leaves
     * the label null and the background green.
     */
    private void bindStatus(){
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        Button statusButton = (Button) findViewById(R.id.status);
        String str = null;
        Drawable d = getResources().getDrawable(R.drawable.detail_btn_status_bg_green);
        switch (auction.status){
            case 0:
                str = getResources().getString(R.string.happy_buy_auction_term_status_block);
                d = getResources().getDrawable(R.drawable.detail_btn_status_bg_green);
                break;
            case 1:
                str = getResources().getString(R.string.happy_buy_auction_term_status_ongoing);
                d = getResources().getDrawable(R.drawable.detail_btn_status_bg_red);
                break;
            case 2:
                str = getResources().getString(R.string.happy_buy_auction_term_status_finish);
                d = getResources().getDrawable(R.drawable.detail_btn_status_bg_gray);
                break;
        }
        // The status label is shown in white, followed by the term and goods name; for example,
        // term 12 renders as "<label>...   第12期: <name>".
        titleTextView.setText(
                Html.fromHtml(String.format("<font color=\"#ffffff\">%s...</font>   第%s期: %s",
                        str, auction.term, auction.goodsName)));
        statusButton.setText(str);
        statusButton.setBackgroundDrawable(d);
        statusButton.setVisibility(View.VISIBLE);
    }

    /**
     * The countdown view is created and attached to goods_detail_frame once; later loads only
     * rebind it to the new auction.
     */
    private void bindCountDown(){
        if (auctionDetailView == null){
            auctionDetailView = new AuctionDetailView(this);
            auctionDetailView.setOnAuctionCountDownCallback(this);
            FrameLayout goodsDetailFrame = (FrameLayout)findViewById(R.id.goods_detail_frame);
            goodsDetailFrame.addView(auctionDetailView);
        }
        auctionDetailView.bindAuction(auction);
    }

    /**
     * The records view is built lazily in the same way and receives the current price alongside
     * the user's records.
     */
    private void bindBids(List<AuctionBidRecord> myRecords){
        if (recordsView == null) {
            recordsView = new AuctionRecordsView(this);
            FrameLayout recordsFrame = (FrameLayout) findViewById(R.id.goods_auction_frame);
            recordsFrame.addView(recordsView);
        }
        recordsView.bindRecords(auction, myRecords, auction.currentPrice);
    }

    /**
     * The views are looked up only on the first call, with autoAuctionButton serving as the
     * marker. Every call then hides all four groups and shows only the one that matches the
     * status.
     */
    private void bindActionButtons(){
        if (autoAuctionButton == null) {
            auctionLayout = findViewById(R.id.layout_auction);
            autoAuctionButton = findViewById(R.id.btn_auto_auction);
            autoAuctionButton.setOnClickListener(this);
            auctionNowButton = findViewById(R.id.btn_auction_now);
            auctionCostText = (TextView) findViewById(R.id.auction_cost_text_view);
            auctionNowButton.setOnClickListener(this);
            alertButton = (Button) findViewById(R.id.btn_alert);
            alertButton.setOnClickListener(this);
            goNewestLayout = findViewById(R.id.layout_go_newest);
            goNewestLayout.setOnClickListener(this);
            goNewestTermText = (TextView) findViewById(R.id.layout_go_newest_term);
            autoAuctionNumView = findViewById(R.id.auto_auction_num_view);
            autoAuctionNumText = (TextView) findViewById(R.id.auto_auction_num_text);
        }
        auctionLayout.setVisibility(View.GONE);
        alertButton.setVisibility(View.GONE);
        goNewestLayout.setVisibility(View.GONE);
        autoAuctionNumView.setVisibility(View.GONE);
        if (auction != null){
            int gid = auction.gid;
            int term = auction.term;
            if (auction.status == 0) {
                alertButton.setVisibility(View.VISIBLE);
            }else if (1 == auction.status){//正在拍卖
                //正在自动拍
                if (auction.autoCount > 0){
                    autoAuctionNumView.setVisibility(View.VISIBLE);
                    autoAuctionNumText.setText(SpanHelper.highlight(String.format("还剩余%s次", auction.autoCount), String.valueOf(auction.autoCount),ThemeManager.getInstance().getTheme().getThemeColor()));
                }else {
                    auctionLayout.setVisibility(View.VISIBLE);
                    // Shows the per-bid cost from upConsume and the price step from upPrice.
                    auctionCostText.setText(String.format("1次花%s欢乐币,抬价%s元", auction.upConsume, auction.upPrice));
                }
            }else{
                //2为结束，即已揭晓
                goNewestLayout.setVisibility(View.VISIBLE);
                // The go-newest button appears only when a later term exists than the one shown.
                if (auction.latestTerm > auction.term){//有新的一期
                    goNewestLayout.findViewById(R.id.layout_go_newest_button).setVisibility(View.VISIBLE);
                    goNewestTermText.setText(String.format("第%s期正在火热进行中...", auction.latestTerm));
                }else {
                    goNewestTermText.setText("暂无最新一期拍卖商品...");
                    goNewestLayout.findViewById(R.id.layout_go_newest_button).setVisibility(View.GONE);
                }
            }
        }
    }

	private void setupLinks() {
		lastDetailView = findViewById(R.id.last_detail);
		lastDetailView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AuctionDetailActivity.this, RecentAuctionActivity.class);
                intent.putExtra("RecentAuctionActivity_KEY_EXTRA_GID", auction.gid);
                ActivityLauncher.launchIntent(AuctionDetailActivity.this, intent);
			}
		});
		goodsDetailView = findViewById(R.id.goods_detail);
		goodsDetailView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BrowserUtil.showAuctionImgDes(AuctionDetailActivity.this, auction.id);
			}
		});
	}

    /**
     * The refresh indicator is closed first whatever the outcome. A null result, status 3, or
     * inconsistent data only shows a toast and keeps the previous auction; no poll is scheduled
     * then, so reloading waits for another trigger.
     */
    @Override
    public void onDetail(AuctionInfo a) {
        if (scrollView != null){
            scrollView.onRefreshComplete();
        }
        if (a == null){
            Toast.makeText(this, "网络错误，请下拉刷新重试", Toast.LENGTH_LONG).show();
        }else if (a.status == 3){//活动结束
            Toast.makeText(this, "活动已结束,暂无最新一期", Toast.LENGTH_LONG).show();
        }else if (a.totalApply > 0 && a.remainTs <= -10){
            Toast.makeText(this, "数据异常", Toast.LENGTH_LONG).show();
        }else {
            this.auction = a;

            bindImages();
            bindStatus();
            bindCountDown();

            bindActionButtons();

            // Records arrive in onMyRecords, which builds or rebinds the records view.
            AuctionApi.getInstance().loadRecords(this, this.auction.id, 1, 5, this);

            // Removing pending messages before scheduling keeps at most one poll in the queue.
            cancelRefresh();
            // Only a running auction polls. The delay is 1000 ms while automatic raising is on or
            // the user is the winner, and 3000 ms otherwise.
            if (this.auction.status == 1){//正在拍，定时刷新数据，自动拍卖定时快点
                if (this.auction.autoCount > 0){
                    handler.sendEmptyMessageDelayed(0,1000);
                }else {//不是自动拍卖
                    if (auction.isWinner){
                        handler.sendEmptyMessageDelayed(0,1000);
                    }else {
                        handler.sendEmptyMessageDelayed(0,3000);
                    }
                }
            }
        }
    }

    @Override
    public void onMyRecords(int total, List<AuctionBidRecord> myRecords) {
        bindBids(myRecords);
    }

	/**
	 * Buttons are routed by view id. Go-newest loads by gid, and onDetail then replaces the shown
	 * auction with the result.
	 */
	@Override
	public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_auto_auction) {
            onAutoAuctionClick();
        } else if (id == R.id.btn_auction_now) {
            onAuctionNowClick();
        } else if (id == R.id.btn_alert) {
            onAlertClick();
        } else if (id == R.id.layout_go_newest) {
            if (auction != null){
                AuctionApi.getInstance().loadPreparingDetail(this, auction.gid, this);
            }
        }
	}

    /**
     * Alerts are keyed by type 1, gid and term. For a term that is no longer at status 0, any
     * alert is removed. At status 0, tapping toggles the alert, passing remainTs when adding one,
     * and then refreshes the button text.
     */
    private void onAlertClick(){
        if (auction != null){
            int gid = auction.gid;
            int term = auction.term;
            if (auction.status != 0) {
                BiddingAlertManager.getInstance().removeAlert(this, 1, gid, term);
            }else{
                if (BiddingAlertManager.getInstance().hasAlert(this, 1, gid, term)) {
                    BiddingAlertManager.getInstance().removeAlert(this, 1, gid, term);
                }else {
                    BiddingAlertManager.getInstance().addAlert(this, 1, gid, term, auction.remainTs);
                }
                updateAlertButtons();
            }
        }
    }

    /**
     * Relies on the views that bindActionButtons looked up; it is reached only from the alert
     * button, which is wired there.
     */
    private void updateAlertButtons() {
        alertButton.setVisibility(View.GONE);
        auctionNowButton.setVisibility(View.GONE);
        goNewestLayout.setVisibility(View.GONE);
        if (auction != null){
            int gid = auction.gid;
            int term = auction.term;
            if (auction.status == 0) {
                alertButton.setVisibility(View.VISIBLE);
                // The label reflects the stored alert: "取消提醒" when one exists, "提醒我" otherwise.
                if (BiddingAlertManager.getInstance().hasAlert(this, 1, gid, term)) {
                    alertButton.setText("取消提醒");
                }else {
                    alertButton.setText("提醒我");
                }
            }else if (1 == auction.status){//正在拍卖
                auctionNowButton.setVisibility(View.VISIBLE);
            }else{
                //2为结束，即已揭晓
                goNewestLayout.setVisibility(View.VISIBLE);
                if (auction.latestTerm > auction.term){//有新的一期
                    goNewestTermText.setText(String.format("第%s期正在火热进行中...", auction.latestTerm));
                    goNewestLayout.findViewById(R.id.layout_go_newest_button).setVisibility(View.VISIBLE);
                }else {
                    goNewestTermText.setText("暂无最新一期竞猜商品...");
                    goNewestLayout.findViewById(R.id.layout_go_newest_button).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Each return to the foreground reloads, which also restarts the polling chain.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        loadAuction();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With isActive false, a poll message that fires is dropped without a reload, which ends
        // the chain until the next onResume.
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        // Clears any pending poll so no message remains queued for this activity.
        cancelRefresh();
    }

    /**
     * Each page is an ImageView that is created ahead of time per URL and reused whenever its
     * position is instantiated again.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private List<ImageView> imageViews;
        private String[] imageUrls;
        public ImagePagerAdapter(Context context) {
        }

        /**
         * Replaces the whole page list: one fresh ImageView per URL, each filled later in
         * instantiateItem. A null array leaves the old views in place.
         */
        public void setImageUrls(String[] images){
            this.imageUrls = images;
            if (imageUrls != null){
            	if (imageViews != null){
            		imageViews.clear();
            	}
                imageViews = new ArrayList<ImageView>();
                for (int i = 0; i < imageUrls.length; i ++){
                    ImageView iv = new ImageView(AuctionDetailActivity.this);
                    imageViews.add(iv);
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0:imageUrls.length;
        }

         @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
         }

        /**
         * Keeps PagerAdapter's default, which reports existing pages as unchanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
        	return "";
        }

        /**
         * Inserts the page at child index 0 and starts the image load each time the pager creates
         * this position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager)container).addView(imageViews.get(position), 0);
            ImageLoader.loadGoodsImage(AuctionDetailActivity.this, imageViews.get(position), imageUrls[position]);
            return imageViews.get(position);
        }

    }

    /**
     * Login is checked first, then the balance: missing account info or a balance of 0 or less
     * shows a toast and runs command "41" instead of opening the dialog.
     */
    private void onAutoAuctionClick() {
        if (!UserManager.isLoggedIn(this)){
            goLogin();
        }else {
            AccountInfo info = UserManager.getUserInfo(this);
            if (info == null || info.balance <= 0){
                Toast.makeText(this, "余额不足，请先充值", Toast.LENGTH_SHORT).show();
                CommandUtil.executeCommand(this, "41");
            }else{
                if (amountDialog == null){
                    amountDialog = new AuctionAmountDialog(this);
                    // The listener reads the auction field when an amount is chosen, so it uses
                    // the id of whatever auction is loaded at that moment.
                    amountDialog.setOnAmountSelectedListener(new AuctionAmountDialog.OnAmountSelectedListener() {
                        @Override
                        public void onAmountSelected(int amount) {
                            AuctionApi.getInstance().addNumbers(AuctionDetailActivity.this, auction.id, amount, AuctionDetailActivity.this);
                        }
                    });
                }
                // The isShowing check stops repeated taps from showing the dialog again while it
                // is already open.
                if (!amountDialog.isShowing()){
                    amountDialog.show();
                }
            }
        }
    }
    private void onAuctionNowClick() {
        if (!UserManager.isLoggedIn(this)){
            goLogin();
        }else {
            AccountInfo info = UserManager.getUserInfo(this);
            if (info == null || info.balance <= 0){
                Toast.makeText(this, "余额不足，请先充值", Toast.LENGTH_SHORT).show();
                CommandUtil.executeCommand(this, "41");
            }else{
                // The same login and balance checks apply; a manual bid always buys a quantity of
                // 1.
                AuctionApi.getInstance().buyNumbers(this, auction.id, 1, this);
            }
        }
    }

    /**
     * A result of 1 is a single bid accepted, a result above 1 means automatic raising started,
     * and 0 or less shows the server reason or a generic failure. Every outcome reloads.
     */
    @Override
    public void onPayResult(int result, String reason) {
        if (result == 1){
            Toast.makeText(this, "出价成功", Toast.LENGTH_SHORT).show();
        }else if (result > 1) {
            Toast.makeText(this, "开始自动抬价", Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(reason)) {
            Toast.makeText(this, "出价失败", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
        loadAuction();
    }

    /**
     * When the countdown view finishes, the auction reloads so the new status is fetched.
     */
    @Override
    public void onFinish() {
        loadAuction();
    }

    /**
     * Only removes messages with what 0, the one code this handler uses.
     */
    private void cancelRefresh(){
        handler.removeMessages(0);
    }
    private void goLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        ActivityLauncher.launchIntent(this, loginIntent);
    }
    /**
     * Runs on the main looper. Each message triggers one load, and onDetail schedules the next, so
     * polling is a chain of one-shot messages rather than a fixed timer.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                if (isActive){
                    loadAuction();
                }
            }
        }
    };
}
