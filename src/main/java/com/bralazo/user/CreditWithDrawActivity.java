/*
 * Lets the user turn credit into a withdrawal request. onCreate sizes the amount stepper from
 * cached user info, then a background task fetches the base unit, rule text and list of withdrawal
 * types and hands them back through applyOrders, setUnitAndRefresh and setRuleText. The selected
 * code in withdrawType decides which fields are visible, which saved values are prefilled from
 * preferences, and which JSON body submitWithdraw builds. On submit the amount is rounded down to
 * a multiple of unit, checked against the credit total, and the form is validated before the
 * request goes out; the callback shows a modal result dialog that finishes the activity.
 */
package com.bralazo.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.UserManager;
import com.api.model.CategoryPage;
import com.api.model.Credentials;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.ApiService.BooleanCallback;
import com.api.net.UserInfoManager;
import com.bralazo.Order.OrderOption;
import com.bralazo.cart.CountControlView.CountChangeListener;
import com.bralazo.cart.CountControlView.TextFocusListener;
import com.bralazo.payment.PaymentChooseDialog;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DensityUtils;
import com.bralazo.view.CountControlBigView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditWithDrawActivity extends Activity {

    private ImageView typeIcon;
    private TextView typeTitle;

    private TextView accountTitle;
    private EditText accountInput;
    private EditText nameInput;
    private EditText phoneInput;

    private TextView ruleTips;
    private Button confirmButton;
    private View chooseItemView;

    private View bankAddrItem;

    private EditText bankAddrInput;

    private EditText bankSubAddrInput;

    private View tipsDesView;

    private TextView tipsDesContent;

    /**
     * Amount stepper; correctAmount and submitWithdraw read its count as the withdrawal amount,
     * and every setCount call here passes unit as the third argument.
     */
    CountControlBigView countControl;

    /**
     * True while the stepper's text field has focus. Count changes are not corrected while it is
     * true, so a value typed digit by digit is not rounded mid-entry; the focus listener corrects
     * once focus leaves.
     */
    private boolean inputFocused;

    /**
     * Step and minimum for withdrawal amounts. It is 100 until setUnitAndRefresh replaces it with
     * a positive "base" value from the server.
     */
    private int unit;

    /**
     * Created on the first showTypePicker call and reused after that.
     */
    private PaymentChooseDialog typeDialog;

    /**
     * Withdrawal types in server order; itemClickListener maps picker rows item_1 to item_4 onto
     * indexes 0 to 3.
     */
    protected List<OrderOption> orders = new ArrayList<OrderOption>();

    /**
     * Selected type code; 0 means none chosen yet. Codes 10 to 13 each have their own layout
     * method, preference keys and request body in submitWithdraw.
     */
    protected int withdrawType;

    /**
     * Snapshot read once in initViews. submitWithdraw compares its total with amount * 1000, and
     * both stepper sizings divide it by 1000 * unit.
     */
    CategoryPage creditInfo;

    WithdrawRuleTask ruleTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_credit_withdraw);

        // unit must be set before initViews, which uses it to size the stepper and format the rule
        // tip; loadWithdrawRule comes last because its result writes into those views.
        unit = 100;
        initViews();
        loadWithdrawRule();
    }

    /**
     * An empty list leaves no type to pick, so nothing is selected. A type the user already
     * picked is kept, so only the first load sets withdrawType from the list.
     */
    public void applyOrders(List<OrderOption> orders) {
        this.orders = orders;
        if (orders.isEmpty()) {
            return;
        }
        if (this.withdrawType == 0) {
            this.withdrawType = orders.get(0).type;
        }
        // The first option is passed, so its label fills the tips box, while the layout branch in
        // applySelectedOption follows withdrawType rather than this option's type.
        applySelectedOption(orders.get(0));
    }

    /**
     * Applies the server's base unit. It redraws the formatted tip and resets the stepper to the
     * largest whole-unit amount the credit covers. Example with unit 100: total 250000 gives
     * 250000 / 100000 = 2, a count of 200 and an enabled button; total 50000 gives 0, a count of
     * 100 and a disabled button.
     */
    public void setUnitAndRefresh(int unit) {
        // A zero or negative base, including a missing "base" key that optInt turns into 0, leaves
        // unit, the tip and the stepper unchanged.
        if (unit > 0) {
            this.unit = unit;
            String tips = String.format(getString(R.string.withdraw_rule_detail), unit);
            ruleTips.setText(Html.fromHtml(tips));
            // Credit total is counted in thousandths; max is the number of whole units available
            long max = (creditInfo != null) ? (creditInfo.total / (1000 * unit)) : 1;
            // When creditInfo is null, max falls back to 1 here, so the stepper shows one unit and
            // the button is enabled; initViews uses 0 for the same case.
            if (max >= 1) {
                countControl.setCount(max * unit, 100000l, unit, true);
                confirmButton.setEnabled(true);
            } else {
                countControl.setCount(unit, 100000l, unit, true);
                confirmButton.setEnabled(false);
            }
        }
    }

    public void setRuleText(String ruleText) {
        ruleTips.setText(Html.fromHtml(ruleText));
    }

    protected void initViews() {
        chooseItemView = findViewById(R.id.choose_item_view);
        chooseItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePicker();
            }
        });
        typeIcon = (ImageView) findViewById(R.id.type_icon);
        typeTitle = (TextView) findViewById(R.id.type_title);
        accountTitle = (TextView) findViewById(R.id.text_account_title);
        accountInput = (EditText) findViewById(R.id.text_account);
        nameInput = (EditText) findViewById(R.id.text_name);
        phoneInput = (EditText) findViewById(R.id.text_phone);

        bankAddrItem = findViewById(R.id.item_bank_addr);
        bankAddrInput = (EditText) findViewById(R.id.text_bank_addr);
        bankSubAddrInput = (EditText) findViewById(R.id.text_bank_sub_addr);

        tipsDesView = findViewById(R.id.tips_des);
        tipsDesContent = (TextView) findViewById(R.id.tips_des_content);

        confirmButton = (Button) findViewById(R.id.btn_ok);
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                submitWithdraw();
            }
        });

        countControl = (CountControlBigView) findViewById(R.id.count_control);
        creditInfo = UserInfoManager.getInstance().getUserInfo();
        // unit is still 100 at this point. For example, total 350000 gives 350000 / 100000 = 3 and
        // a starting count of 300.
        long max = (creditInfo != null) ? (creditInfo.total / (1000 * unit)) : 0;
        if (max >= 1) {
            countControl.setCount(max * unit, 100000l, unit, true);
        } else {
            countControl.setCount(unit, 100000l, unit, true);
            confirmButton.setEnabled(false);
        }
        // Leaving the text field is the point where typed input gets rounded, because count
        // changes during focus are skipped below.
        countControl.setTextFocusChangeListener(new TextFocusListener() {

            @Override
            public void onTextFocusChanged(View v, boolean hasFocus, int lastFocusId,
                                           int currentFocusId) {
                inputFocused = hasFocus;
                if (!hasFocus) {
                    correctAmount();
                }
            }
        });

        // Covers changes made while the field is unfocused, so each count set there is checked
        // against unit right away.
        countControl.setCountChangeListener(new CountChangeListener() {

            @Override
            public void onCountChanged(String tag, long value) {
                if (!inputFocused) {
                    correctAmount();
                }
            }
        });

        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setRightText(R.string.with_draw_history);
        titleBar.setOnRightClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreditWithDrawActivity.this,
                        CreditWithDrawHistoryActivity.class);
                CreditWithDrawActivity.this.startActivity(intent);
            }
        });
        inputFocused = false;

        // Shows the tip for the default unit until the server's rule text arrives and replaces it.
        ruleTips = (TextView) findViewById(R.id.with_draw_tips);
        String tips = String.format(getString(R.string.withdraw_rule_detail), unit);
        ruleTips.setText(Html.fromHtml(tips));
    }

    // Rounds the entered amount down to a multiple of unit, but never below one unit
    private void correctAmount() {
        // Example with unit 100: 250 gives mod 50, a toast and a new count of 200; 80 gives
        // newValue 0, which is raised to 100; 300 passes with no change.
        long totalValue = countControl.getCount();
        long mod = totalValue % unit;
        long newValue = totalValue - mod;
        if (newValue < unit || mod > 0) {
            Toast.makeText(this, String.format(getString(R.string.withdraw_tip_100), unit),
                    Toast.LENGTH_SHORT).show();
            countControl.setCount(newValue <= unit ? unit : newValue, 10000L, unit,
                    true);
        }
    }

    private void loadWithdrawRule() {
        // Only onCreate calls this, so ruleTask is null here and a fresh task is bound to this
        // activity.
        if (this.ruleTask == null) {
            this.ruleTask = new WithdrawRuleTask(this);
        } else {
            this.ruleTask.cancel(true);
        }

        this.ruleTask.execute();
    }

    /**
     * Static, and holding only a weak reference, so a pending request does not keep a finished
     * activity alive; if the activity is gone, the result is dropped.
     */
    public static class WithdrawRuleTask extends AsyncTask<Void, Void, ApiResult> {

        private WeakReference<CreditWithDrawActivity> activityRef;

        public WithdrawRuleTask(CreditWithDrawActivity activity) {
            this.activityRef = new WeakReference<CreditWithDrawActivity>(activity);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult ret = null;
            if (activityRef != null && activityRef.get() != null) {
                Credentials auth = UserManager.getSession(activityRef.get());
                if (auth != null) {
                    ret = ApiService.getWithdrawDtypes(auth.getUser(), auth.getToken());
                }
            }
            return ret;
        }

        /**
         * AsyncTask calls this on the UI thread, so onRuleResult may touch views directly.
         */
        protected void onPostExecute(ApiResult result) {
            onRuleResult(result);
        }

        /**
         * Expects an object with "base", "rule" and "list", where each list entry holds
         * "withdraw_type" and "comments". Nothing is applied unless "list" is present. setRuleText
         * runs after setUnitAndRefresh, so the server's rule text replaces the formatted tip that
         * setUnitAndRefresh just wrote.
         */
        protected void onRuleResult(ApiResult result) {
            if (result != null && result.isSuccess()) {
                JSONObject jObj = (JSONObject) result.data;
                int baseValue = jObj.optInt("base");
                String ruleText = jObj.optString("rule");
                JSONArray jArray = jObj.optJSONArray("list");
                if (jArray != null) {
                    final int size = jArray.length();
                    List<OrderOption> options = new ArrayList<OrderOption>();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = (JSONObject) jArray.opt(i);
                        OrderOption option = new OrderOption();
                        option.type = obj.optInt("withdraw_type");
                        option.label = obj.optString("comments");
                        options.add(option);
                    }
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().applyOrders(options);
                        activityRef.get().setUnitAndRefresh(baseValue);
                        activityRef.get().setRuleText(ruleText);
                    }
                }
            }
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String jsonEscape(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
        // control characters; removing the outer quotes leaves a body that can go between the
        // template's quotes. Example: a"b becomes "a\"b", then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    // Types: 10 Alipay, 11 bank card, 12 QQ wallet, 13 WeChat
    private void submitWithdraw() {
        // Example with unit 100 and a count of 250: mod is 50, so 200 is requested.
        long totalValue = countControl.getCount();
        long mod = totalValue % unit;

        long amount = totalValue - mod;
        if (amount < unit) {
            Toast.makeText(this, R.string.withdraw_tips, Toast.LENGTH_SHORT).show();
        } else {
            // The stepper returns to one unit before any further check, so it stays at one unit
            // even when validation below fails.
            countControl.setCount(unit, 10000L, unit, true);

            // With no credit snapshot, nothing past this point runs and no request is sent.
            if (creditInfo != null) {
                // Example: amount 200 needs 200000 of total; a total of 150000 is rejected with a
                // toast.
                if (amount * 1000 > (creditInfo.total)) {
                    Toast.makeText(this, R.string.need_more_credit, Toast.LENGTH_SHORT).show();
                    return;
                }
                String content = "";
                String accountName = accountInput.getText().toString();
                String accountHolder = nameInput.getText().toString();
                String phone = phoneInput.getText().toString();
                // checkPhone runs before the type-specific checks, so the empty-phone checks below
                // are reached only if it passes.
                if (!UserManager.checkPhone(this, phone)) {
                    return;
                }
                // Each branch checks the fields its type needs, saves them under keys that end in
                // the type code, and formats the body. The matching show*Layout method reads the
                // same keys to prefill the form next time.
                if (withdrawType == 10) {
                    if (TextUtils.isEmpty(accountName)) {
                        Toast.makeText(this, "请输入收款支付宝帐号", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (TextUtils.isEmpty(accountHolder)) {
                        Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Saved before the request is sent, so the values are prefilled next time even
                    // if the request fails.
                    AppPreferences.putString(this, "_recycle_payment_info_account_10",
                            accountName);
                    AppPreferences.putString(this, "_recycle_payment_info_name_10",
                            accountHolder);
                    AppPreferences.putString(this, "_recycle_payment_info_phone_10",
                            phone);

                    // amount is a long passed through %s, so it appears as an unquoted JSON
                    // number, while the text fields are quoted after jsonEscape.
                    content = String
                            .format("{\"amount\":%s,\"alipay_num\":\"%s\",\"name\":\"%s\",\"phone\":\"%s\",\"type\":10}",
                                    amount, jsonEscape(accountName), jsonEscape(accountHolder),
                                    jsonEscape(phone));
                } else if (withdrawType == 11) {
                    String bankAddr = bankAddrInput.getText().toString();
                    String bankSubAddr = bankSubAddrInput.getText().toString();
                    if (TextUtils.isEmpty(accountName)) {
                        Toast.makeText(this, "请输入收款银行卡号", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(bankAddr)) {
                        Toast.makeText(this, "请填写正确的开户银行", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (TextUtils.isEmpty(bankSubAddr)) {
                        Toast.makeText(this, "请填写正确的开户行支行", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (TextUtils.isEmpty(accountHolder)) {
                        Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
                        return;
                    }
                    AppPreferences.putString(this, "_recycle_payment_info_account_11",
                            accountName);
                    AppPreferences.putString(this, "_recycle_payment_info_bank_11",
                            bankAddr);
                    AppPreferences.putString(this, "_recycle_payment_info_bank_sub_11",
                            bankSubAddr);
                    AppPreferences.putString(this, "_recycle_payment_info_name_11",
                            accountHolder);
                    AppPreferences.putString(this, "_recycle_payment_info_phone_11",
                            phone);

                    // The bank and sub-branch fields are joined with no separator into bank_addr,
                    // although they are saved as two separate preferences.
                    content = String
                            .format("{\"amount\":%s,\"bank_no\":\"%s\",\"bank_addr\":\"%s\",\"name\":\"%s\",\"phone\":\"%s\",\"type\":11}",
                                    amount, jsonEscape(accountName), jsonEscape(bankAddr + bankSubAddr),
                                    jsonEscape(accountHolder), jsonEscape(phone));
                } else if (withdrawType == 12) {
                    if (TextUtils.isEmpty(accountName)) {
                        Toast.makeText(this, "请输入收款QQ号码", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (TextUtils.isEmpty(accountHolder)) {
                        Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
                        return;
                    }
                    AppPreferences.putString(this, "_recycle_payment_info_account_12",
                            accountName);
                    AppPreferences.putString(this, "_recycle_payment_info_name_12",
                            accountHolder);
                    AppPreferences.putString(this, "_recycle_payment_info_phone_12",
                            phone);

                    content = String
                            .format("{\"amount\":%s,\"qq_no\":\"%s\",\"name\":\"%s\",\"phone\":\"%s\",\"type\":12}",
                                    amount, jsonEscape(accountName), jsonEscape(accountHolder),
                                    jsonEscape(phone));
                } else if (withdrawType == 13) {
                    if (TextUtils.isEmpty(accountName)) {
                        Toast.makeText(this, "请输入收款微信账号", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (TextUtils.isEmpty(accountHolder)) {
                        Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
                        return;
                    }
                    AppPreferences.putString(this, "_recycle_payment_info_account_13",
                            accountName);
                    AppPreferences.putString(this, "_recycle_payment_info_name_13",
                            accountHolder);
                    AppPreferences.putString(this, "_recycle_payment_info_phone_13",
                            phone);

                    content = String
                            .format("{\"amount\":%s,\"wechat_no\":\"%s\",\"name\":\"%s\",\"phone\":\"%s\",\"type\":13}",
                                    amount, jsonEscape(accountName), jsonEscape(accountHolder),
                                    jsonEscape(phone));
                }
                // The chosen type is saved after the body is built, for every code including those
                // with no matching branch.
                AppPreferences.putInt(this, "_recycle_payment_info_select_type_01",
                        withdrawType);
                // The callback refreshes user info only on success, but shows the result dialog in
                // both cases.
                ApiService.requestWithdraw(this, content, new BooleanCallback() {

                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            UserInfoManager.getInstance().refresh(CreditWithDrawActivity.this);
                        }
                        showResultDialog(result);
                    }
                });
            }
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so its button is the only way
     * out, and it finishes the activity whether the request succeeded or failed.
     */
    private void showResultDialog(boolean success) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_confirm_layout, null);
        view.setMinimumHeight(DensityUtils.dpToPx(150));
        final Dialog albumDialog = new Dialog(this, R.style.DialogTheme);
        albumDialog.setContentView(view);
        albumDialog.setCanceledOnTouchOutside(false);
        albumDialog.setCancelable(false);

        TextView numView = (TextView) view.findViewById(R.id.coin_num_view);
        if (success) {
            numView.setText(R.string.withdraw_success);
        } else {
            numView.setText(R.string.withdraw_error);
        }

        TextView confirmButton = (TextView) view.findViewById(R.id.btn_ok);
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CreditWithDrawActivity.this.finish();
            }
        });
        try {
            albumDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing until the rule task has delivered at least one type.
     */
    private void showTypePicker() {
        if (orders.size() == 0)
            return;
        if (typeDialog == null) {
            typeDialog = new PaymentChooseDialog(this);
            typeDialog.setOnItemClickListener(itemClickListener);
        }
        typeDialog.show();
        // The current withdrawType is passed so the dialog can mark the selected row.
        typeDialog.showOrders(orders, withdrawType);
    }

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // This is a view id, not a position. Ids other than the four rows fall back to the
            // first option.
            int index = v.getId();

            OrderOption selectedOption = orders.get(0);

            if (index == R.id.item_1) {
                selectedOption = orders.get(0);
            } else if (index == R.id.item_2) {
                selectedOption = orders.get(1);
            } else if (index == R.id.item_3) {
                selectedOption = orders.get(2);
            } else if (index == R.id.item_4) {
                selectedOption = orders.get(3);
            }
            // withdrawType must be updated before applySelectedOption, because that method
            // branches on the field rather than on the option passed in.
            withdrawType = selectedOption.type;
            typeDialog.highlightSelected(withdrawType);
            typeDialog.dismiss();

            applySelectedOption(selectedOption);
        }
    };

    /**
     * A non-empty label appears in the tips box, and an empty or null label hides the box. A code
     * outside 10 to 13 leaves the current form layout as it is.
     */
    protected void applySelectedOption(OrderOption selectedOption) {
        if (selectedOption.label != null && selectedOption.label.length() > 0) {
            tipsDesView.setVisibility(View.VISIBLE);
            tipsDesContent.setText(selectedOption.label);
        } else {
            tipsDesView.setVisibility(View.GONE);
        }
        if (withdrawType == 10) {
            showAliLayout();
        } else if (withdrawType == 11) {
            showBankLayout();
        } else if (withdrawType == 12) {
            showQqLayout();
        } else if (withdrawType == 13) {
            showWechatLayout();
        }
    }

    /**
     * Type 10 form: hides the bank row, uses a text keyboard and prefills from the "_10" keys. It
     * overwrites all three shared inputs, so switching types drops unsaved text.
     */
    private void showAliLayout() {
        bankAddrItem.setVisibility(View.GONE);
        typeIcon.setImageResource(R.drawable.pay_ali_icon);
        typeTitle.setText("支付宝转账");
        accountTitle.setText("支付宝账号");
        accountInput.setHint("请填写支付宝账号");
        accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
        String name = AppPreferences.getString(this,
                "_recycle_payment_info_name_10");
        String accountName = AppPreferences.getString(this,
                "_recycle_payment_info_account_10");
        String phone = AppPreferences.getString(this,
                "_recycle_payment_info_phone_10");
        accountInput.setText(accountName);
        nameInput.setText(name);
        phoneInput.setText(phone);
    }

    /**
     * Type 11 is the only layout that shows the bank row; it uses a numeric keyboard and also
     * restores the two bank fields from the "_11" keys.
     */
    private void showBankLayout() {
        bankAddrItem.setVisibility(View.VISIBLE);
        typeIcon.setImageResource(R.drawable.pay_other_icon);
        typeTitle.setText("银行卡转账");
        accountTitle.setText("银行卡号");
        accountInput.setHint("请填写收款银行卡号");
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        String name = AppPreferences.getString(this,
                "_recycle_payment_info_name_11");
        String accountName = AppPreferences.getString(this,
                "_recycle_payment_info_account_11");
        String phone = AppPreferences.getString(this,
                "_recycle_payment_info_phone_11");
        String bankAddr = AppPreferences.getString(this,
                "_recycle_payment_info_bank_11");
        String bankSubAddr = AppPreferences.getString(this,
                "_recycle_payment_info_bank_sub_11");
        accountInput.setText(accountName);
        bankAddrInput.setText(bankAddr);
        bankSubAddrInput.setText(bankSubAddr);
        nameInput.setText(name);
        phoneInput.setText(phone);
    }

    /**
     * Type 12 form: hides the bank row, uses a numeric keyboard and prefills from the "_12" keys.
     */
    private void showQqLayout() {
        bankAddrItem.setVisibility(View.GONE);
        typeIcon.setImageResource(R.drawable.sns_icon_24);
        typeTitle.setText("QQ钱包转账");
        accountTitle.setText("QQ号");
        accountInput.setHint("请填写收款QQ号");
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        String name = AppPreferences.getString(this,
                "_recycle_payment_info_name_12");
        String accountName = AppPreferences.getString(this,
                "_recycle_payment_info_account_12");
        String phone = AppPreferences.getString(this,
                "_recycle_payment_info_phone_12");
        accountInput.setText(accountName);
        nameInput.setText(name);
        phoneInput.setText(phone);
    }

    /**
     * Type 13 form: hides the bank row, uses a text keyboard and prefills from the "_13" keys; the
     * hidden bank inputs keep whatever they held.
     */
    private void showWechatLayout() {
        bankAddrItem.setVisibility(View.GONE);
        typeIcon.setImageResource(R.drawable.pay_wechat_icon);
        typeTitle.setText("微信转账");
        accountTitle.setText("微信号");
        accountInput.setHint("请填写微信号");
        accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
        String name = AppPreferences.getString(this,
                "_recycle_payment_info_name_13");
        String accountName = AppPreferences.getString(this,
                "_recycle_payment_info_account_13");
        String phone = AppPreferences.getString(this,
                "_recycle_payment_info_phone_13");
        accountInput.setText(accountName);
        nameInput.setText(name);
        phoneInput.setText(phone);
    }
}
