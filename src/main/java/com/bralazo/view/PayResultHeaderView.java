/*
 * Header for a purchase result screen: showSuccessfullyBuy takes how many units were requested and
 * how many went through, picks the success or failure image, texts and button labels, and stores
 * both counts. The same counts later decide in onClick whether the check button leads to buy
 * history or to the balance screen, so label and destination stay in step. Navigation goes to the
 * OnResultAction passed to the constructor, and updateBuyTitle shows or hides the list title row.
 */
package com.bralazo.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.StatsTracker;
import com.millionaire.happybuy.R;

public class PayResultHeaderView extends LinearLayout implements View.OnClickListener {
     private ImageView mImageView;
    private TextView mResultDesView;
    private Button mBuyOthersButton;
    private  Button mCheckRecordButton;
    private TextView mBuyTitleView;
    private  TextView mBuyResultView;
    /**
     * Requested and successful counts from the last showSuccessfullyBuy; both stay 0 until it is
     * called, which sends a click on the check button to the balance screen.
     */
    private long mBuyCount;
    private long mBuyResultCount;
    /**
     * May be null; onClick then ignores every click.
     */
    private OnResultAction mAction;
    private View mListTitleContainer;
    private View mContainerV36tip;
    private TextView mTexV36tip;

    public PayResultHeaderView(Context context, OnResultAction action) {
        super(context);
        mAction = action;
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.pay_result_header_view, this);
        initView();
    }

    private void initView() {
        // This class reads theme colours only here, while the view is being built.
        findViewById(R.id.list_header).setBackgroundColor(ThemeManager.getInstance().getTheme().getUserCenterTopBgColor());
        mImageView = (ImageView) findViewById(R.id.result_img);
        mResultDesView = (TextView) findViewById(R.id.result_des2);
        // The buy_others background must be a GradientDrawable, because the next statement casts
        // it to give it a 1dp stroke in the theme colour; the button text gets the same colour.
        mBuyOthersButton = (Button) findViewById(R.id.buy_others);
        ((GradientDrawable)mBuyOthersButton.getBackground()).setStroke(
                DensityUtils.dpToPx(1),
                ThemeManager.getInstance().getTheme().getThemeColor());
        mBuyOthersButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        mCheckRecordButton = (Button) findViewById(R.id.check_record);
        mBuyTitleView = (TextView) findViewById(R.id.buy_result_total_count);
        mBuyResultView = (TextView) findViewById(R.id.buy_result_successfully_buy);
        mListTitleContainer = findViewById(R.id.list_title_container);
        mBuyOthersButton.setOnClickListener(this);
        mCheckRecordButton.setOnClickListener(this);
        mContainerV36tip = findViewById(R.id.v36tip_container);
        mTexV36tip = (TextView) findViewById(R.id.v36tips_text);
    }

    /**
     * A successful count of zero or less is a failure: the result line is hidden, and the failure
     * image and a tip with the requested count are shown, with the check button offering the
     * balance. Otherwise the check button offers buy history only when every requested unit went
     * through. Example: 5 requested and 3 bought shows the balance label, the success line for 3
     * and a tip for the 2 missing.
     */
    public void showSuccessfullyBuy(int buyCount, long successfullyBuyCount) {
        mBuyCount = buyCount;
        mBuyResultCount = successfullyBuyCount;
        if (mBuyResultCount <= 0) {
            mBuyResultView.setVisibility(View.GONE);
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pay_failure));
            mResultDesView.setText(R.string.happy_buy_buy_result_fail_0);
            mContainerV36tip.setVisibility(View.VISIBLE);
            String tips = String.format(getResources().getString(R.string.happy_buy_buy_result_fail_0_tips),
                    buyCount);
            // Tip strings are formatted first and then parsed as HTML, so the resources may carry
            // markup around the number.
            mTexV36tip.setText(Html.fromHtml(tips));
            mCheckRecordButton.setText(R.string.happy_buy_check_user_balance);
            mBuyOthersButton.setText(R.string.happy_buy_buy_result_fail_left_button);
        } else {
            if (mBuyCount > mBuyResultCount) {
                mCheckRecordButton.setText(R.string.happy_buy_check_user_balance);
            } else {
                mCheckRecordButton.setText(R.string.happy_buy_check_user_buy_history);
            }
            mResultDesView.setText(R.string.happy_buy_buy_result_wait);
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pay_success));
            String tips = String.format(getResources().getString(R.string.happy_buy_buy_result_successfully_buy),
                   successfullyBuyCount);
            mBuyResultView.setVisibility(View.VISIBLE);
            mBuyResultView.setText(Html.fromHtml(tips));
            if (buyCount > successfullyBuyCount) {
                showWantCount(successfullyBuyCount);
            }
        }
    }

    /**
     * Shows the tip for the units that did not go through, computed from the stored counts as
     * requested minus successful.
     */
    private void showWantCount(long successfullyBuyCount) {
        mContainerV36tip.setVisibility(View.VISIBLE);
        String tips = String.format(getResources().getString(R.string.happy_buy_buy_result_fail_more_tips),
                mBuyCount - mBuyResultCount);
        mTexV36tip.setText(Html.fromHtml(tips));
    }

    /**
     * An empty or null title hides the whole title container rather than showing a blank row.
     */
    public void updateBuyTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            mListTitleContainer.setVisibility(View.VISIBLE);
            mBuyTitleView.setText(title);
        } else {
            mListTitleContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (mAction == null) {
            return;
        }
        if (view == mBuyOthersButton) {
            mAction.goMainView();
            StatsTracker.logEvent(getContext(), "BuyResult_Back_Main");
        } else if (view == mCheckRecordButton && mAction != null) {
            // Mirrors the label chosen in showSuccessfullyBuy: history only when something was
            // bought and nothing is missing, while a failure or a partial result goes to the
            // balance screen. Each path logs its own stats event.
            if (mBuyResultCount > 0 && mBuyCount <= mBuyResultCount) {
                StatsTracker.logEvent(getContext(), "BuyResult_Go_History");
                mAction.goBuyHistoryView();
            } else {
                StatsTracker.logEvent(getContext(), "BuyResult_Go_Balance");
                mAction.goUserBalanceView();
            }
        }
    }

    /**
     * Navigation targets supplied by the host; each button click calls one of them.
     */
    public static interface OnResultAction {
        void goMainView();

        void goBuyHistoryView();

        void goUserBalanceView();
    }
}
