/*
 * Shows the status of an order that is being exchanged or recycled. parseIntent reads the goods
 * and order details from the launching Intent, and renderGoods draws the goods card right away.
 * OrderApi is then asked for the order, and the status header, price row and payee lines are
 * filled when onInfoLoaded is called back. The Intent shippingType picks one of three modes: 3 for
 * happy coins, 4 for yuanbao, and 10 to 13 for recycling to a payee account. parseIntent must run
 * before the other two steps because they read the fields it sets.
 */
package com.bralazo.Order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.detail.Order;
import com.api.net.OrderApi;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.millionaire.happybuy.R;

public class OrderStatusActivity extends Activity implements OrderApi.ActivityInfoCallback{
    /**
     * Read from the Intent, or -1 when the extra is absent; a value outside 0 to 3 leaves the
     * lucky-number line as laid out.
     */
    private int playType;
    /**
     * Read from the Intent, or 0 when absent; sent to getActivityInfo as a decimal string.
     */
    private long orderId;
    /**
     * Comes from the Intent, not from the loaded order, and selects the status and price branch in
     * onInfoLoaded; it defaults to 0, which leads to the failure toast.
     */
    private int shippingType;
    private String goodsName;
    private String goodsCover;
    private String goodsId;
    private String winNumber;

    /**
     * Copied from the loaded order. Status 3 shows waiting text and 5 or higher shows success; 4
     * has text only for recycle orders; any other value leaves the header as it was.
     */
    private int orderStatus;

    private TextView titleView;
    private TextView subTitleView;

    /**
     * Hidden for coin and yuanbao orders and made visible only for recycle orders.
     */
    private View titleContainer;

    private TextView topTitleView;
    private TextView middleTitleView;
    private TextView bottomTitleView;

    private ImageView goodsImageView;
    private TextView goodsNameView;
    private TextView luckyNumberView;

    private TextView priceText1View;
    private TextView priceText2View;
    private TextView priceText3View;

    /**
     * Binds every view first, because parseIntent, renderGoods and the callback all write to these
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.order_status_activity_layout);

        // The header background takes the current theme color, read once at creation.
        this.findViewById(R.id.top_red_container).setBackgroundColor(
                ThemeManager.getInstance().getTheme().getThemeColor());

        titleView = (TextView)this.findViewById(R.id.top_title_des);
        subTitleView = (TextView)this.findViewById(R.id.top_sub_title_des);
        titleContainer = this.findViewById(R.id.title_container);
        topTitleView = (TextView)this.findViewById(R.id.top_title);
        middleTitleView = (TextView)this.findViewById(R.id.middle_title);
        bottomTitleView = (TextView)this.findViewById(R.id.bottom_title);
        goodsImageView = (ImageView)this.findViewById(R.id.goods_image);
        goodsNameView = (TextView)this.findViewById(R.id.goods_name);
        luckyNumberView = (TextView)this.findViewById(R.id.lucky_number);
        priceText1View = (TextView)this.findViewById(R.id.price_text_1);
        priceText2View = (TextView)this.findViewById(R.id.price_text_2);
        priceText3View = (TextView)this.findViewById(R.id.price_text_3);

        parseIntent();

        renderGoods();

        // The goods card is already drawn when this call is made; the order status, price and
        // payee lines are filled only once onInfoLoaded receives the result.
        OrderApi.getInstance().getActivityInfo(this, goodsId, String.valueOf(orderId), playType, this);
    }

    /**
     * A missing extra leaves the string fields null, playType at -1, and orderId and shippingType
     * at 0.
     */
    private void parseIntent(){
        Intent intent = this.getIntent();
        if(intent != null){
            playType = intent.getIntExtra("ConfirmActivity_KEY_PLAY_TYPE", -1);
            orderId = intent.getLongExtra("ConfirmActivity_KEY_ORDER_ID", 0);
            shippingType = intent.getIntExtra("ConfirmActivity_KEY_SHIPPING_TYPE", 0);

            goodsName = intent.getStringExtra("ConfirmActivity_KEY_GOODS_NAME");
            goodsCover = intent.getStringExtra("ConfirmActivity_KEY_GOODS_COVER");
            goodsId = intent.getStringExtra("ConfirmActivity_KEY_GOODS_ID");
            winNumber = intent.getStringExtra("ConfirmActivity_KEY_WIN_NUMBER");
        }
    }

    /**
     * The label before winNumber depends on playType, and only the winNumber part is highlighted
     * in the theme color. For example, playType 1 with winNumber "88" shows "获拍价格: 88" with "88"
     * colored.
     */
    private void renderGoods(){
        ImageLoader.loadGoodsImage(this, goodsImageView, goodsCover);
        goodsNameView.setText(goodsName);

        if(playType == 0){
            luckyNumberView.setText(SpanHelper
                    .highlight(String.format("幸运号码: %s", winNumber), winNumber,
                            ThemeManager.getInstance().getTheme().getThemeColor()));
        }else if(playType == 1){
            luckyNumberView.setText(SpanHelper
                    .highlight(String.format("获拍价格: %s", winNumber), winNumber, ThemeManager
                            .getInstance().getTheme().getThemeColor()));
        }else if(playType == 2){
            luckyNumberView.setText(SpanHelper
                    .highlight(String.format("猜赢价格: %s", winNumber), winNumber, ThemeManager
                            .getInstance().getTheme().getThemeColor()));
        }else if(playType == 3){
            luckyNumberView.setText(SpanHelper
                    .highlight(String.format("购买价格: %s", winNumber), winNumber, ThemeManager
                            .getInstance().getTheme().getThemeColor()));
        }
    }

    /**
     * A null order and an unknown Intent shippingType both show the same failure toast and leave
     * the header and price rows untouched.
     */
    @Override
    public void onInfoLoaded(Order order) {
        if(order == null){
            Toast.makeText(this, "订单信息获取失败，请稍后重试", Toast.LENGTH_LONG).show();
        }else{
            orderStatus = order.status;
            // Types 3 and 4 hide the title container and show a price in coins; types 10 to 13
            // show the container, a currency price and the payee lines.
            if(3 == shippingType){
                titleContainer.setVisibility(View.GONE);
                showHappyCoinStatus(orderStatus);
                showHappyCoinPrice(order.coinPrice);
            }else if(4 == shippingType){
                titleContainer.setVisibility(View.GONE);
                showYuanbaoStatus(orderStatus);
                showYuanbaoPrice(order.creditPrice);
            }else if(10 == shippingType || 11 == shippingType
                    || 12 == shippingType || 13 == shippingType){
                titleContainer.setVisibility(View.VISIBLE);
                showRecycleStatus(orderStatus);
                showRecyclePrice(order.recyclePrice);
                // Only recycle orders fill the payee lines.
                showPayeeInfo(order);
            }else{
                Toast.makeText(this, "订单信息获取失败，请稍后重试", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Status 3 shows the waiting text and 5 or higher shows success; status 4 and any value below
     * 3 leave the header text unchanged.
     */
    private void showHappyCoinStatus(int orderStatus){
        if(3 == orderStatus){
            titleView.setText("等待兑换中...");
            subTitleView.setText("请耐心等待，系统将尽快为您兑换");
        }else if(orderStatus >= 5){
            titleView.setText("兑换成功");
            subTitleView.setText("商品已成功兑换为欢乐币");
        }
    }

    /**
     * Same status rules as showHappyCoinStatus; only the success subtitle names yuanbao instead.
     */
    private void showYuanbaoStatus(int orderStatus){
        if(3 == orderStatus){
            titleView.setText("等待兑换中...");
            subTitleView.setText("请耐心等待，系统将尽快为您兑换");
        }else if(orderStatus >= 5){
            titleView.setText("兑换成功");
            subTitleView.setText("商品已成功兑换为元宝");
        }
    }

    /**
     * Unlike the coin modes, status 4 has its own in-progress text. At 5 or higher the subtitle
     * names the account by the Intent shippingType, so 12 gives the QQ wallet message, and a type
     * outside 10 to 13 leaves the subtitle unchanged.
     */
    private void showRecycleStatus(int orderStatus){
        if(3 == orderStatus){
            titleView.setText("等待回收中...");
            subTitleView.setText("预计2个工作日内回收成功");
        }else if(4 == orderStatus){
            titleView.setText("正在加收中...");
            subTitleView.setText("预计2个工作日内回收成功");
        }else if(orderStatus >= 5){
            titleView.setText("回收成功");
            if(10 == shippingType){
                subTitleView.setText("款已到帐，请查看支付宝余额");
            }else if(11 == shippingType){
                subTitleView.setText("款已到帐，请查看银行卡余额");
            }else if(12 == shippingType){
                subTitleView.setText("款已到帐，请查看QQ钱包余额");
            }else if(13 == shippingType){
                subTitleView.setText("款已到帐，请查看微信余额");
            }
        }
    }

    /**
     * Shows the price as a bare integer followed by a unit label. The third view is made visible
     * explicitly rather than relying on its layout state.
     */
    private void showHappyCoinPrice(int price){
        priceText1View.setText("商品兑换价:");
        priceText2View.setText(String.valueOf(price));
        priceText3View.setVisibility(View.VISIBLE);
        priceText3View.setText("欢乐币");
    }

    private void showYuanbaoPrice(int price){
        priceText1View.setText("商品兑换价:");
        priceText2View.setText(String.valueOf(price));
        priceText3View.setVisibility(View.VISIBLE);
        priceText3View.setText("元宝");
    }

    /**
     * Prefixes the price with a yuan sign, so 150 becomes "￥150"; the third view is hidden and no
     * unit label follows the price.
     */
    private void showRecyclePrice(int price){
        priceText1View.setText("商品回收价:");
        priceText2View.setText(String.format("￥%s", price));
        priceText3View.setVisibility(View.GONE);
    }

    /**
     * Requires order.receiptInfo to be non-null. The account label follows order.shippingType,
     * not the Intent shippingType used for the status text; a value outside 10 to 13 leaves
     * topTitleView unchanged.
     */
    private void showPayeeInfo(Order order){
        // All three payee values come from receiptInfo and are passed on unchanged as the text to
        // highlight.
        String payeeName = order.receiptInfo.name;
        String payeePhone = order.receiptInfo.phone;
        String payeeAccount = order.receiptInfo.number;

        if(order.shippingType == 10){
            topTitleView.setText(SpanHelper
                    .highlight(String.format("支付宝帐号: %s", payeeAccount), payeeAccount, this
                            .getResources().getColor(R.color.black)));
        }else if(order.shippingType == 11){
            topTitleView.setText(SpanHelper
                    .highlight(String.format("银行卡号: %s", payeeAccount), payeeAccount, this
                            .getResources().getColor(R.color.black)));
        }else if(order.shippingType == 12){
            topTitleView.setText(SpanHelper
                    .highlight(String.format("QQ号: %s", payeeAccount), payeeAccount, this
                            .getResources().getColor(R.color.black)));
        }else if(order.shippingType == 13){
            topTitleView.setText(SpanHelper
                    .highlight(String.format("微信号: %s", payeeAccount), payeeAccount,
                            this.getResources().getColor(R.color.black)));
        }

        // The name and phone lines are set for every account type, with each value highlighted in
        // black, even when the account line is left unchanged.
        middleTitleView.setText(SpanHelper
                .highlight(String.format("收款人: %s", payeeName), payeeName,
                        this.getResources().getColor(R.color.black)));
        bottomTitleView.setText(SpanHelper
                .highlight(String.format("手机号: %s", payeePhone), payeePhone, this.getResources()
                        .getColor(R.color.black)));
    }

}
