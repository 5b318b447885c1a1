/*
 * Inflates a coupon card layout once in the constructor, keeps references to its text and
 * container views, and fills them from a Coupon in bindView. setPacketsEnable switches the card
 * between a red and a gray look and records the choice, which isPaketsEnable reports back.
 * bindView and setPacketsEnable both set the status text colour, so whichever is called last
 * decides it.
 */
package com.bralazo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.Coupon;
import com.api.net.ApiService;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

/**
 * Coupon card bound from a Coupon. The packets_image_view layout must contain every id looked
 * up in setupView.
 */
public class PacketsView extends RelativeLayout {
    private TextView mPriceTextView;
    private TextView mTagView;
    private TextView mDesView;
    private TextView mStatusView;
    private TextView mValidStartView;
    private TextView mValidEndView;
    private View mLeftContainer;
    private View mRightContainer;
    private View mStatusDivider;
    /**
     * Only written by setPacketsEnable; it stays false until that is called.
     */
    private boolean mEnable;

    public PacketsView(Context context) {
        this(context, null);
    }


    public PacketsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public PacketsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs for all three constructors, since the shorter ones delegate here, so the child
        // views exist before any bind call.
        setupView(context);
    }


    private void setupView(Context context) {
        inflate(context, R.layout.packets_image_view, this);
        mPriceTextView = (TextView) findViewById(R.id.price_text_view);
        mTagView = (TextView) findViewById(R.id.tag);
        mDesView = (TextView) findViewById(R.id.des);
        mStatusView = (TextView) findViewById(R.id.use);
        mStatusDivider = findViewById(R.id.use_divider);
        mValidStartView = (TextView) findViewById(R.id.valid_start);
        mValidEndView = (TextView) findViewById(R.id.valid_end);
        mLeftContainer = findViewById(R.id.left);
        mRightContainer = findViewById(R.id.right);
    }


    /**
     * Does nothing for a null coupon. When showStatus is true the status label and divider are
     * shown and coloured from coupon.status; otherwise both are removed from layout with GONE.
     */
    public void bindView(Coupon coupon, boolean showStatus) {
        if (coupon == null) {
            return;
        }
        // A price of 10000 or more leaves the price text as it was; below that the text is ¥
        // followed by String.valueOf of the price.
        if (coupon.price < 10000) {
            String price = String.valueOf(coupon.price);
            mPriceTextView.setText(String.format("¥%s", price));
        }
        mTagView.setText(removePacketsStr(coupon.title));
        mDesView.setText(coupon.desc);
        mValidStartView.setText(coupon.startDate);
        mValidEndView.setText(coupon.endDate);
        if (showStatus) {
            mStatusView.setVisibility(View.VISIBLE);
            mStatusDivider.setVisibility(View.VISIBLE);
            // Only FLAG_1, FLAG_2 and FLAG_4 change the label: red for the first, gray for the
            // other two. Any other status keeps the text and colour from an earlier bind while
            // still making the label visible.
            if (coupon.status == ApiService.FLAG_1) {
                mStatusView.setText(getResources().getString(R.string.happy_buy_coupon_state_useful));
                mStatusView.setTextColor(getResources().getColor(R.color.text_red_color));
            } else if (coupon.status == ApiService.FLAG_2) {
                mStatusView.setText(getResources().getString(R.string.happy_buy_coupon_state_used));
                mStatusView.setTextColor(getResources().getColor(R.color.text_gray_color));
            } else if (coupon.status == ApiService.FLAG_4) {
                mStatusView.setText(getResources().getString(R.string.happy_buy_coupon_state_expired));
                mStatusView.setTextColor(getResources().getColor(R.color.text_gray_color));
            }
        } else {
            mStatusView.setVisibility(View.GONE);
            mStatusDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every occurrence of the happy_buy_coupon_str resource text from the title; an empty
     * or null title gives null, which setText shows as empty text.
     */
    private String removePacketsStr(String title) {
        return !TextUtils.isEmpty(title) ? title.replace(getResources().getString(R.string.happy_buy_coupon_str), "") : null;
    }

    /**
     * Swaps the left container's background between the red and gray drawables and recolours the
     * status label to match, overriding any colour bindView chose.
     */
    public void setPacketsEnable(boolean enable) {
        if (enable) {
            UiUtils.setBackgroundCompat(mLeftContainer, getResources().getDrawable(R.drawable.packets_red_bg));
            mStatusView.setTextColor(getResources().getColor(R.color.text_red_color));
        } else {
            UiUtils.setBackgroundCompat(mLeftContainer, getResources().getDrawable(R.drawable.packets_gray_bg));
            mStatusView.setTextColor(getResources().getColor(R.color.text_gray_color));
        }
        mEnable = enable;
    }

    /**
     * Returns the last value passed to setPacketsEnable, or false if it was never called.
     */
    public boolean isPaketsEnable() {
        return mEnable;
    }
}
