/*
 * Shows one show post. A background DetailLoadTask fetches a ProductDetail, and bindDetail either
 * switches to an error view with reload or fills the winner, goods and image sections. The share
 * action in the title bar depends on shareTitle, shareImage and shareFlag, which those bind steps
 * set, so it does nothing until a detail with at least one image has loaded. When opened with the
 * guide flag, the activity may start without a show id, picks one of the user's own shows in the
 * background, and on resume shows a tips popup under the title bar's right container.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.model.detail.ProductDetail;
import com.api.model.detail.ProductItem;
import com.api.net.ShowDataManager;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.user.UserShowPrizeTipsView;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;

import java.util.List;

public class UserShowDetailActivity extends Activity {
    private static final String logTag = UserShowDetailActivity.class.getSimpleName();

    /**
     * From KEY_SHOW_ID, or picked in fetchDetail when it is 0 and the guide flag is set; must be
     * positive for sharing.
     */
    private long showId;
    private LinearLayout profileLayout;

    private View contentScroll;
    private ExceptionView emptyView;

    /**
     * Guide flag from EXTRA_SHOW_GUIDE; enables the tips popup and allows a missing show id.
     */
    private boolean showGuid;
    /**
     * Right side of the title bar; anchors the tips popup and is hidden when the detail status is
     * 2.
     */
    private View rightContainer;
    /**
     * Copied from detail.price; 0 makes sharing hide the time.
     */
    private int shareFlag;
    private String shareTitle;
    private String shareImage;

    /**
     * Set once the popup has been shown, so later resumes do not show it again.
     */
    private boolean tipsShown;
    private PopupWindow tipsPopup;

    /**
     * True when the signed-in user is the winner of this show; passed to ShareHelper.
     */
    private boolean isOwner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_show_detail);

        // initTitleBar must run first because bindDetail and showPrizeTips use rightContainer.
        // finish() in readIntent does not end onCreate, so the views are still bound and a load
        // still starts.
        initTitleBar();
        readIntent();
        bindViews();
        loadDetail();
    }

    private void bindViews() {
        contentScroll = findViewById(R.id.content_scroll);
        emptyView = (ExceptionView) findViewById(R.id.emptyView);
        // Only the reload callback acts: it starts a fresh DetailLoadTask with the current showId.
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {}

            @Override
            public void onReloadClick() {
                loadDetail();
            }

            @Override
            public void onEmptyClick() {}
        });
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        showId = intent.getLongExtra(KEY_SHOW_ID, 0);
        showGuid = intent.getBooleanExtra(EXTRA_SHOW_GUIDE, false);
        // Closes only when there is neither a guide flag nor a positive id. Example: id 0 with the
        // guide flag stays open and lets fetchDetail choose the show; id 15 without the flag loads
        // show 15.
        if (!showGuid && showId <= 0) {
            finish();
        }
    }

    private void showPrizeTips() {
        // The call is posted from onResume, so the activity may be finishing by the time it runs.
        if (isFinishing()) {
            return;
        }

        final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Kept so onDestroy can dismiss a popup that is still showing.
        tipsPopup = popupWindow;
        UserShowPrizeTipsView view = new UserShowPrizeTipsView(this);
        view.setCloseClickListener(new UserShowPrizeTipsView.CloseClickListener() {
            @Override
            public void onClose() {
                popupWindow.dismiss();
            }
        });

        popupWindow.setContentView(view);
        // Drops below the title bar's right container, shifted down by the show_tips_margin_top
        // dimension.
        popupWindow.showAsDropDown(rightContainer, 0, getResources().getDimensionPixelOffset(R.dimen.show_tips_margin_top));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        // Set only here, after the popup is actually shown.
        tipsShown = true;

        EventReporter.reportShowDetailTipsShow(this);
    }

    private void initTitleBar() {
        TitleBar titlebar = (TitleBar) findViewById(R.id.titlebar);
        titlebar.setTitle(R.string.happy_buy_title_show_detail).setRightVisible(View.VISIBLE)
                .setOnRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three values come from a loaded detail: shareTitle from bindGoods
                        // and shareImage from the first image in bindImages. Without them the tap
                        // does nothing.
                        if (!TextUtils.isEmpty(shareTitle) &&
                                !TextUtils.isEmpty(shareImage) &&
                                showId > 0) {

                            // needHideTime is true only when shareFlag, the detail's price, is 0;
                            // any other price shares with the time shown.
                            boolean needHideTime = shareFlag == 0;
                            ShareHelper.shareWithTimestamp(UserShowDetailActivity.this, shareTitle, showId, shareImage, needHideTime, isOwner, "UserShowDetailActivity");
                            EventReporter.reportShareClick(UserShowDetailActivity.this, "UserShowDetailActivity");
                        }
                    }
                });
        rightContainer = titlebar.getRightContainer();
    }

    private void bindDetail(final ProductDetail detail) {
        // A null detail switches to the exception view, whose reload callback calls loadDetail
        // again.
        if (detail == null) {
            // show empty page
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showException();
            contentScroll.setVisibility(View.GONE);
            return;
        }
        contentScroll.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        bindUser(detail);
        bindGoods(detail);
        bindImages(detail);

        // Status 2 hides the title bar's right container; any other status shows it.
        if (detail.status == 2) {
            rightContainer.setVisibility(View.GONE);
        } else {
            rightContainer.setVisibility(View.VISIBLE);
        }
    }

    private void bindUser(final ProductDetail detail) {
        profileLayout = (LinearLayout) findViewById(R.id.user_profile);
        ImageView avatar = (ImageView) findViewById(R.id.image_avatar);
        TextView nickname = (TextView) findViewById(R.id.user_nickname);
        TextView createdTime = (TextView) findViewById(R.id.created_time);

        ImageLoader.loadAvatar(this, avatar, detail.winnerAvatar);
        nickname.setText(detail.winnerNickName);
        createdTime.setText(detail.showTime);

        Credentials session = UserManager.getSession(this);
        // Compared with TextUtils.equals, which accepts null on either side. isOwner is only ever
        // set to true here, never back to false.
        if (session != null && TextUtils.equals(session.getUser(), detail.winnerUid)) {
            isOwner = true;
        }

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserShowDetailActivity.this, UserCenterActivity.class);
                // These extra keys are plain string literals, so they must match the strings the
                // receiving activity reads.
                intent.putExtra("UserCenterActivity.KEY_USER_NAME", detail.winnerNickName);
                intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", detail.winnerAvatar);
                intent.putExtra("UserCenterActivity.KEY_USER_ID", detail.winnerUid);
                startActivity(intent);
            }
        });
    }

    private void bindGoods(final ProductDetail detail) {
        TextView goodsDes = (TextView) findViewById(R.id.goods_des);
        TextView goodsTerm = (TextView) findViewById(R.id.goods_term);
        TextView winnerCost = (TextView) findViewById(R.id.winner_cost);
        TextView winnerLuckyNumber = (TextView) findViewById(R.id.winner_lucky_number);
        TextView goodsData = (TextView) findViewById(R.id.goods_date);

        shareTitle = detail.goodsName;
        // The price is kept as the share flag; see the share click in initTitleBar.
        shareFlag = detail.price;

        goodsDes.setText(String.format(getString(R.string.happy_buy_show_goods_desc), detail.goodsName));
        goodsTerm.setText(String.format(getString(R.string.happy_buy_winner_view_term_prefix), detail.term));
        winnerCost.setText(Html.fromHtml(String.format(getString(R.string.happy_buy_winner_view_user_cost_des_text1),
                ThemeManager.getInstance().getTheme().getThemeColorHex(), detail.winnerNumCount)));
        // A gray prefix is followed by the lucky number in the theme color, whose hex string is
        // inserted into the HTML font tag.
        winnerLuckyNumber.setText(Html.fromHtml(String.format("<font color=\"#999999\">%s</font><font color=\"%s\"> %s</font>",
                getResources().getString(R.string.happy_buy_winner_view_lucky_number_prefx2),
                ThemeManager.getInstance().getTheme().getThemeColorHex(), detail.luckyNumber)));
        goodsData.setText(getString(R.string.happy_buy_winner_view_user_date_des_text) + " " + detail.revealTime);

        LinearLayout goodsLayout = (LinearLayout) findViewById(R.id.goods_info_layout);
        goodsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Only the id is filled, from detail.activityId; the target screen gets a
                // LotteryItem with nothing else set.
                LotteryItem shortItem = new LotteryItem();
                shortItem.id = String.valueOf(detail.activityId);
                // pk 0 opens the normal item detail and any other value opens the PK goods detail,
                // each under its own extra key.
                if (detail.pk == 0) {
                    intent.setClass(UserShowDetailActivity.this, LuckyItemDetailActivity.class);
                    intent.putExtra("LuckyItemDetailActivity.KEY_DATA", shortItem);
                } else {
                    intent.setClass(UserShowDetailActivity.this, PkGoodsDetailActivity.class);
                    intent.putExtra("key_goods", shortItem);
                }
                startActivity(intent);
            }
        });
    }

    private void bindImages(final ProductDetail detail) {
        TextView content = (TextView) findViewById(R.id.content);
        content.setText(detail.content);

        LinearLayout imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        LinearLayout.LayoutParams imageLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object is shared by all image views, so each is spaced 8 dp below the
        // one above it.
        imageLayoutParams.topMargin = DensityUtils.dpToPx(8);
        // A null images array counts as zero, leaving no images and shareImage unset, which keeps
        // sharing disabled.
        int count = detail.images != null ? detail.images.length : 0;
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // With adjusted view bounds, each image fills the width and its height follows the
            // image's aspect ratio.
            imageView.setAdjustViewBounds(true);
            imageLayout.addView(imageView, imageLayoutParams);
            ImageLoader.loadThumbnail(this, imageView, detail.images[i], false);
            final String image = detail.images[i];
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        if (count > 0) {
            // The first image is the one used for sharing.
            shareImage = detail.images[0];
        }
    }

    private void loadDetail() {
        // Each call starts a new task, and earlier tasks are not cancelled.
        DetailLoadTask task = new DetailLoadTask();
        task.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(logTag);
        StatsTracker.startSession(this);

        // Posted 100 ms later instead of shown inline. Until showPrizeTips sets tipsShown, each
        // resume posts it again.
        if (showGuid && !tipsShown) {
            UiUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPrizeTips();
                }
            }, 100);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(logTag);
        StatsTracker.endSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the popup window does not outlive the activity it is attached to.
        if (tipsPopup != null && tipsPopup.isShowing()) {
            tipsPopup.dismiss();
        }
        super.onDestroy();
    }

    private class DetailLoadTask extends AsyncTask<Integer, Integer, ProductDetail> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ProductDetail doInBackground(Integer... params) {
            return fetchDetail(params);
        }

        @Override
        protected void onPostExecute(ProductDetail result) {
            showResult(result);
        }

        /**
         * Runs on the background thread and may assign showId, which the share click reads later.
         */
        protected ProductDetail fetchDetail(Integer... params) {

            ProductDetail detail;
            Credentials session = UserManager.getSession(UserShowDetailActivity.this);

            // Without a show id, pick the user's show that is waiting for the prize guide
            if (showId <= 0 && showGuid) {
                List<ProductItem> items = ShowDataManager.getInstance().getMyShows(0, session, null);
                if (items != null && !items.isEmpty()) {
                    for (ProductItem item : items) {
                        // The first of the user's shows with status HIGHLIGHT_FLAG_4 is used. If
                        // none matches, showId stays 0 and is still passed to getShowDetail.
                        if (item.status == ProductItem.HIGHLIGHT_FLAG_4) {
                            showId = item.id;
                            break;
                        }
                    }
                }
            }
            detail = ShowDataManager.getInstance().getShowDetail(session, showId);

            return detail;
        }

        protected void showResult(ProductDetail detail) {
            bindDetail(detail);
            super.onPostExecute(detail);
        }
    }

    /**
     * Read with getLongExtra, so callers must put a long value.
     */
    public static final String KEY_SHOW_ID = "KEY_SHOW_ID";
    /**
     * Callers such as UserPrizeTipsActivity pass this constant, so the key string is defined only
     * here.
     */
    public static final String EXTRA_SHOW_GUIDE = "extra_show_guid";
}
