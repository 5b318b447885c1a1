/*
 * Shows one coupon card and, optionally, a state button. bindView fills the price, dates,
 * condition, source and a title whose format depends on the coupon type. setPacketsEnable then
 * switches the card between an active look, which has a click listener on the button, and a grey
 * look without one. A click only acts when the card is enabled and the coupon status equals
 * ApiService.FLAG_1. In that case it runs the coupon's command, or opens MainActivity when the
 * command is blank.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.Coupon;
import com.api.net.ApiService;
import com.bralazo.MainActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.StringUtils;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

/**
 * 优惠券显示view
 */

public class CouponView extends RelativeLayout implements View.OnClickListener {

	private TextView mPriceView;
	private TextView mTitleView;   // 优惠券标题
	private TextView mDesView;     // 优惠券描述
	private TextView mSourceView;  // 优惠券来源
	private TextView mConditionView;   // 使用条件
	private TextView mValidStartView;  // 有效期开始时间
	private TextView mValidEndView;    // 有效期结束时间
	private TextView mBtnView;

	/**
	 * Coupon from the last bindView call, read again in onClick.
	 */
	private Coupon mCouponLite;
	private View mLeftContainer;
	/**
	 * Set only by setPacketsEnable. It stays false until that method is called, so onClick ignores
	 * taps on a freshly bound card.
	 */
	private boolean mEnable;
	
	public CouponView(Context context) {
		this(context, null);
	}

	public CouponView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CouponView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}
	
	private void setupView(Context context) {
		inflate(context, R.layout.packets_image_view1, this);
		mPriceView = (TextView)findViewById(R.id.coupon_price);
		mTitleView = (TextView)findViewById(R.id.coupon_title);
		mDesView = (TextView)findViewById(R.id.coupon_des);
		mSourceView = (TextView)findViewById(R.id.coupon_source);
		mConditionView = (TextView)findViewById(R.id.coupon_condition);
		mValidStartView = (TextView)findViewById(R.id.coupon_valid_start);
		mValidEndView = (TextView)findViewById(R.id.coupon_valid_end);
		mBtnView = (TextView) findViewById(R.id.coupon_btn);
		mLeftContainer = findViewById(R.id.left_container);
	}

	public void bindView(Coupon coupon, boolean showButton) {
		mCouponLite = coupon;
		if(coupon != null) {
			//优惠券面值
			if(coupon.price < 10000) {
				String priceStr = String.valueOf(coupon.price);
				mPriceView.setText(String.format("%s元", priceStr));
			}
			//优惠券显示
			mDesView.setText(coupon.desc);
			//优惠券有效开始时间
			mValidStartView.setText(String.format(getResources().getString(
					R.string.happy_buy_coupon_start_format), coupon.startDate));
			//优惠券有效结束时间
			mValidEndView.setText(String.format(getResources().getString(
					R.string.happy_buy_coupon_end_format), coupon.endDate));
			//优惠券使用条件
			mConditionView.setText(coupon.remark);
			//优惠券来源
			mSourceView.setText(removePacketsStr(coupon.title));
			//优惠券描述
			if(coupon.type == 1) {
				// Type 1 and type 2 use different title format strings, both filled with the price
				// and parsed as HTML. Any other type blanks the title.
				mTitleView.setText(Html.fromHtml(String.format(getResources().getString(
						R.string.happy_buy_coupon_title_format1), coupon.price)));
			} else if(coupon.type == 2) {
				mTitleView.setText(Html.fromHtml(String.format(getResources().getString(
						R.string.happy_buy_coupon_title_format2), coupon.price)));
			} else {
				mTitleView.setText("");
			}
			if (showButton) {
				mBtnView.setVisibility(View.VISIBLE);
				// Only FLAG_1, FLAG_2 and FLAG_4 change the button. Any other status keeps
				// whatever text and color the button already had.
				if (coupon.status == ApiService.FLAG_1) {
					mBtnView.setText(getResources().getString(
							R.string.happy_buy_coupon_state_useful1));
					mBtnView.setTextColor(ThemeManager.getInstance().getTheme()
							.getThemeColor());
				} else if (coupon.status == ApiService.FLAG_2) {
					mBtnView.setText(getResources().getString(
							R.string.happy_buy_coupon_state_used));
					mBtnView.setTextColor(getResources().getColor(
							R.color.text_gray_color));
				} else if (coupon.status == ApiService.FLAG_4) {
					mBtnView.setText(getResources().getString(
							R.string.happy_buy_coupon_state_expired));
					mBtnView.setTextColor(getResources().getColor(
							R.color.text_gray_color));
				}
			} else {
				mBtnView.setVisibility(View.GONE);
			}
		} 
	}
	
	/**
	 * Strips every occurrence of the happy_buy_coupon_str resource from the title. A null or empty
	 * title returns null.
	 */
	private String removePacketsStr(String coupon) {
		if (!TextUtils.isEmpty(coupon)) {
			String str = getResources()
					.getString(R.string.happy_buy_coupon_str);
			return coupon.replace(str, "");
		} else {
			return null;
		}
	}

	
	public void setPacketsEnable(boolean enable) {
		
		if(enable) {
			UiUtils.setBackgroundCompat(mLeftContainer, getResources().getDrawable(R.drawable.coupon_useful_bg));
			mBtnView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			mBtnView.setBackgroundResource(R.drawable.stroke_red_button);
			mValidEndView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			mPriceView.setTextColor(Color.parseColor("#FFF74D"));
			mDesView.setTextColor(Color.parseColor("#FFF74D"));
			// The button is clickable only in the enabled state, and the else branch removes the
			// listener again.
			mBtnView.setOnClickListener(this);
		} else {
			UiUtils.setBackgroundCompat(mLeftContainer, getResources().getDrawable(R.drawable.coupon_unuseful_bg));
			mBtnView.setTextColor(getResources().getColor(R.color.text_gray_color));
			mBtnView.setBackgroundResource(0);
			mValidEndView.setTextColor(getResources().getColor(R.color.text_gray_color));
			mPriceView.setTextColor(getResources().getColor(R.color.text_white_color));
			mDesView.setTextColor(getResources().getColor(R.color.text_white_color));
			mBtnView.setOnClickListener(null);
		}
		mEnable = enable;
	}
	
	public boolean isPaketsEnable() {
		return mEnable;
	}

	@Override
	public void onClick(View view) {
		if (mCouponLite == null) {
			return;
		}
		// Both the enabled flag and status FLAG_1 are required before anything runs.
		if (mCouponLite != null && mEnable) {
			if (mCouponLite.status == ApiService.FLAG_1) {
				// 有指定命令时执行该命令，否则回到主界面
				if (!StringUtils.isBlank(mCouponLite.cmd)) {
					CommandUtil.executeCommand(getContext(), mCouponLite.cmd);
				} else {
					Intent intent = new Intent(getContext(), MainActivity.class);
					// The main screen is opened at the tab index that BottomBarView reports for
					// this context.
					intent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
					getContext().startActivity(intent);
				}
			}
		}
	}

}
