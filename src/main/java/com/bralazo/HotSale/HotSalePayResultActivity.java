/*
 * Shows the outcome of a hot-sale payment for the item described by the intent extras and routes
 * the user onward. loadIntentData reads the goods values and the order id. A positive order id
 * selects the success texts with the address button visible, and any other value selects the
 * failure texts with that button hidden. The left button opens ConfirmActivity for address entry.
 * The right button's click checks orderId again to choose between the purchase history and closing
 * this screen.
 */
package com.bralazo.HotSale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.user.address.ConfirmActivity;
import com.millionaire.happybuy.R;

public class HotSalePayResultActivity extends Activity {
    /**
     * Both keys carry the pay activity's prefix; HotSalePayActivity.onPayResult fills them before
     * launching this screen.
     */
    public static final String KEY_ORDER_STATUS = "HotSalePayActivity_KEY_ORDER_STATUS";
    public static final String KEY_ORDER_ID = "HotSalePayActivity_KEY_ORDER_ID";
    
    private TextView titleView;
    private TextView subtitleView;
    
    private ImageView resultPicture;
    private TextView resultGoodsTitleView;
    private TextView resultGoodsPriceView;
    
    private Button leftButton;
    private Button rightButton;
    
    private int goodsId;
    /**
     * Holds the value sent under KEY_GOODS_PRICE; it is shown as the price and passed to the
     * confirm page as a string.
     */
    private int winNumber;
    /**
     * Decides both which texts appear and where the right button leads.
     */
    private long orderId;
    private String goodsName;
    private String goodsCover;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_goods_pay_result_layout);
        
        titleView = (TextView) findViewById(R.id.top_title_des);
        subtitleView = (TextView) findViewById(R.id.top_sub_title_des);
        
        resultPicture = (ImageView) findViewById(R.id.goods_picture);
        resultGoodsTitleView = (TextView) findViewById(R.id.goods_title);
        resultGoodsPriceView = (TextView) findViewById(R.id.goods_price);
        
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        // After loadIntentData the left button is visible only for a positive orderId, so the
        // confirm page opens only with a real order.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfirmPage();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive order id means the payment succeeded
                if (orderId > 0) {
                    openPurchaseHistory();
                } else {
                    goBack();
                }
                
            }
        });
        
        // The listeners read the fields only when clicked, so filling them after the listeners are
        // set is fine.
        loadIntentData();
    }
    
    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            goodsId = intent.getIntExtra(HotSalePayActivity.KEY_GOODS_ID, 0);
            winNumber = intent.getIntExtra(HotSalePayActivity.KEY_GOODS_PRICE, 0);
            goodsName = intent.getStringExtra(HotSalePayActivity.KEY_GOODS_NAME);
            goodsCover = intent.getStringExtra(HotSalePayActivity.KEY_GOODS_COVER);
            // A missing order id defaults to 0, which selects the failure layout.
            orderId = intent.getLongExtra(KEY_ORDER_ID, 0);
            // Without a positive goods id there is no item to show, so the screen finishes before
            // touching the views.
            if (goodsId <= 0) {
                finish();
                return;
            }
            
            ImageLoader.loadGoodsImage(this, resultPicture, goodsCover);
            resultGoodsTitleView.setText(goodsName);
            resultGoodsPriceView.setText(SpanHelper.highlight(String.format("价格: ￥%s", winNumber), 
                    String.format("￥%s", winNumber), getResources().getColor(R.color.global_title_red_color)));
            
            // This uses the same test as the right button's click, so its label and its action
            // always agree.
            if (orderId > 0) {
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setText("查看购买记录");
                titleView.setText("恭喜您已支付成功!");
                subtitleView.setText("请填写收货地址，我们将尽快为您发货!");
            } else {
                leftButton.setVisibility(View.GONE);
                rightButton.setText("前往支付");
                titleView.setText("抱歉，您支付失败!");
                subtitleView.setText("请前往支付页面重新支付!");
            }
        }
    }
    
    private void openPurchaseHistory() {
        ActivityLauncher.launchIntent(this, new Intent(this, HotSaleBuyHistoryActivity.class));
        // Finishing removes the result screen, so pressing back from the history does not return
        // here.
        finish();
    }
    
    private void openConfirmPage() {
        Intent intent = new Intent(this, ConfirmActivity.class);
        // Play type 3 and active code 0 match what HotSaleRecentItemView sends to the same page;
        // the shipping type here is fixed at 0.
        intent.putExtra("ConfirmActivity_KEY_PLAY_TYPE", 3);
        intent.putExtra("ConfirmActivity_KEY_ORDER_ID", orderId);
        intent.putExtra("ConfirmActivity_KEY_SHIPPING_TYPE", 0);
        intent.putExtra("ConfirmActivity_KEY_GOODS_NAME", goodsName);
        intent.putExtra("ConfirmActivity_KEY_GOODS_COVER", goodsCover);
        intent.putExtra("ConfirmActivity_KEY_GOODS_ID", goodsId);
        // The price is sent as a string, so 30 becomes "30".
        intent.putExtra("ConfirmActivity_KEY_WIN_NUMBER", String.valueOf(winNumber));
        intent.putExtra("ConfirmActivity_KEY_ACTIVE_CODE", 0);
        // Request code 111 tags the reply from the confirm page.
        startActivityForResult(intent, 111);
    }
    
    private void goBack() {
        // On failure onPayResult left the pay screen open, so closing this one uncovers it for a
        // retry.
        finish();
    }
    
}
