/*
 * Shows one coupon as a row: the constructor inflates the row layout and themes its button,
 * bindData fills the title, description and an optional count line from a Coupon, and a tap on the
 * button either runs the coupon's command or opens the main screen. bindData stores the coupon
 * that onClick later reads, so it must run before the button can be tapped.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.Coupon;
import com.bralazo.MainActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeConfig;
import com.millionaire.happybuy.R;

/**
 * 简单的优惠券ItemView
 */

public class SimpleCouponsItemView extends RelativeLayout implements View.OnClickListener{

    /**
     * Set by bindData and read by onClick; null until the first bind.
     */
    private Coupon mCoupons;
    private TextView mItemTitle;
    private TextView mItemBtn;
    private TextView mItemDes;
    private TextView mItemCount;

    public SimpleCouponsItemView(Context context) {
        this(context, null);
    }

    public SimpleCouponsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCouponsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflates into this view itself, so the ids looked up below belong to the row layout; the
        // title and count colors are fixed here and bindData never changes them.
        LayoutInflater.from(getContext()).inflate(R.layout.integration_record_exchange, this);
        mItemTitle = (TextView) findViewById(R.id.integration_exchange_item_title);
        mItemTitle.setTextColor(getResources().getColor(R.color.text_black_color));
        mItemCount = (TextView) findViewById(R.id.integration_exchange_item_count);
        mItemCount.setTextColor(getResources().getColor(R.color.text_black_color));
        mItemDes = (TextView) findViewById(R.id.integration_exchange_item_des);
        mItemBtn = (TextView) findViewById(R.id.integration_item_btn);
        // The button is themed once at creation; bindData never restyles it or changes its label.
        ThemeConfig.applyTextViewTheme(mItemBtn);
        mItemBtn.setText(R.string.happy_buy_dialog_userful_coupons_btn);
        mItemBtn.setOnClickListener(this);
    }

    /**
     * Only type 1 and type 2 get a formatted title; any other type shows an empty title. Both
     * formats are run through Html.fromHtml, so the format strings may carry markup. The count
     * line is shown only for type 2, filled with conditionPrice then price.
     */
    public void bindData(Coupon coupons) {
        mCoupons = coupons;
        mItemTitle.setText(coupons.type == 1 ? Html.fromHtml(String.format(
                getResources().getString(R.string.happy_buy_coupon_title_format1), coupons.price))
                : coupons.type == 2 ? Html.fromHtml(String.format(
                        getResources().getString(R.string.happy_buy_coupon_title_format2),
                        coupons.price)) : "");
        mItemDes.setText(coupons.desc);
        // GONE rather than INVISIBLE, so rows of other types take no space for the count line.
        if (coupons.type == 2) {
            mItemCount.setVisibility(View.VISIBLE);
            mItemCount.setText(String.format(
                    getResources().getString(R.string.happy_buy_coupon_dialog_desc), coupons.conditionPrice,
                    coupons.price));
        } else {
            mItemCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // 没有指令时回到主页，否则执行指令
        if (TextUtils.isEmpty(mCoupons.cmd)) {
            // The extra passes whatever index BottomBarView.getMainIndex reports, so the main
            // screen opens at that index rather than a fixed one.
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
            getContext().startActivity(intent);
        } else {
            CommandUtil.executeCommand(getContext(), mCoupons.cmd);
        }
    }
}
