/*
 * Shows one won auction as a row: goods image, title, struck-through market price, winning price
 * and raise count highlighted in the theme colour, win time, and an order status line with an
 * action button. bind stores the item and calls updateStatus, which chooses the status text, its
 * colour and which of the action and detail containers are visible from orderStatus and
 * shippingType. The action and detail buttons either open a confirm-receipt dialog or launch
 * OrderAwardActivity, and tapping the detail container opens AuctionDetailActivity. Confirming
 * receipt sends a session request through UserManager and reports only failures.
 */
package com.bralazo.Auction.history;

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
import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.Order.OrderAwardActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.view.CustomDialog;
import com.millionaire.happybuy.R;

public class AuctionWinHistoryItemView extends LinearLayout implements View.OnClickListener {

    /**
     * Set only by bind with a non-null argument; updateStatus and onClick read it and assume bind
     * has already run.
     */
    private AuctionItem auctionItem;

    private ImageView goodsPicture;
    private ImageView shareWinGoodsButton;
    private TextView titleView;
    private TextView priceText;
    private TextView priceTitle;

    private LinearLayout statusLayout;

    private TextView winPrice;
    private TextView buyCount;
    private TextView announcedTime;
    private TextView statusText;
    private TextView actionButton;
    private TextView showDetailButton;
    private ColorStateList statusDefaultColors;

    private RelativeLayout detailContainer;
    private View todoContainer;
    private View showDetailContainer;


    public AuctionWinHistoryItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.auction_win_history_item, this);
        goodsPicture = (ImageView) findViewById(R.id.goods_picture);
        shareWinGoodsButton = (ImageView) findViewById(R.id.share_win_goods);
        titleView = (TextView) findViewById(R.id.title);
        priceTitle = (TextView) findViewById(R.id.price_title);
        priceText = (TextView) findViewById(R.id.price_text);
        winPrice = (TextView) findViewById(R.id.win_price);
        buyCount = (TextView) findViewById(R.id.buy_count);
        announcedTime = (TextView) findViewById(R.id.announced_time);

        statusText = (TextView) findViewById(R.id.status);
        // The layout's own status colours are captured before any theme colour is applied, so
        // statuses 5 to 8 can restore them on a recycled row that last showed the theme colour.
        statusDefaultColors = statusText.getTextColors();
        showDetailButton = (TextView) findViewById(R.id.show_detail);
        showDetailContainer = findViewById(R.id.show_detail_container);
        // All three click targets share this view as listener; onClick tells the buttons apart by
        // id and the container by identity.
        showDetailButton.setOnClickListener(this);

        actionButton = (TextView) findViewById(R.id.to_do);
        // The action text is coloured once at inflation; updateStatus later changes only its text
        // and the visibility of its container.
        actionButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        actionButton.setOnClickListener(this);

        todoContainer = findViewById(R.id.to_do_container);

        detailContainer = (RelativeLayout) findViewById(R.id.detail_container);
        detailContainer.setOnClickListener(this);

        statusLayout = (LinearLayout) findViewById(R.id.status_layout);

        setBackgroundColor(getContext().getResources().getColor(R.color.global_background_color));
    }

    public void bind(AuctionItem item) {
        // A null item changes nothing, so a recycled row keeps showing what it was last bound to.
        if (null != item) {
            auctionItem = item;

            ImageLoader.loadGoodsImage(getContext(), goodsPicture, item.cover);
            titleView.setText(item.goodsName);

            // The price gets a space on each side, so a price of 99 shows as " ￥99 ".
            priceText.setText(String.format(" ￥%s ", item.price));
            // Strike-through is added to the paint's existing flags, keeping the others.
            priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The highlighted part is the price with its currency sign, so luckyPrice 12.5 gives
            // "获拍价格: ￥12.5" with "￥12.5" in the theme colour.
            String winPriceText = String.format("获拍价格: ￥%s", item.luckyPrice);
            winPrice.setText(SpanHelper.highlight(winPriceText, String.format("￥%s", item.luckyPrice),
                    ThemeManager.getInstance().getTheme().getThemeColor()));

            // Only the number is highlighted here, so myNumCount 3 gives "本期抬价次数: 3次 " with "3"
            // coloured.
            String countText = String.format("本期抬价次数: %s次 ", item.myNumCount);
            buyCount.setText(SpanHelper.highlight(countText, String.valueOf(item.myNumCount),
                    ThemeManager.getInstance().getTheme().getThemeColor()));

            announcedTime.setText(String.format("获拍时间: %s", item.announcedTime));

            updateStatus();
        }
    }

    /**
     * Each branch sets both container visibilities, because a recycled row may carry another
     * status's layout. Shipping types 3 and 4 get exchange wording, 10 and above get recycling
     * wording, and any other type gets delivery wording. An orderStatus outside 1 to 8 matches no
     * branch and leaves the previous row's status showing.
     */
    private void updateStatus() {
        int status = auctionItem.orderStatus;
        // Status 1 asks the user to pay, status 2 is paid and awaiting claim; both show the action
        // button and hide the detail button.
        if (1 == status) {
            statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
            statusText.setText("请尽快支付获拍的商品");
            actionButton.setText("支付领取");
            todoContainer.setVisibility(VISIBLE);
            showDetailContainer.setVisibility(GONE);
        } else if (2 == status) {
            statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
            statusText.setText("已支付");
            actionButton.setText("领取商品");
            todoContainer.setVisibility(VISIBLE);
            showDetailContainer.setVisibility(GONE);
        } else if (3 == status) {
            statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
            if (3 == auctionItem.shippingType || 4 == auctionItem.shippingType) {
                statusText.setText("等待兑换中");
            } else if (auctionItem.shippingType >= 10) {
                statusText.setText("等待回收中");
            } else {
                statusText.setText("待发货");
            }
            todoContainer.setVisibility(GONE);
            showDetailContainer.setVisibility(VISIBLE);
        } else if (4 == status) {
            todoContainer.setVisibility(GONE);
            statusText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
            if (3 == auctionItem.shippingType || 4 == auctionItem.shippingType) {
                statusText.setText("兑换成功");
            } else if (auctionItem.shippingType >= 10) {
                statusText.setText("回收成功");
            } else {
                statusText.setText("已发货");
                actionButton.setText("确认收货");
                todoContainer.setVisibility(VISIBLE);
            }
            showDetailContainer.setVisibility(VISIBLE);
        } else if (5 == status) {
            // From status 5 on, the status text goes back to the colour captured at inflation
            // instead of the theme colour.
            statusText.setTextColor(statusDefaultColors);
            statusText.setText("已收货");
            todoContainer.setVisibility(GONE);
            showDetailContainer.setVisibility(VISIBLE);
        } else if (6 == status) {
            statusText.setTextColor(statusDefaultColors);
            if (3 == auctionItem.shippingType || 4 == auctionItem.shippingType) {
                statusText.setText("兑换中");
            } else if (auctionItem.shippingType >= 10) {
                statusText.setText("回收中");
            } else {
                statusText.setText("待发货");
            }
            todoContainer.setVisibility(GONE);
            showDetailContainer.setVisibility(VISIBLE);
        } else if (7 == status) {
            statusText.setTextColor(statusDefaultColors);
            if (3 == auctionItem.shippingType || 4 == auctionItem.shippingType) {
                statusText.setText("兑换成功");
            } else if (auctionItem.shippingType >= 10) {
                statusText.setText("回收成功");
            } else {
                statusText.setText("已收货");
            }
            todoContainer.setVisibility(GONE);
            showDetailContainer.setVisibility(VISIBLE);
        } else if (8 == status) {
            statusText.setTextColor(statusDefaultColors);
            statusText.setText("已晒单");
            todoContainer.setVisibility(GONE);
            showDetailContainer.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // An action-button tap with orderStatus 4 or higher asks to confirm receipt; every other
        // tap on either button opens OrderAwardActivity. Given updateStatus, the action button is
        // visible at status 4 or higher only for status 4 with ordinary shipping.
        if (view.getId() == R.id.to_do || view.getId() == R.id.show_detail) {
            if (view.getId() == R.id.to_do && auctionItem.orderStatus >= 4) {
                showConfirmReceiptDialog(String.valueOf(auctionItem.orderId), false);
            } else {
                Intent intent = new Intent(getContext(), OrderAwardActivity.class);
                // Play type is fixed at 1, the goods id is sent as a string, and the whole item is
                // attached, so AuctionItem must be usable as an Intent extra.
                intent.putExtra("OrderTypeChooseActivity_KEY_ORDER_ID", auctionItem.orderId);
                intent.putExtra("OrderTypeChooseActivity_KEY_PLAY_TYPE", 1);
                intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_ID", String.valueOf(auctionItem.id));
                intent.putExtra("OrderTypeChooseActivity_KEY_GOODS_OBJ", auctionItem);
                ActivityLauncher.launchIntent(getContext(), intent);
            }
        } else if (view == detailContainer) {
            Intent intent = new Intent(getContext(), AuctionDetailActivity.class);
            intent.putExtra("AuctionDetailActivity_KEY_EXTRA_GID", auctionItem.gid);
            intent.putExtra("AuctionDetailActivity_KEY_EXTRA_ID", auctionItem.id);
            ActivityLauncher.launchIntent(getContext(), intent);
        }
    }


    /**
     * The dialog is final so its listeners can dismiss it. The right button sends the request and
     * dismisses at once, without waiting for the result.
     */
    private void showConfirmReceiptDialog(final String id, final boolean toShare) {
        final CustomDialog dialog = new CustomDialog(getContext());
        dialog.setMessage(R.string.happy_buy_confirm_receipt_message);
        dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
        dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
        dialog.setLeftListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmReceipt(id, toShare);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * The order id is sent with the fixed value "1". Success does nothing, so this row's status is
     * not refreshed here. On failure, a null result is reported as status 1 together with the
     * modify-failed message.
     */
    private void confirmReceipt(final String order_id, final boolean toShare) {
        UserManager.getInstance().requestWithSession(getContext(), order_id, "1", new UserManager.ResultCallback() {
            @Override
            public void onSuccess(ApiService.ApiResult result) {
            }

            @Override
            public void onFail(ApiService.ApiResult result) {
                int status = null != result ? result.status : 1;
                UserManager.showNetworkError(getContext(), status, R.string.happy_buy_modify_fail);
            }
        });
    }
}
