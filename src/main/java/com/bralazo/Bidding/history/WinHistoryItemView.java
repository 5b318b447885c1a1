/*
 * Renders one won bidding record as a card and turns taps on it into navigation or a receipt
 * confirmation. bindRecord fills the picture, name, struck-through original price, highlighted win
 * and purchase prices, guess count and announcement time. updateStatus then maps the record's
 * order status and shipping type to a status line and decides which of two action areas shows.
 * onClick acts on the record stored by the last bindRecord, and confirming receipt goes through a
 * dialog before a session request.
 */
package com.bralazo.Bidding.history;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Bidding.model.BiddingRecord;
import com.bralazo.Order.OrderAwardActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.CustomDialog;
import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;

public class WinHistoryItemView extends LinearLayout implements View.OnClickListener {

	private ImageView goodsPicture; // 商品封面
	private ImageView shareWinGoodsImage; // 晒出来按钮
	private TextView titleText; // 商品名称
	private TextView priceTitle; // 价格标题
	private TextView priceText; // 价格
	private TextView winPrice; // 猜赢价格
	private TextView winPriceTips; // 猜赢价格提示
	private TextView buyPrice; // 购买价格
	private TextView buyCount; // 购买次数标示
	private TextView announcedTime; // 公示时间
	private TextView statusText; // 状态描述
	/**
	 * Text colors from the layout, captured before any status recolors the text, so statuses 5 to
	 * 8 can restore them on a reused row.
	 */
	private ColorStateList statusDefaultColors;
	private TextView toDoButton; // 操作按钮
	private TextView showDetailButton; // 查看详情按鈕

	private View toDoContainer; // 操作按钮部分
	private View showDetailContainer; // 查看详情部分
	private RelativeLayout detailContainer; // 详情模块
	private LinearLayout statusLayout; // 状态模块
	/**
	 * Set by bindRecord and read by updateStatus and onClick.
	 */
	private BiddingRecord record; // 猜币记录信息

	public WinHistoryItemView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		View.inflate(context, R.layout.bidding_win_history_item, this);

		goodsPicture = (ImageView) findViewById(R.id.goods_picture);
		shareWinGoodsImage = (ImageView) findViewById(R.id.share_win_goods);
		titleText = (TextView) findViewById(R.id.title);
		priceTitle = (TextView) findViewById(R.id.price_title);
		priceText = (TextView) findViewById(R.id.price_text);
		winPrice = (TextView) findViewById(R.id.win_price);
		winPriceTips = (TextView) findViewById(R.id.win_price_tips);
		buyPrice = (TextView) findViewById(R.id.buy_price);
		buyCount = (TextView) findViewById(R.id.buy_count);
		announcedTime = (TextView) findViewById(R.id.announced_time);

		statusText = (TextView) findViewById(R.id.status);
		statusDefaultColors = statusText.getTextColors();
		showDetailButton = (TextView) findViewById(R.id.show_detail);
		showDetailContainer = findViewById(R.id.show_detail_container);
		showDetailButton.setOnClickListener(this);
		toDoButton = (TextView) findViewById(R.id.to_do);

		// The action button takes the theme color once here, not on each bind.
		toDoButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		toDoButton.setOnClickListener(this);
		toDoContainer = findViewById(R.id.to_do_container);

		detailContainer = (RelativeLayout) findViewById(R.id.detail_container);
		detailContainer.setOnClickListener(this);

		statusLayout = (LinearLayout) findViewById(R.id.status_layout);

		setBackgroundColor(getContext().getResources().getColor(R.color.global_background_color));
	}

	public void bindRecord(BiddingRecord record) {
		// A null record returns early, so the row keeps showing whatever it was last bound to.
		if (null == record) {
			return;
		}
		this.record = record;

		ImageLoader.loadGoodsImage(getContext(), goodsPicture, record.goodsCover);

		titleText.setText(record.goodsName);

		// 原价 添加删除线
		priceText.setText(String.format(" ￥%s ", record.price));
		// Strike-through is added to the paint's existing flags, keeping the others.
		priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		// 猜赢价格
		String winPriceStr = String.format("猜赢价格: ￥%s", record.myLuckyPrice);
		// SpanHelper.highlight is given the price part of the sentence, so only that part takes
		// the theme color.
		winPrice.setText(SpanHelper.highlight(winPriceStr, String.format("￥%s", record.myLuckyPrice), ThemeManager.getInstance().getTheme().getThemeColor()));

		// 购买价格
		String buyPriceStr = String.format("购买价格: ￥%s", (int) (record.price * record.rate));
		// The purchase price is price times rate cast to int, dropping any fraction, so a product
		// of 49.5 shows as ￥49; the highlighted part is the same expression formatted alone.
		buyPrice.setText(SpanHelper.highlight(buyPriceStr, String.format("￥%s", (int) (record.price * record.rate)), ThemeManager.getInstance()
				.getTheme().getThemeColor()));

		// 本期竞猜次数
		String buyCountStr = String.format("本期竞猜次数: %s次 ", record.myNumCount);
		buyCount.setText(SpanHelper.highlight(buyCountStr, String.valueOf(record.myNumCount), ThemeManager.getInstance().getTheme().getThemeColor()));

		// 公示时间
		announcedTime.setText(String.format("猜赢时间: %s", record.announcedTime));

		updateStatus(); // 更新状态
	}

	/**
	 * Each branch sets the status text color, the wording and the visibility of the action area
	 * and the detail area, since the row may be reused for another record. A status outside 1 to 8
	 * matches no branch and leaves all of these as the previous record left them. Shipping types 3
	 * and 4 read as exchange, 10 and above as recycling, and the rest as delivery.
	 */
	private void updateStatus() {
		int status = record.myOrderStatus;
		// Status 1 asks for payment and shows only the action area; status 2 is the paid state
		// with the same layout.
		if (1 == status) {
			statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			statusText.setText("请尽快支付获拍的商品");
			toDoButton.setText("支付领取");
			toDoContainer.setVisibility(View.VISIBLE);
			showDetailContainer.setVisibility(View.GONE);
		} else if (2 == status) {
			statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			statusText.setText("已支付");
			toDoButton.setText("领取商品");
			toDoContainer.setVisibility(View.VISIBLE);
			showDetailContainer.setVisibility(View.GONE);
		} else if (3 == status) {
			statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			if (record.shippingType == 3 || record.shippingType == 4) {
				statusText.setText("等待兑换中");
			} else if (record.shippingType >= 10) {
				statusText.setText("等待回收中");
			} else {
				statusText.setText("待发货");
			}
			toDoContainer.setVisibility(View.GONE);
			showDetailContainer.setVisibility(View.VISIBLE);
		} else if (4 == status) {
			// The action area is hidden first and shown again only for delivery shipping types,
			// where the button offers receipt confirmation; exchange and recycling results show no
			// action, and shipping type 0 takes the same path as other delivery types.
			toDoContainer.setVisibility(View.GONE);
			statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
			if (record.shippingType == 3 || record.shippingType == 4) {
				statusText.setText("兑换成功");
			} else if (record.shippingType == 0) {
				statusText.setText("已发货");
				toDoButton.setText("确认收货");
				toDoContainer.setVisibility(View.VISIBLE);
			} else if (record.shippingType >= 10) {
				statusText.setText("回收成功");
			} else {
				statusText.setText("已发货");
				toDoButton.setText("确认收货");
				toDoContainer.setVisibility(View.VISIBLE);
			}
			showDetailContainer.setVisibility(View.VISIBLE);
		} else if (5 == status) {
			// Statuses 5 to 8 use the layout's default color instead of the theme color and never
			// show the action area.
			statusText.setTextColor(statusDefaultColors);
			statusText.setText("已收货");
			toDoContainer.setVisibility(View.GONE);
			showDetailContainer.setVisibility(View.VISIBLE);
		} else if (6 == status) {
			statusText.setTextColor(statusDefaultColors);
			if (record.shippingType == 3 || record.shippingType == 4) {
				statusText.setText("兑换中");
			} else if (record.shippingType >= 10) {
				statusText.setText("回收中");
			} else {
				statusText.setText("待发货");
			}
			toDoContainer.setVisibility(View.GONE);
			showDetailContainer.setVisibility(View.VISIBLE);
		} else if (7 == status) {
			statusText.setTextColor(statusDefaultColors);
			if (record.shippingType == 3 || record.shippingType == 4) {
				statusText.setText("兑换成功");
			} else if (record.shippingType >= 10) {
				statusText.setText("回收成功");
			} else {
				statusText.setText("已收货");
			}
			toDoContainer.setVisibility(View.GONE);
			showDetailContainer.setVisibility(View.VISIBLE);
		} else if (8 == status) {
			statusText.setTextColor(statusDefaultColors);
			statusText.setText("已晒单");
			toDoContainer.setVisibility(View.GONE);
			showDetailContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.to_do || id == R.id.show_detail) {
			// An action tap on status 4 or higher asks to confirm receipt; among statuses 4 to 8,
			// updateStatus shows the action area only for status 4. Any other action tap, and
			// every detail tap, opens the award order screen with the order id, play type 2, the
			// record id as text and the whole record.
			if (id == R.id.to_do && record.myOrderStatus >= 4) {
				// 确认收货
				showConfirmDialog(String.valueOf(record.myOrderId), false);
			} else {
				Intent intent = new Intent(getContext(), OrderAwardActivity.class);
				intent.putExtra("OrderTypeChooseActivity_KEY_ORDER_ID", record.myOrderId);
				intent.putExtra("OrderTypeChooseActivity_KEY_PLAY_TYPE", 2);
				intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_ID", String.valueOf(record.id));
				intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_OBJ", record);
				ActivityLauncher.launchIntent(getContext(), intent);
			}
		} else if (v == detailContainer) {
			Intent intent = new Intent(getContext(), BiddingDetailActivity.class);
			intent.putExtra("BiddingDetailActivity_KEY_EXTRA_GID", record.gid);
			intent.putExtra("BiddingDetailActivity_KEY_EXTRA_ID", record.id);
			ActivityLauncher.launchIntent(getContext(), intent);
		}
	}

	/**
	 * Builds a two-button dialog: the left button only dismisses, the right one sends the
	 * confirmation and then dismisses.
	 */
	private void showConfirmDialog(final String orderId, boolean refund) {
		final CustomDialog dialog = new CustomDialog(getContext());

		dialog.setMessage(R.string.happy_buy_confirm_receipt_message);
		dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
		dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);

		dialog.setLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final boolean f = refund;
		dialog.setRightListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmReceipt(orderId, f);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void confirmReceipt(final String orderId, boolean refund) {
		// Sends the order id with the fixed argument "2" through the user session; the success
		// callback does nothing further here.
		UserManager.getInstance().requestWithSession(getContext(), orderId, "2", new UserManager.ResultCallback() {
			@Override
			public void onSuccess(ApiService.ApiResult result) {
			}

			@Override
			public void onFail(ApiService.ApiResult result) {
				// A null result falls back to status 1 before the shared network error message is
				// shown with the modify-failed text.
				int status = 1;
				if (result != null) {
					status = result.status;
				}

				UserManager.showNetworkError(getContext(), status, R.string.happy_buy_modify_fail);
			}
		});
	}
}
