/*
 * Shows one bidding term: it loads the term by term id, or by goods id when no term id is given,
 * then binds images, status, countdown, bid records, bottom buttons and a floating lowest-price
 * hint from the result. Each accepted load replaces biddingInfo, which click handlers, dialog
 * callbacks and navigation listeners read later at click time. While the term has status 1 and
 * myNumCount is positive, a main-looper Handler queues reloads whose interval shrinks as the
 * remaining time drops; countdown end, a successful bid and pull-to-refresh also reload. onDestroy
 * sets a flag and removes queued reloads so that late responses cannot queue more.
 */
package com.bralazo.Bidding.Detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.bidding.BiddingApi;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.Bidding.Alert.BiddingAlertManager;
import com.bralazo.Bidding.model.BiddingTermInfo;
import com.bralazo.Bidding.Recent.RecentBiddingActivity;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.home.CirclePageIndicator;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.view.PageIndicator;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshScrollView;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 抢商品详情页
 */
public class BiddingDetailActivity extends Activity implements OnClickListener, BiddingApi.ActivityCallback,
        BiddingApi.CountCallback, BiddingDetailView.CountdownCallback {

    /**
     * Message codes for the handler: one reloads the detail, the other hides the floating hint.
     */
    private static final int MESSEGE_TYPE_REFRESH = 0;
    private static final int MESSAGE_TYPE_HIDE_TOP_TOAST = 1;

    private PullToRefreshScrollView refreshView;

    /**
     * Starts as a stub holding only gid and id from the intent; onActivity replaces it with the
     * loaded term, so other fields are meaningful only after the first accepted response.
     */
    private BiddingTermInfo biddingInfo;

    /**
     * 标题栏下的文字
     */
    private TextView titleText;

    /**
     * 活动状态
     */
    private Button statusButton;

    /**
     * 图片轮播
     */
    private ViewPager pager;
    private ImagePagerAdapter adapter;
    private PageIndicator indicator;

    /**
     * 倒计时效果view
     */
    private BiddingDetailView countDownView;

    /**
     * 竞猜信息
     */
    private BiddingRecordsView biddingView;

    /**
     * tab选择数量，一次和手动
     */
    private BidAmountDialog amountDialog;

    /**
     * 上期揭晓
     */
    private View lastDetail;
    /**
     * 图文详情
     */
    private View goodsDetail;

    /**
     * 马上喊价的按钮
     */
    private View btnBiddingNow;

    /**
     * 提醒我的按钮
     */
    private Button btnAlert;

    /**
     * 往最新一期追赶
     */
    private View layoutGoNewest;

    /**
     * 最新一期期号
     */
    private TextView newestTerm;

    /**
     * 喊价消耗的提示文字
     */
    private TextView costText;

    /**
     * 浮动提示漂的effect视图
     */
    private TextView floatingToast;

    /**
     * Last positive myLuckyPrice seen; the next load compares against it to tell when a previously
     * shown price is no longer reported.
     */
    private int lastBidCount;

    /**
     * Set in onDestroy so a late detail callback does not schedule further reloads.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bidding_detail_activity_layout);
        // Starts the first network load before the pager, adapter and refresh view below are set
        // up; onActivity null-checks refreshView and showGoodsImages creates an adapter if none
        // exists.
        readIntentExtras();

        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_bidding_detail_title).setLeftVisible(View.VISIBLE)
                .setRightVisible(View.VISIBLE).setRightImageVisible(View.VISIBLE);
        titleBar.setRightImage(R.drawable.ic_question_rule);
        titleBar.setOnRightClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandUtil.executeCommand(BiddingDetailActivity.this, String.format("11#%s", ApiUrls.biddingRuleUrl));
            }
        });

        floatingToast = (TextView) findViewById(R.id.top_floating_toast);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new ImagePagerAdapter(this);
        pager.setAdapter(adapter);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        ((CirclePageIndicator) indicator).setFillColor(getResources().getColor(R.color.text_red_color));

        setupRefresh();
        setupNavigation();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            int gid = intent.getIntExtra("BiddingDetailActivity_KEY_EXTRA_GID", 0);
            int id = intent.getIntExtra("BiddingDetailActivity_KEY_EXTRA_ID", 0);
            // Invalid ids only produce a toast; the stub is still built and the load is still
            // attempted with the zero values.
            if (gid <= 0 && id <= 0) {
                Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            }
            biddingInfo = new BiddingTermInfo();
            biddingInfo.gid = gid;
            biddingInfo.id = id;
            loadDetail();
        } else {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupRefresh() {
        refreshView = (PullToRefreshScrollView) findViewById(R.id.content_list);
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadDetail();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
    }

    private void loadDetail() {
        // Removes any queued reload first so at most one reload message is pending. A positive
        // term id wins over the goods id; for example id 0 and gid 15 load by goods id 15.
        cancelRefresh();
        if (biddingInfo.id > 0) {
            // 带期数的
            BiddingApi.getInstance().loadDetail(this, biddingInfo.id, this);
        } else {
            // 带商品Id的
            BiddingApi.getInstance().loadPreparingDetail(this, biddingInfo.gid, this);
        }
    }

    @Override
    public void onActivity(BiddingTermInfo result) {
        if (null != refreshView) {
            refreshView.onRefreshComplete();
        }
        // Responses are rejected in order: null, status 3, or a term with applicants whose
        // remainTs is -10 or less; in each case the previous biddingInfo and views stay unchanged.
        if (null == result) {
            Toast.makeText(this, "网络错误，请下拉刷新重试", Toast.LENGTH_LONG).show();
        } else if (result.status == 3) {
            Toast.makeText(this, "活动已结束,暂无最新一期", Toast.LENGTH_LONG).show();
        } else if (result.totalApply > 0 && result.remainTs <= -10) {
            Toast.makeText(this, "数据异常", Toast.LENGTH_LONG).show();
        } else {
            // Binding runs only after biddingInfo is replaced, since every step below reads it;
            // updateLowestBidHint compares the new price with the one kept from the previous load.
            biddingInfo = result;
            showGoodsImages();
            updateStatus();
            showCountDown();
            showBiddingView();
            // 数据全部绑定完成后，刷新按钮
            updateBidButtons();
            updateLowestBidHint();

            // 刷新倒计时
            cancelRefresh();
            // Polls only while status is 1 and myNumCount is positive: over 120 s left reloads
            // every 30 s, 61 to 120 s every 20 s, 11 to 60 s every 10 s, and 10 s or less queues
            // nothing, leaving onCountdownEnd to reload. For example remainTs 90 queues a reload
            // in 20 s.
            if (1 == biddingInfo.status && biddingInfo.myNumCount > 0) {
                if (biddingInfo.remainTs > 2 * 60) {
                    postRefreshDelayed(30 * 1000);
                } else if (biddingInfo.remainTs > 60) {
                    postRefreshDelayed(20 * 1000);
                } else if (biddingInfo.remainTs > 10) {
                    postRefreshDelayed(10 * 1000);
                } else {
                    // 停止更新
                    cancelRefresh();
                }
            }
        }
    }

    private void showGoodsImages() {
        // An empty or missing image string keeps the current pages.
        if (biddingInfo != null && !TextUtils.isEmpty(biddingInfo.goodsImages)) {
            if (adapter == null) {
                adapter = new ImagePagerAdapter(this);
            }
            // The image list arrives as one comma-separated string, for example "a.jpg,b.jpg"
            // gives two pages.
            String[] images = biddingInfo.goodsImages.split(",");
            adapter.setImages(images);
            adapter.notifyDataSetChanged();
        }
    }

    private void updateStatus() {
        if (null == titleText) {
            titleText = (TextView) findViewById(R.id.title_text);
            statusButton = (Button) findViewById(R.id.status);
        }
        // Only statuses 0, 1 and 2 set a text and colour; any other value keeps the green default
        // background.
        String status = null;
        int bg = R.drawable.detail_btn_status_bg_green;
        switch (biddingInfo.status) {
            case 0:
                status = getResources().getString(R.string.happy_buy_bidding_term_status_block);
                bg = R.drawable.detail_btn_status_bg_green;
                break;
            case 1:
                status = getResources().getString(R.string.happy_buy_bidding_term_status_ongoing);
                bg = R.drawable.detail_btn_status_bg_red;
                break;
            case 2:
                status = getResources().getString(R.string.happy_buy_bidding_term_status_finish);
                bg = R.drawable.detail_btn_status_bg_gray;
                break;
        }
        statusButton.setText(status);
        statusButton.setBackgroundDrawable(getResources().getDrawable(bg));
        statusButton.setVisibility(View.VISIBLE);
        // The status text is rendered white through HTML, followed by the term number and the
        // goods name.
        titleText.setText(Html.fromHtml(String.format("<font color=\"#ffffff\">%s...</font>   第%s期: %s", status,
                biddingInfo.term, biddingInfo.goodsName)));
    }

    private void showCountDown() {
        // The countdown view is created and added to its frame once; later loads only rebind it.
        if (null == countDownView) {
            countDownView = new BiddingDetailView(this);
            countDownView.setOnBiddingCountDownCallback(this);
            ((FrameLayout) findViewById(R.id.goods_detail_frame)).addView(countDownView);
        }
        countDownView.bindBidding(biddingInfo);
    }

    private void showBiddingView() {
        if (null == biddingView) {
            biddingView = new BiddingRecordsView(this);
            ((FrameLayout) findViewById(R.id.goods_bidding_frame)).addView(biddingView);
        }

        biddingView.bindRecords(biddingInfo);

    }

    private void updateBidButtons() {
        // btnAlert doubles as the marker that the bottom-bar views are found; they are looked up
        // and wired on the first accepted load only, so updateButtonVisibility can rely on them
        // afterwards.
        if (null == btnAlert) {
            btnAlert = (Button) findViewById(R.id.btn_alert);
            btnAlert.setOnClickListener(this);
            btnBiddingNow = findViewById(R.id.btn_bidding_now);
            costText = (TextView) findViewById(R.id.biddint_cost_text_view);
            btnBiddingNow.setOnClickListener(this);
            layoutGoNewest = findViewById(R.id.layout_go_newest);
            layoutGoNewest.setOnClickListener(this);
            newestTerm = (TextView) findViewById(R.id.layout_go_newest_term);
        }
        // unit is the per-bid cost, the same value handed to the bid dialog.
        costText.setText(String.format("%s欢乐币获得一次喊价机会", biddingInfo.unit));
        updateButtonVisibility();
    }

    private void setupNavigation() {
        lastDetail = findViewById(R.id.last_detail);
        // These listeners read biddingInfo when clicked, so they use whichever term was loaded
        // last.
        lastDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BiddingDetailActivity.this, RecentBiddingActivity.class);
                intent.putExtra("RecentBiddingActivity_KEY_EXTRA_GID", biddingInfo.gid);
                ActivityLauncher.launchIntent(BiddingDetailActivity.this, intent);
            }
        });

        goodsDetail = findViewById(R.id.goods_detail);
        goodsDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserUtil.showBiddingImgDes(BiddingDetailActivity.this, biddingInfo.id);
            }
        });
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
        // Set before removing queued reloads so that a response arriving later is stopped by
        // postRefreshDelayed instead of queuing another reload.
        destroyed = true;
        cancelRefresh();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_bidding_now:
                // 马上喊价的按钮，跳转到选择喊价对话框弹出
                onBidNowClicked();
                break;
            case R.id.btn_alert:
                // 提醒我
                onAlertClicked();
                break;
            case R.id.layout_go_newest:
                // 显示最新一期,需要重新拉接口
                if (biddingInfo != null) {
                    // Loads by goods id, skipping the current term id; the response replaces
                    // biddingInfo through onActivity like any other load.
                    BiddingApi.getInstance().loadPreparingDetail(this, biddingInfo.gid, this);
                }
                break;
        }
    }

    private void onAlertClicked() {

        // Alerts are keyed by the type 2, goods id and term. For a status other than 0, any stored
        // alert is removed without refreshing the buttons; for status 0 the alert toggles and the
        // button label is updated.
        if (biddingInfo != null) {
            int gid = biddingInfo.gid;
            int period = biddingInfo.term;
            if (biddingInfo.status != 0) {
                BiddingAlertManager.getInstance().removeAlert(this, 2, gid, period);
            } else {
                if (BiddingAlertManager.getInstance().hasAlert(this, 2, gid, period)) {
                    BiddingAlertManager.getInstance().removeAlert(this, 2, gid, period);
                } else {
                    BiddingAlertManager.getInstance().addAlert(this, 2, gid, period,
                            biddingInfo.remainTs);
                }
                updateButtonVisibility();
            }
        }
    }

    /**
     * All three bottom controls are hidden first, so afterwards at most one is visible: status 0
     * shows the alert button, status 1 the bid button, any other status the newest-term bar, and a
     * null biddingInfo shows none.
     */
    private void updateButtonVisibility() {
        btnAlert.setVisibility(View.GONE);
        btnBiddingNow.setVisibility(View.GONE);
        layoutGoNewest.setVisibility(View.GONE);
        if (biddingInfo != null) {
            int gid = biddingInfo.gid;
            int period = biddingInfo.term;
            if (biddingInfo.status == 0) {
                btnAlert.setVisibility(View.VISIBLE);
                if (BiddingAlertManager.getInstance().hasAlert(this, 2, gid, period)) {
                    btnAlert.setText("取消提醒");
                } else {
                    btnAlert.setText("提醒我");
                }
            } else if (1 == biddingInfo.status) {
                btnBiddingNow.setVisibility(View.VISIBLE);
            } else {
                layoutGoNewest.setVisibility(View.VISIBLE);
                // The jump button appears only when latestTerm is ahead of the shown term, for
                // example term 12 and latestTerm 13.
                if (biddingInfo.latestTerm > biddingInfo.term) {
                    this.newestTerm.setText(String.format("第%s期正在火热进行中...", biddingInfo.latestTerm));
                    layoutGoNewest.findViewById(R.id.layout_go_newest_button).setVisibility(View.VISIBLE);
                } else {
                    this.newestTerm.setText("暂无最新一期竞猜商品...");
                    layoutGoNewest.findViewById(R.id.layout_go_newest_button).setVisibility(View.GONE);
                }
            }
        }
    }

    private void onBidNowClicked() {
        // Requires login first, then a non-null account whose balance is above 0.0; otherwise a
        // toast is shown and a command is run.
        if (!UserManager.isLoggedIn(this)) {
            gotoLogin();
        } else {
            AccountInfo loginInfo = UserManager.getUserInfo(this);
            if (loginInfo != null && !(loginInfo.balance <= 0.0)) {
                // The dialog is built once and reused, so the cost passed to setAmount stays from
                // the first opening, while the callbacks read biddingInfo.id at call time and so
                // target the latest loaded term.
                if (amountDialog == null) {
                    amountDialog = new BidAmountDialog(this);
                    amountDialog.setAmount(biddingInfo.unit);
                    amountDialog.setListener(new BidAmountDialog.AmountSelectListener() {
                        @Override
                        public void onPriceSelected(int amount) {
                            BiddingApi.getInstance().payNumber(BiddingDetailActivity.this, biddingInfo.id, amount,
                                    BiddingDetailActivity.this);
                        }

                        @Override
                        public void onPriceRangeSelected(int min, int max) {
                            BiddingApi.getInstance().payNumberRange(BiddingDetailActivity.this, biddingInfo.id, min,
                                    max, BiddingDetailActivity.this);
                        }
                    });
                }
                if (!amountDialog.isShowing()) {
                    amountDialog.show();
                }
            } else {
                Toast.makeText(this, "余额不足，请先充值", Toast.LENGTH_SHORT).show();
                CommandUtil.executeCommand(this, "41");
            }
        }
    }

    @Override
    public void onResult(int count, String message) {
        if (count <= 0) {
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "喊价失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, String.format("成功喊价%s次", count), Toast.LENGTH_SHORT).show();
            loadDetail();
        }
    }

    @Override
    public void onCountdownEnd() {
        // 刷新详情，取最新数据
        loadDetail();
    }

    /**
     * 商品图片轮播Adapter
     */
    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * images and imageViews run in parallel: index i of each belongs to the same page.
         */
        private String[] images;
        private List<ImageView> imageViews;

        public ImagePagerAdapter(Context context) {
        }

        /**
         * Builds one empty ImageView per url and replaces the previous list; a null array leaves
         * the old views in place while getCount drops to 0.
         */
        public void setImages(String[] images) {
            this.images = images;
            if (images != null) {

                if (imageViews != null) {
                    imageViews.clear();
                }
                imageViews = new ArrayList<ImageView>();
                for (int i = 0; i < images.length; i++) {
                    ImageView imageView = new ImageView(BiddingDetailActivity.this);
                    imageViews.add(imageView);
                }

            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are the ImageView instances themselves, so identity comparison matches a view
            // to its page object.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 移除实际添加过的视图，图片列表可能已被替换
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(imageViews.get(position), 0);
            // The image is loaded on every instantiate, so a page that comes back into range loads
            // again.
            ImageLoader.loadGoodsImage(BiddingDetailActivity.this, imageViews.get(position), images[position]);

            return imageViews.get(position);
        }

    };

    /**
     * 延时发起更新请求
     */
    private void postRefreshDelayed(long delayedMillins) {
        // Drops any earlier queued reload so only the latest delay counts; after onDestroy nothing
        // is queued.
        cancelRefresh();
        if (destroyed) {
            return;
        }
        handler.sendEmptyMessageDelayed(MESSEGE_TYPE_REFRESH, delayedMillins);
    }

    private void cancelRefresh() {
        handler.removeMessages(MESSEGE_TYPE_REFRESH);
    }

    /**
     * Bound to the main looper, so reloads and view changes from these messages run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (MESSEGE_TYPE_REFRESH == msg.what) {
                loadDetail();
            } else if (MESSAGE_TYPE_HIDE_TOP_TOAST == msg.what) {
                floatingToast.setVisibility(View.GONE);
            }
        };
    };

    private void updateLowestBidHint() {
        // A positive myLuckyPrice shows it as the current lowest price; otherwise a previously
        // kept price produces one lost-price hint and is reset. For example loads reporting 30,
        // then 0, then 0 show the lowest hint for 30, then the lost hint for 30, then nothing.
        int bidCount = biddingInfo.myLuckyPrice;
        if (bidCount > 0) {
            // 更新bidCount
            lastBidCount = bidCount;
            showBidHint(false, lastBidCount);
        } else {
            // 若之前有BidCount则显示不再是最低价
            if (lastBidCount > 0) {
                showBidHint(true, lastBidCount);
            }
            lastBidCount = 0;
        }
    }

    /**
     * 显示提示
     * 
     * @param lost 是否从最低价变为不是最低价
     * @param cnt 喊价金额
     */
    private void showBidHint(boolean lost, int cnt) {
        if (null != floatingToast) {
            // The lost hint hides itself after 3000 ms; the lowest-price hint cancels any pending
            // hide and stays visible until a later lost hint's timer hides it.
            if (lost) {
                String str = String.format("您的喊价￥%s不再是当前唯一最低价, 继续努力吧!", cnt);
                String keyWord = String.format("￥%s", cnt);
                floatingToast.setText(SpanHelper.highlight(str, keyWord,
                        ThemeManager.getInstance().getTheme().getThemeColor()));
                handler.sendEmptyMessageDelayed(MESSAGE_TYPE_HIDE_TOP_TOAST, 3000);
            } else {
                handler.removeMessages(MESSAGE_TYPE_HIDE_TOP_TOAST);
                String str = String.format("您的喊价￥%s为当前唯一最低价", cnt);
                String keyWord = String.format("￥%s", cnt);
                floatingToast.setText(SpanHelper.highlight(str, keyWord,
                        ThemeManager.getInstance().getTheme().getThemeColor()));
            }
            floatingToast.setVisibility(View.VISIBLE);
        }
    }

    private void gotoLogin() {
        ActivityLauncher.launchIntent(this, new Intent(this, LoginActivity.class));
    }

}
