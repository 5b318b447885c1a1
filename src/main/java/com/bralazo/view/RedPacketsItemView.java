/*
 * Row that wraps a CouponView with a checkbox and a left container, themed when inflated. The
 * one-argument bind shows an enabled card with no status and no selection area. The other binds
 * show status unless read-only and then call updateViewStatus, which sets the card's look, the
 * checkbox and whether the row takes clicks.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.api.model.Coupon;
import com.api.net.ApiService;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

public class RedPacketsItemView extends LinearLayout implements View.OnClickListener {
    private CouponView mPacketsView;
    private CheckBox mCheckBox;
    private Coupon mCouponLite;
    private boolean mEnable;
    private View mLeftContainer;

    public RedPacketsItemView(Context context) {
        this(context, null);
    }

    public RedPacketsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RedPacketsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setupView(context);
    }


    private void setupView(Context context) {
        inflate(context, R.layout.red_packets_item_view, this);
        mPacketsView = (CouponView) findViewById(R.id.packets_image);
        mCheckBox = (CheckBox) findViewById(R.id.checkbox);
        ThemeConfig theme = ThemeManager.getInstance().getTheme();
        // The checkbox states come from the theme's check and uncheck icons, with icon_checkbox as
        // the extra drawable given to loadStateImage.
        theme.loadStateImage(mCheckBox, theme.getCheckBoxUncheckIcon(),
                theme.getCheckBoxCheckIcon(), getResources().getDrawable(R.drawable.icon_checkbox));
        mLeftContainer = findViewById(R.id.left_container);
    }

    /**
     * Display-only binding: the card is forced enabled, its status label is hidden and the left
     * container is removed from layout.
     */
    public void bind(Coupon couponLite) {
        mEnable = true;
        mPacketsView.bindView(couponLite, false);
        mLeftContainer.setVisibility(GONE);
        setOnClickListener(null);
        mPacketsView.setPacketsEnable(true);
    }

    public void bind(Coupon couponLite, boolean checked, boolean readOnly) {
        bind(true, couponLite, checked, readOnly);
    }

    /**
     * The flag and coupon are stored before the null check, so a null coupon still clears the
     * remembered coupon and updates mEnable, but leaves the views showing the previous binding.
     */
    public void bind(boolean enable, Coupon couponLite, boolean checked, boolean readOnly) {
        mEnable = enable;
        mCouponLite = couponLite;
        if (couponLite == null) {
            return;
        }
        mPacketsView.bindView(couponLite, !readOnly);
        updateViewStatus(enable, couponLite, checked, readOnly);
    }

    private void updateViewStatus(boolean enable, Coupon couponLite, boolean checked, boolean readOnly) {
        mEnable = enable;
        // The card looks enabled only when the caller allows it and the coupon status is FLAG_1;
        // for example, enable true with a FLAG_2 coupon gives the gray card.
        if (enable && couponLite.status == ApiService.FLAG_1) {
            mPacketsView.setPacketsEnable(true);
        } else {
            mPacketsView.setPacketsEnable(false);
        }
        mCheckBox.setChecked(checked);
        // Read-only rows show the left container when enabled, keep its space with INVISIBLE when
        // not, and take no clicks. Editable rows drop the container and listen for clicks on the
        // whole row.
        if(readOnly) {
          if(enable) {
            mLeftContainer.setVisibility(VISIBLE);
          } else {
            mLeftContainer.setVisibility(INVISIBLE);
          }
          setOnClickListener(null);
          setClickable(false);
        } else {
            mLeftContainer.setVisibility(GONE);
            setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Reports the card's look, which can be false even when mEnable is true, as with a coupon
     * whose status is not FLAG_1.
     */
    public boolean isPacketEnable() {
        return mPacketsView.isPaketsEnable();
    }


    public boolean isChecked() {
        return mCheckBox.isChecked();
    }
}
