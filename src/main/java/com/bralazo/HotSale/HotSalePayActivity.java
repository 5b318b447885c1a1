/*
 * Shows one hot-sale item described by intent extras, together with the user's balance, and starts
 * a payment for it. onCreate wires the views, then loadGoodsInfo reads the id, price, name and
 * cover from the intent. loadBalance shows the cached balance at once and asks OrderApi for a
 * fresh account, which arrives in onUserLoaded. The pay button calls HotSaleApi.payForActivity
 * with this activity as the callback. onPayResult then forwards the four goods values, the order
 * id and the error type to HotSalePayResultActivity.
 */
package com.bralazo.HotSale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.hotsale.HotSaleApi;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.net.OrderApi;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.millionaire.happybuy.R;

public class HotSalePayActivity extends Activity implements HotSaleApi.PayCallback, OrderApi.UserCallback {
    /**
     * These extra keys are shared with HotSalePayResultActivity, which reads the same goods values
     * back under the same names.
     */
    public static final String KEY_GOODS_ID = "HotSalePayActivity_KEY_GOODS_ID";
    public static final String KEY_GOODS_PRICE = "HotSalePayActivity_KEY_GOODS_PRICE";
    public static final String KEY_GOODS_NAME = "HotSalePayActivity_KEY_GOODS_NAME";
    public static final String KEY_GOODS_COVER = "HotSalePayActivity_KEY_GOODS_COVER";
    
    private ImageView goodsPicture;
    private TextView goodsTitleView;
    private TextView goodsPriceView;
    private TextView balanceView;
    
    private Button payButton;
    
    /**
     * loadGoodsInfo sets these from the intent, and onPayResult forwards them unchanged to the
     * result screen.
     */
    private int goodsId;
    private int goodsPrice;
    private String goodsName;
    private String goodsCover;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_goods_pay_layout);
        
        goodsPicture = (ImageView) findViewById(R.id.goods_picture);
        goodsTitleView = (TextView) findViewById(R.id.goods_title);
        goodsPriceView = (TextView) findViewById(R.id.goods_price);
        
        balanceView = (TextView) findViewById(R.id.balance_value_view);
        payButton = (Button) findViewById(R.id.btn_ok);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        
        // Goods info loads first so an invalid id can finish the activity, but loadBalance still
        // runs afterwards because finish() does not end onCreate.
        loadGoodsInfo();
        loadBalance();
    }
    
    private void loadGoodsInfo() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to 0, so an intent without an id fails the check below.
            goodsId = intent.getIntExtra(KEY_GOODS_ID, 0);
            goodsPrice = intent.getIntExtra(KEY_GOODS_PRICE, 0);
            goodsName = intent.getStringExtra(KEY_GOODS_NAME);
            goodsCover = intent.getStringExtra(KEY_GOODS_COVER);
            // A zero or negative id leaves nothing to buy, so the activity finishes before any
            // view is filled.
            if (goodsId <= 0) {
                finish();
                return;
            }
            
            ImageLoader.loadGoodsImage(this, goodsPicture, goodsCover);
            goodsTitleView.setText(goodsName);
            // With %s an int prints as plain digits, so a price of 30 shows as "价格: ￥30" with only
            // "￥30" colored red.
            goodsPriceView.setText(SpanHelper.highlight(String.format("价格: ￥%s", goodsPrice), 
                    String.format("￥%s", goodsPrice), getResources().getColor(R.color.global_title_red_color)));
        }
    }
    
    private void loadBalance() {
        AccountInfo userInfo = UserManager.getUserInfo(this);
        // The long cast drops any fractional part of the balance, so the label shows whole coins
        // only.
        long balance = (long) userInfo.balance;
        balanceView.setText(SpanHelper.highlight(String.format("(用户余额%s欢乐币)", balance), 
                String.valueOf(balance), getResources().getColor(R.color.global_title_red_color)));
        // Refresh the balance from the server; onUserLoaded updates the view
        OrderApi.getInstance().getUserInfo(this, this);
    }
    
    @Override
    public void onUserLoaded(AccountInfo userInfo) {
        // The account fetched from the server overwrites the cached balance shown by loadBalance,
        // using the same format.
        long balance = (long) userInfo.balance;
        balanceView.setText(SpanHelper.highlight(String.format("(用户余额%s欢乐币)", balance), 
                String.valueOf(balance), getResources().getColor(R.color.global_title_red_color)));
    }
    
    private void pay() {
        // The check uses the account held by UserManager, and a missing account or a non-positive
        // balance shows the low-balance toast.
        AccountInfo userInfo = UserManager.getUserInfo(this);
        if (userInfo == null || userInfo.balance <= 0) {
            Toast.makeText(this, "余额不足，请先充值", Toast.LENGTH_SHORT).show();
        }
        // This activity is passed as the callback, so the outcome comes back through onPayResult.
        HotSaleApi.getInstance().payForActivity(this, goodsId, this);
    }

    @Override
    public void onPayResult(long orderId, int errorType) {
        // Every goods value is copied back so the result screen can redraw the item and fill the
        // address page without another lookup.
        Intent intent = new Intent(this, HotSalePayResultActivity.class);
        intent.putExtra(HotSalePayActivity.KEY_GOODS_ID, goodsId);
        intent.putExtra(HotSalePayActivity.KEY_GOODS_NAME, goodsName);
        intent.putExtra(HotSalePayActivity.KEY_GOODS_COVER, goodsCover);
        intent.putExtra(HotSalePayActivity.KEY_GOODS_PRICE, goodsPrice);
        intent.putExtra(HotSalePayResultActivity.KEY_ORDER_ID, orderId);
        intent.putExtra(HotSalePayResultActivity.KEY_ORDER_STATUS, errorType);
        ActivityLauncher.launchIntent(this, intent);
        // This screen stays open unless the order id is positive and errorType is above 1; with
        // orderId 0 it stays beneath the result page for a retry.
        if (errorType > 1 && orderId > 0) {
            finish();
        }
    }
    
}
