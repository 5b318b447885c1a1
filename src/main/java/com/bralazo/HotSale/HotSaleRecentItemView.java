/*
 * Row view for one purchased hot-sale order. bind fills the cover, name, price and purchase time,
 * then sets the status text and which action areas show from item.orderStatus. Both buttons go
 * through onClick, which acts on the last bound item. On the to-do button, status 2 opens
 * ConfirmActivity for an address, and status 4 asks for receipt confirmation in a CustomDialog and
 * sends it through UserManager.requestWithSession. The detail button opens
 * ReceiverInfoShowActivity. bind must run before any click, because the handlers read item.
 */
package com.bralazo.HotSale;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.hotsale.HotSaleItem;
import com.api.net.ApiService;
import com.api.model.UserManager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.user.address.ConfirmActivity;
import com.bralazo.user.address.ReceiverInfoShowActivity;
import com.bralazo.view.CustomDialog;
import com.millionaire.happybuy.R;

public class HotSaleRecentItemView extends LinearLayout implements View.OnClickListener {
    private ImageView goodsPicture;
    private TextView goodsTitleView;
    private TextView goodsPriceView;
    private TextView goodsTimeView;
    private TextView statusView;
    
    private TextView toDoButton;
    private TextView showDetailButton;
    private View toDoContainer;
    private View showDetailContainer;
    private View detailContainer;
    private LinearLayout statusLayout;
    
    /**
     * Holds the last non-null item given to bind; a null bind keeps the earlier one, and clicks
     * act on it.
     */
    private HotSaleItem item;
    
    public HotSaleRecentItemView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.hot_sale_recent_item_view_layout, this);
        goodsPicture = (ImageView) findViewById(R.id.goods_picture);
        goodsTitleView = (TextView) findViewById(R.id.goods_title);
        goodsPriceView = (TextView) findViewById(R.id.goods_price);
        goodsTimeView = (TextView) findViewById(R.id.goods_time);
        statusView = (TextView) findViewById(R.id.status);
        
        showDetailButton = (TextView) findViewById(R.id.show_detail);
        showDetailContainer = findViewById(R.id.show_detail_container);
        showDetailButton.setOnClickListener(this);
        toDoButton = (TextView) findViewById(R.id.to_do);
        // The theme color is applied once here, not in bind, so recycled rows keep the color they
        // were built with.
        toDoButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        toDoButton.setOnClickListener(this);
        
        toDoContainer = findViewById(R.id.to_do_container);
        detailContainer = findViewById(R.id.detail_container);
        statusLayout = (LinearLayout) findViewById(R.id.status_layout);
        setBackgroundColor(getContext().getResources().getColor(R.color.global_background_color));
    }
    
    public void bind(HotSaleItem item) {
        // A null item leaves the row showing whatever it last bound.
        if (item != null) {
            this.item = item;
            ImageLoader.loadGoodsImage(getContext(), goodsPicture, this.item.cover);
            goodsTitleView.setText(this.item.goodsName);
            goodsPriceView.setText(SpanHelper.highlight(String.format("价格: ￥%s", this.item.price), 
                    String.format("￥%s", this.item.price), getResources().getColor(R.color.global_title_red_color)));
            // Only the buyTime substring gets the gray tint, while the "购买时间: " prefix keeps the
            // default color.
            goodsTimeView.setText(SpanHelper.highlight(String.format("购买时间: %s", this.item.buyTime), 
                    this.item.buyTime, getResources().getColor(R.color.global_line_gray_text_color)));
            
            // Status: 2 = address needed, 3 = awaiting shipment, 4 = shipped, otherwise received
            int status = item.orderStatus;
            // Red is set again on each bind because the received branch turns it gray and rows are
            // reused.
            statusView.setTextColor(getResources().getColor(R.color.global_title_red_color));
            // Every branch sets the visibility of both containers, so a recycled row never keeps
            // another status's layout; the button text changes only where its container shows.
            if (2 == status) {
                statusView.setText("请填写收货地址");
                toDoButton.setText("填写地址");
                toDoContainer.setVisibility(View.VISIBLE);
                showDetailContainer.setVisibility(View.GONE);
            } else if (3 == status) {
                statusView.setText("待发货");
                toDoContainer.setVisibility(View.GONE);
                showDetailContainer.setVisibility(View.VISIBLE);
            } else if (4 == status){
                statusView.setText("已发货");
                toDoButton.setText("确认收货");
                toDoContainer.setVisibility(View.VISIBLE);
                showDetailContainer.setVisibility(View.VISIBLE);
            } else {
                statusView.setText("已收货");
                statusView.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
                toDoContainer.setVisibility(View.GONE);
                showDetailContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id, because this view is the listener for both of them.
        final int id = v.getId();
        if (id == R.id.to_do) {
            // The to-do container shows only for statuses 2 and 4, and any other status does
            // nothing here.
            if (item.orderStatus == 2) {
                openConfirmPage();
            } else if (item.orderStatus == 4) {
                confirmReceipt();
            }
        } else if (id == R.id.show_detail) {
            openReceiverInfo();
        }
    }
    
    private void openConfirmPage() {
        Intent intent = new Intent(getContext(), ConfirmActivity.class);
        // These are the same keys the result screen uses, but the shipping type comes from the
        // item and the goods id is sent as a string, so id 7 becomes "7".
        intent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", 3);
        intent.putExtra("ConfirmActivity_KEY_ORDER_ID", item.orderId);
        intent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", item.shippingType);
        intent.putExtra("ConfirmActivity_KEY_GOODS_NAME", item.goodsName);
        intent.putExtra("ConfirmActivity_KEY_GOODS_COVER", item.cover);
        intent.putExtra("ConfirmActivity_KEY_GOODS_ID", String.valueOf(item.id));
        intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER", String.valueOf(item.price));
        intent.putExtra("ConfirmActivity_KEY_ACTIVE_CODE", 0);
        ActivityLauncher.launchIntent(getContext(), intent);
    }
    
    private void openReceiverInfo() {
        Intent infoIntent = new Intent();
        infoIntent.setClass(getContext(), ReceiverInfoShowActivity.class);
        infoIntent.putExtra("EXTRA_PLAY_ID", 3);
        // Both ids are sent as strings, while info_status stays an int.
        infoIntent.putExtra("order_id", String.valueOf(item.orderId));
        infoIntent.putExtra("activity_id", String.valueOf(item.id));
        infoIntent.putExtra("info_status", item.orderStatus);
        infoIntent.putExtra("goods_image", item.cover);
        infoIntent.putExtra("active_code", 0);
        ActivityLauncher.launchIntent(getContext(), infoIntent);
    }
    
    private void confirmReceipt() {
        // The order id becomes the order-number string, so 1024 becomes "1024".
        final String orderNo = String.valueOf(item.orderId);
        final boolean isSell = false;
        showConfirmDialog(orderNo, isSell);
    }

    private void showConfirmDialog(final String orderNo, final boolean isSell) {
        final CustomDialog dialog = new CustomDialog(getContext());
        dialog.setMessage(R.string.happy_buy_confirm_receipt_message);
        dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
        dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
        // Cancel only closes the dialog, and nothing is sent.
        dialog.setLeftListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the dialog closes, and its callback uses this view's
                // context for any error message.
                submitReceipt(orderNo, isSell);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void submitReceipt(String orderNo, boolean isSell) {
        final String paramExchange = "3";
        UserManager.getInstance().requestWithSession(getContext(), orderNo, paramExchange, new UserManager.ResultCallback() {
            @Override
            public void onSuccess(ApiService.ApiResult result) {
            }

            @Override
            public void onFail(ApiService.ApiResult result) {
                // With no result the error type falls back to 1; otherwise the server's status
                // picks the network error shown with the modify-failure text.
                int errorType = 1;
                if (result != null) {
                    errorType = result.status;
                }
                UserManager.showNetworkError(getContext(), errorType, R.string.happy_buy_modify_fail);
            }
        });
    }
}
