/*
 * Lets the user submit a won item for recycling to a payee account of type 10 to 13. onCreate
 * binds the views and listeners and reads the goods details and the offered account types from the
 * Intent. onResume reloads the payee details saved in AppPreferences for the selected type, so
 * changes saved elsewhere appear when this screen is shown again. Confirm requires the agreement
 * box and complete payee fields, then sends a JSON body through confirmAwardWithBody.
 * onAwardResult reports the outcome and finishes the activity.
 */
package com.bralazo.Order.Recycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.api.net.OrderApi;
import com.bralazo.ApiUrls;
import com.bralazo.Order.OrderOption;
import com.bralazo.message.CommandUtil;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.RefreshObservable;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.millionaire.happybuy.R;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecycleActivity extends Activity implements OrderApi.AwardCallback{
    private TextView titleView;

    private TextView topTitleView;
    private TextView middleTitleView;
    private TextView bottomTitleView;

    private TextView goodsNameView;
    private TextView luckyNumberView;
    private ImageView goodsImageView;
    /**
     * Read from the Intent, or -1 when absent; only 0 to 2 produce a lucky-number label here.
     */
    private int playType;

    private long orderId;
    private int shippingType;
    private String goodsName;
    private String goodsCover;
    private String goodsId;
    private String winNumber;
    /**
     * parseIntent replaces this with the Intent list, which is null if the extra is missing.
     * refreshPayeeInfo needs the list to be non-null and to hold at least one entry.
     */
    private List<OrderOption> recycleOptions = new ArrayList<OrderOption>();

    private ImageView moreIconView;
    private TextView confirmButton;
    private TextView confirmTipsView;

    private View addressContainer;
    private TextView emptyAddressTipsView;
    private View addressTitleContainer;

    private RadioButton agreeCheckBox;
    private Button ruleButton;
    /**
     * Starts true and is flipped on each click of the radio button; submitRecycle reads the
     * button's checked state, not this field.
     */
    private boolean agreed = true;

    /**
     * Account type chosen in refreshPayeeInfo. It drives the payee display and the body built on
     * submit, and it is passed to the payment screen.
     */
    private int selectedType;
    /**
     * Payee fields loaded for selectedType by refreshPayeeInfo and checked again in submitRecycle;
     * payeeBankAddress is used only for type 11.
     */
    private String payeeName;
    private String payeeAccount;
    private String payeePhone;
    private String payeeBankAddress;

    /**
     * Binds the views and listeners and reads the Intent, but loads no payee info; onResume, which
     * always follows onCreate, does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.recycle_order_layout_activity_layout);

        titleView = (TextView)this.findViewById(R.id.title);

        topTitleView = (TextView)this.findViewById(R.id.top_title);
        middleTitleView = (TextView)this.findViewById(R.id.middle_title);
        bottomTitleView = (TextView)this.findViewById(R.id.bottom_title);

        goodsNameView = (TextView)this.findViewById(R.id.goods_name);
        luckyNumberView = (TextView)this.findViewById(R.id.lucky_number);
        goodsImageView = (ImageView)this.findViewById(R.id.goods_image);

        moreIconView = (ImageView)this.findViewById(R.id.more);
        confirmButton = (TextView)this.findViewById(R.id.confirm_button);
        confirmButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        // The confirm click goes through submitRecycle, which validates the input before any
        // request is sent.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecycle();
            }
        });

        confirmTipsView = (TextView)this.findViewById(R.id.confirm_tips);
        addressContainer = this.findViewById(R.id.address_container);
        emptyAddressTipsView = (TextView)this.findViewById(R.id.empty_address_tips);
        addressTitleContainer = this.findViewById(R.id.address_title_container);
        // Tapping the payee area opens the payment editor with the current options and selection.
        addressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentInfo();
            }
        });

        agreeCheckBox = (RadioButton)this.findViewById(R.id.btn_check);
        ruleButton = (Button)this.findViewById(R.id.btn_rule);
        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAgreement();
            }
        });
        ruleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands CommandUtil a command string made of the 11# prefix and the agreement URL.
                CommandUtil.executeCommand(RecycleActivity.this, String.format("11#%s", ApiUrls.threeEnsureUrl));
            }
        });
        // Only the agreement title inside the label is colored blue, which marks it as the link
        // text.
        ruleButton.setText(SpanHelper.highlight("我同意第三方回收协议", "第三方回收协议", this.getResources().getColor(R.color.text_blue_color)));

        // parseIntent must run before renderGoods, which reads the goods fields it sets.
        parseIntent();
        renderGoods();
    }

    /**
     * A RadioButton does not uncheck itself when tapped again, so the checked state is set by hand
     * from the flipped flag.
     */
    private void toggleAgreement(){
        agreed = !agreed;
        agreeCheckBox.setChecked(agreed);
    }

    /**
     * Uses the same keys and defaults as OrderStatusActivity, plus the serialized option list. The
     * unchecked cast relies on that extra holding a List of OrderOption.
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
            recycleOptions = (List<OrderOption>)intent.getSerializableExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST");
        }
    }

    /**
     * Unlike OrderStatusActivity, the labels are plain text with no highlighting, and playType 3
     * sets no label.
     */
    private void renderGoods(){
        ImageLoader.loadGoodsImage(this, goodsImageView, goodsCover);
        goodsNameView.setText(goodsName);

        if(playType == 0){
            luckyNumberView.setText(String.format("幸运号码: %s", winNumber));
        }else if(playType == 1){
            luckyNumberView.setText(String.format("获拍价格: %s", winNumber));
        }else if(playType == 2){
            luckyNumberView.setText(String.format("猜赢价格: %s", winNumber));
        }
    }

    /**
     * Loads the payee fields stored under keys ending in the selected type number, then either
     * shows the empty-payee tip or fills the three payee lines. The fields are assigned even when
     * incomplete, so submitRecycle sees the same values.
     */
    private void refreshPayeeInfo(){
        selectedType = AppPreferences
                .getInt(this, "_recycle_payment_info_select_type_01");

        // fall back to the first offered type if the saved one is not available
        boolean found = false;
        for(OrderOption option : recycleOptions){
            if(selectedType == option.type){
                found = true;
                break;
            }
        }
        if(!found){
            // For example, a saved type of 12 with options offering only 10 and 11 gives
            // selectedType 10.
            selectedType = recycleOptions.get(0).type;
        }


        // A type outside 10 to 13 leaves the payee fields and views as they were before this call.
        if(10 == selectedType){
            payeeName = AppPreferences
                    .getString(this, "_recycle_payment_info_name_10");
            payeeAccount = AppPreferences
                    .getString(this, "_recycle_payment_info_account_10");
            payeePhone = AppPreferences
                    .getString(this, "_recycle_payment_info_phone_10");
            // Any empty field hides the title container, shows the empty tip and changes the
            // confirm tip to the missing-payee message.
            if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeAccount) ||
                    TextUtils.isEmpty(payeePhone)){
                emptyAddressTipsView.setVisibility(View.VISIBLE);
                addressTitleContainer.setVisibility(View.GONE);
                confirmTipsView.setText("您还没有添加收款人信息");
            }else{
                emptyAddressTipsView.setVisibility(View.GONE);
                addressTitleContainer.setVisibility(View.VISIBLE);
                confirmTipsView.setText("请核对收款人信息");

                topTitleView.setText(SpanHelper
                        .highlight(String.format("支付宝帐号: %s", payeeAccount), payeeAccount,
                                this.getResources().getColor(R.color.black)));
                middleTitleView.setText(SpanHelper
                        .highlight(String.format("收款人: %s", payeeName), payeeName,
                                this.getResources().getColor(R.color.black)));
                bottomTitleView.setText(SpanHelper
                        .highlight(String.format("手机号: %s", payeePhone), payeePhone, this
                                .getResources().getColor(R.color.black)));
            }
        }else if(11 == selectedType){
            payeeName = AppPreferences
                    .getString(this, "_recycle_payment_info_name_11");
            payeeAccount = AppPreferences
                    .getString(this, "_recycle_payment_info_account_11");
            payeePhone = AppPreferences
                    .getString(this, "_recycle_payment_info_phone_11");
            // The bank address is the stored bank entry followed directly by the sub entry, with
            // no separator, so "A" and "B" give "AB".
            payeeBankAddress = AppPreferences
                    .getString(this, "_recycle_payment_info_bank_11");
            String a2 = AppPreferences.getString(this, "_recycle_payment_info_bank_sub_11");
            payeeBankAddress += a2;

            // Type 11 also requires the bank address, although the address is not shown in any of
            // the three lines.
            if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeBankAddress) ||
                    TextUtils.isEmpty(payeeAccount) || TextUtils.isEmpty(payeePhone)){
                emptyAddressTipsView.setVisibility(View.VISIBLE);
                addressTitleContainer.setVisibility(View.GONE);
                confirmTipsView.setText("您还没有添加收款人信息");
            }else{
                emptyAddressTipsView.setVisibility(View.GONE);
                addressTitleContainer.setVisibility(View.VISIBLE);
                confirmTipsView.setText("请核对收款人信息");

                topTitleView.setText(SpanHelper
                        .highlight(String.format("银行卡号: %s", payeeAccount), payeeAccount, this
                                .getResources().getColor(R.color.black)));
                middleTitleView.setText(SpanHelper
                        .highlight(String.format("收款人: %s", payeeName), payeeName,
                                this.getResources().getColor(R.color.black)));
                bottomTitleView.setText(SpanHelper
                        .highlight(String.format("手机号: %s", payeePhone), payeePhone,
                                this.getResources().getColor(R.color.black)));
            }

        }else if(12 == selectedType){
            payeeName = AppPreferences
                    .getString(this, "_recycle_payment_info_name_12");
            payeeAccount = AppPreferences
                    .getString(this, "_recycle_payment_info_account_12");
            payeePhone = AppPreferences.getString(this,
                    "_recycle_payment_info_phone_12");

            // QQ uses the same three required fields as types 10 and 13; only the keys and the
            // account label differ.
            if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeAccount) ||
                    TextUtils.isEmpty(payeePhone)){
                emptyAddressTipsView.setVisibility(View.VISIBLE);
                addressTitleContainer.setVisibility(View.GONE);
                confirmTipsView.setText("您还没有添加收款人信息");
            }else{
                emptyAddressTipsView.setVisibility(View.GONE);
                addressTitleContainer.setVisibility(View.VISIBLE);
                confirmTipsView.setText("请核对收款人信息");

                topTitleView.setText(SpanHelper
                        .highlight(String.format("QQ号: %s", payeeAccount), payeeAccount, this
                                .getResources().getColor(R.color.black)));
                middleTitleView.setText(SpanHelper
                        .highlight(String.format("收款人: %s", payeeName), payeeName,
                                this.getResources().getColor(R.color.black)));
                bottomTitleView.setText(SpanHelper
                        .highlight(String.format("手机号: %s", payeePhone), payeePhone, this
                                .getResources().getColor(R.color.black)));
            }

        }else if(13 == selectedType){
            payeeName = AppPreferences
                    .getString(this, "_recycle_payment_info_name_13");
            payeeAccount = AppPreferences
                    .getString(this, "_recycle_payment_info_account_13");
            payeePhone = AppPreferences
                    .getString(this, "_recycle_payment_info_phone_13");

            // WeChat follows the same pattern: all three stored fields must be non-empty before
            // the payee lines are shown.
            if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeAccount) ||
                    TextUtils.isEmpty(payeePhone)){
                emptyAddressTipsView.setVisibility(View.VISIBLE);
                addressTitleContainer.setVisibility(View.GONE);
                confirmTipsView.setText("您还没有添加收款人信息");
            }else{

                emptyAddressTipsView.setVisibility(View.GONE);
                addressTitleContainer.setVisibility(View.VISIBLE);
                confirmTipsView.setText("请核对收款人信息");

                topTitleView.setText(SpanHelper
                        .highlight(String.format("微信号: %s", payeeAccount), payeeAccount,
                                this.getResources().getColor(R.color.black)));
                middleTitleView.setText(SpanHelper
                        .highlight(String.format("收款人: %s", payeeName), payeeName,
                                this.getResources().getColor(R.color.black)));
                bottomTitleView.setText(SpanHelper
                        .highlight(String.format("手机号: %s", payeePhone), payeePhone, this
                                .getResources().getColor(R.color.black)));
            }
        }
    }

    /**
     * The cast is needed because putExtra takes a Serializable and List is an interface. Nothing
     * is returned by result; onResume rereads AppPreferences when this screen resumes.
     */
    private void openPaymentInfo(){
        Intent intent = new Intent(this, RecyclePaymentActivity.class);
        intent.putExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST", (Serializable)recycleOptions);
        intent.putExtra("select_type", selectedType);
        ActivityLauncher.launchIntent(this, intent);
    }

    /**
     * Checks the agreement first, then the payee fields for selectedType, and returns early with a
     * toast on the first missing piece. Otherwise it builds the body and sends the request.
     */
    private void submitRecycle(){
        // Reads the widget's checked state, which toggleAgreement keeps in step with the agreed
        // flag.
        if(!agreeCheckBox.isChecked()){
            Toast.makeText(this, "请先同意第三方回收协议才可回收商品", Toast.LENGTH_LONG).show();
        }else{
            // Stays empty when selectedType is outside 10 to 13, and is sent that way.
            String extraInfoStr = "";
            if(10 == selectedType){
                if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeAccount) ||
                        TextUtils.isEmpty(payeePhone)){
                    Toast.makeText(this, "请填写收款人信息", Toast.LENGTH_LONG).show();
                    return;
                }
                // JSONObject.quote wraps each value in quotes and escapes quote and backslash
                // characters, so the format slots carry no quotes of their own. shipping_type is a
                // fixed string literal, for example "10".
                extraInfoStr = String.format("{\"alipay_num\":%s,\"name\":%s,\"phone\":%s,\"shipping_type\":\"10\"}"
                        ,JSONObject.quote(payeeAccount), JSONObject.quote(payeeName), JSONObject.quote(payeePhone));
            }else if(11 == selectedType){
                if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeBankAddress) ||
                        TextUtils.isEmpty(payeeAccount) || TextUtils.isEmpty(payeePhone)){
                    Toast.makeText(this, "请填写收款人信息", Toast.LENGTH_LONG).show();
                    return;
                }
                // The bank body adds bank_addr, taken from the joined bank and sub entries, before
                // the name and phone.
                extraInfoStr = String.format("{\"bank_no\":%s,\"bank_addr\":%s,\"name\":%s,\"phone\":%s,\"shipping_type\":\"11\"}"
                        ,JSONObject.quote(payeeAccount), JSONObject.quote(payeeBankAddress), JSONObject.quote(payeeName), JSONObject.quote(payeePhone));
            }else if(12 == selectedType){
                if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeAccount) ||
                        TextUtils.isEmpty(payeePhone)){
                    Toast.makeText(this, "请填写收款人信息", Toast.LENGTH_LONG).show();
                    return;
                }
                extraInfoStr = String.format("{\"qq_no\":%s,\"name\":%s,\"phone\":%s,\"shipping_type\":\"12\"}"
                        ,JSONObject.quote(payeeAccount), JSONObject.quote(payeeName), JSONObject.quote(payeePhone));
            }else if(13 == selectedType){
                if(TextUtils.isEmpty(payeeName) || TextUtils.isEmpty(payeeAccount) ||
                        TextUtils.isEmpty(payeePhone)){
                    Toast.makeText(this, "请填写收款人信息", Toast.LENGTH_LONG).show();
                    return;
                }
                extraInfoStr = String.format("{\"wechat_no\":%s,\"name\":%s,\"phone\":%s,\"shipping_type\":\"13\"}"
                        ,JSONObject.quote(payeeAccount), JSONObject.quote(payeeName), JSONObject.quote(payeePhone));
            }

            // The outcome comes back through onAwardResult, with this activity as the callback.
            OrderApi.getInstance().confirmAwardWithBody(this, orderId, playType,
                    extraInfoStr, this);
        }
    }

    /**
     * Runs after onCreate and again each time this screen comes back to the front, so the payee
     * block shows the latest saved details.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshPayeeInfo();
    }

    /**
     * Success notifies the observers registered on RefreshObservable, and failure shows a toast.
     * Both paths finish this activity, so a failed recycle cannot be retried from this screen.
     */
    @Override
    public void onAwardResult(boolean success) {
        if(success){
            ObservableRegistry.getInstance().get(RefreshObservable.class).notifyChanged();
        }else{
            Toast.makeText(this, "回收失败", Toast.LENGTH_LONG).show();
        }
        this.finish();
    }
}
